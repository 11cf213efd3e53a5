/*
 * Starts a Spring context from CommunicationDriver and this component, whose report method prints
 * a line every minute, and keeps it open until input arrives.
 */
package com.tellevex.example;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import com.tellevex.task.monitor.CommunicationDriver;

// An application that puts CommunicationDriver in its Spring context beside one scheduled task.
@Component
public class ExampleHost {

    /**
     * fixedRate is in milliseconds, so 60000 means one run per minute, timed from each start.
     */
    @Scheduled(fixedRate = 60000L)
    public void report() {
        System.out.println("ExampleHost.report ran");
    }

    public static void main(String[] args) throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                CommunicationDriver.class, ExampleHost.class);
        // read() blocks until a byte or end of stream arrives, then the context is closed.
        System.in.read();
        context.close();
    }
}
