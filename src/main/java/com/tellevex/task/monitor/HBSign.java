/*
 * Serializable message sent both ways. As a heartbeat it carries the node's scheduled-method signs
 * plus the host name, IP and command port that Communicator fills in. As a command request or
 * reply it carries the signs to run, or the signs that ran.
 */
package com.tellevex.task.monitor;

import java.io.Serializable;
import java.util.List;

public class HBSign implements Serializable{

    private static final long serialVersionUID = 3832038859691459050L;

    private final List<String> scheduleSigns;

    private String ipAddr;

    private String hostname;

    private int port;

    public HBSign(List<String> scheduleSigns) {
        // Keeps the caller's list itself, so later changes to that list show up in this message.
        this.scheduleSigns = scheduleSigns;
    }

    public List<String> getScheduleSigns() {
        return scheduleSigns;
    }

    public String getHostname() {
        return hostname;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public void setHostname(String hostName) {
        this.hostname = hostName;
    }

    @Override
    public String toString() {
        return "HBSign [scheduleSigns=" + scheduleSigns + ", ipAddr=" + ipAddr
                + ", hostname=" + hostname + ", port=" + port + "]";
    }
}
