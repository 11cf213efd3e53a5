/*
 * Reads the monitor settings once, in a static initializer, from the classpath resource
 * /monitorConfiguration.properties and exposes them through static getters. Each absent key falls
 * back to its default, and all four settings do when the resource is missing. Communicator uses
 * the server and both ports for its sockets, and TaskFinder uses the scan package.
 */
package com.tellevex.task.monitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MonitorConfiguration {

    private static final Logger LOGGER = LogManager
            .getLogger(MonitorConfiguration.class);

    private static String MONITOR_SERVER;
    private static int MONITOR_PORT;
    private static int COMMAND_EXECUTOR_PORT;
    private static String SCAN_PACKAGE;

    private static final String MONITOR_SERVER_DEFAULT = "192.168.1.124";
    private static final int MONITOR_PORT_DEFAULT = 38380;
    private static final int COMMAND_EXECUTOR_PORT_DEFAULT = 52620;
    private static final String SCAN_PACKAGE_DEFAULT = "com.tellevex";

    static {
        InputStream inputStream = MonitorConfiguration.class
                .getResourceAsStream("/monitorConfiguration.properties");
        // Resource not found on the classpath: every setting takes its default.
        if (inputStream == null) {
            MONITOR_SERVER = MONITOR_SERVER_DEFAULT;
            MONITOR_PORT = MONITOR_PORT_DEFAULT;
            COMMAND_EXECUTOR_PORT = COMMAND_EXECUTOR_PORT_DEFAULT;
            SCAN_PACKAGE = SCAN_PACKAGE_DEFAULT;
        } else {
            Properties p = new Properties();
            try {
                // A load failure is only logged; the lookups below then read whatever p holds and
                // take defaults for absent keys.
                p.load(inputStream);
            } catch (IOException e) {
                LOGGER.error("", e);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOGGER.error("", e);
                }
            }
            // Keys are case-sensitive, so only monitorServer, monitorPort, commandExecutorPort and
            // scanPackage are read.
            String monitorServer = p.getProperty("monitorServer");
            MONITOR_SERVER = monitorServer == null ? MONITOR_SERVER_DEFAULT
                    : monitorServer;
            String monitorPort = p.getProperty("monitorPort");
            // A present but non-numeric port makes parseInt throw inside the static initializer.
            // Java reports that as ExceptionInInitializerError on first use, and later uses of the
            // class fail.
            MONITOR_PORT = monitorPort == null ? MONITOR_PORT_DEFAULT : Integer
                    .parseInt(monitorPort);
            String commandExecutorPort = p.getProperty("commandExecutorPort");
            COMMAND_EXECUTOR_PORT = commandExecutorPort == null ? COMMAND_EXECUTOR_PORT_DEFAULT
                    : Integer.parseInt(commandExecutorPort);
            String scanPackage = p.getProperty("scanPackage");
            SCAN_PACKAGE = scanPackage == null ? SCAN_PACKAGE_DEFAULT
                    : scanPackage;
        }
    }

    public static String scanPackage() {
        return SCAN_PACKAGE;
    }

    public static String monitorServer() {
        return MONITOR_SERVER;
    }

    public static int monitorPort() {
        return MONITOR_PORT;
    }

    public static int commandExecutorPort() {
        return COMMAND_EXECUTOR_PORT;
    }
}
