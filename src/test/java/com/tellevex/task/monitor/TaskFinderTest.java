/*
 * Checks that TaskFinder keys scheduled methods as class#method under its scan package and leaves
 * out unscheduled methods, and that ClassScan finds classes inside jars.
 */
package com.tellevex.task.monitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.apache.log4j.varia.NullAppender;
import org.junit.Test;

import com.tellevex.example.ExampleHost;

public class TaskFinderTest {

    @Test
    public void findsScheduledMethodsUnderScanPackage() {
        Map<String, Registor> schedule = TaskFinder.getSchedule();
        assertTrue(schedule.containsKey(ExampleHost.class.getName() + "#report"));
        assertFalse(schedule.containsKey(TaskFinderTest.class.getName() + "#findsScheduledMethodsUnderScanPackage"));
    }

    @Test
    public void scansClassesInsideJars() {
        // NullAppender is loaded from the log4j jar, not from a class folder.
        assertTrue(ClassScan.getClasses("org.apache.log4j.varia").contains(NullAppender.class));
    }
}
