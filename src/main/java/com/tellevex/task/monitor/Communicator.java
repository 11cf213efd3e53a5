/*
 * Runs the node's two network loops on daemon threads from one shared instance. heartbeat connects
 * to the configured monitor server and sends the same HBSign every second. processCommand listens
 * on the command executor port for HBSign requests from that server's addresses, invokes each
 * Registor whose sign is named, and replies with the signs it ran. Both loops retry every two
 * seconds when a socket cannot be opened. The local host name and IP are resolved once in the
 * constructor and written onto the heartbeat along with the command port.
 */
package com.tellevex.task.monitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Communicator {

    private static final Logger LOGGER = LogManager.getLogger(Communicator.class);

    /**
     * Created eagerly, so the local host lookup happens once, when the class is loaded.
     */
    private static final Communicator inst = new Communicator();

    private final String hostName;
    private final String ipAddr;

    private Communicator() {
        String hn;
        String ip;
        try {
            hn = InetAddress.getLocalHost().getHostName();
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // If the host cannot be resolved, the host name becomes the current time in
            // milliseconds as text and ipAddr stays null.
            hn = System.currentTimeMillis() + "";
            ip = null;
        }
        this.hostName = hn;
        this.ipAddr = ip;
    }

    public void heartbeat(final HBSign message) {
        // Mutates the caller's HBSign in place before the thread starts.
        addLocalhostInfo(message);
        Thread heartbeatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Socket s = null;
                // Outer loop retries every 2 seconds until both a socket and an object stream
                // open.
                while (true) {
                    ObjectOutputStream objectOutputStream;
                    try {
                        s = new Socket(MonitorConfiguration.monitorServer(),
                                MonitorConfiguration.monitorPort());
                        OutputStream os = s.getOutputStream();
                        objectOutputStream = new ObjectOutputStream(os);
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage());
                        // s is non-null here only if the socket opened but getOutputStream or the
                        // stream header write failed.
                        if (s != null) {
                            try {
                                s.close();
                            } catch (IOException e1) {
                                LOGGER.error("", e1);
                            }
                            s = null;
                        }
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException e1) {
                            LOGGER.error("", e1);
                        }
                        continue;
                    }
                    try {
                        // Writes the same instance each second; ObjectOutputStream sends repeats
                        // of it as back-references, so later field changes to message are not
                        // resent on this connection.
                        while (true) {
                            objectOutputStream.writeObject(message);
                            objectOutputStream.flush();
                            Thread.sleep(1000L);
                        }
                    } catch (Exception se) {
                        try {
                            s.close();
                        } catch (IOException e) {
                            LOGGER.error("", e);
                        }
                        // Restart the heartbeat on a fresh thread and let this one end.
                        Communicator.getInstance().heartbeat(message);
                        // Ending this thread after the restart keeps one sender per message. The
                        // new thread's first connect attempt comes without the 2-second pause.
                        break;
                    }
                }
            }
        });
        // Daemon, so the heartbeat alone never keeps the JVM running.
        heartbeatThread.setDaemon(true);
        heartbeatThread.start();
    }
    
    public void processCommand(final Collection<Registor> rlist){
        Thread pcThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Outer loop rebinds the ServerSocket, after a 2-second pause when binding fails
                // or at once after accept fails.
                while(true){
                    ServerSocket ss;
                    try {
                        ss = new ServerSocket(MonitorConfiguration.commandExecutorPort());
                    } catch (IOException e) {
                        LOGGER.error("", e);
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e1) {
                            LOGGER.error("", e1);
                        }
                        continue;
                    }
                    while(true){
                        try{
                            // Each accepted connection gets its own daemon thread, so a slow
                            // command does not hold up accept.
                            final Socket st = ss.accept();
                            Thread t = new Thread(new Runnable(){
                                @Override
                                public void run() {
                                    try{
                                        // Resolves the monitor server name on every request and
                                        // accepts only peers whose address is among its addresses.
                                        // A refusal falls into the catch below, which logs and
                                        // closes the socket.
                                        if(!Arrays.asList(InetAddress.getAllByName(MonitorConfiguration.monitorServer())).contains(st.getInetAddress())){
                                            throw new IOException("Command refused from " + st.getInetAddress());
                                        }
                                        InputStream is = st.getInputStream();
                                        OutputStream out = st.getOutputStream();
                                        // The output stream's header is written before the request
                                        // is read through the filtering stream from
                                        // createRequestInputStream.
                                        ObjectOutputStream objectOutputStream = new ObjectOutputStream(out);
                                        ObjectInputStream objectInputStream = createRequestInputStream(is);
                                        HBSign requestData = (HBSign)objectInputStream.readObject();
                                        List<String> invoked = new ArrayList<String>();
                                        // Every requested sign is matched against every Registor,
                                        // so a sign listed twice runs twice and appears twice in
                                        // the reply, and null signs are skipped. An exception from
                                        // invoke or a null sign list aborts the request with no
                                        // reply.
                                        for(String rs : requestData.getScheduleSigns()){
                                            if(rs == null){
                                                continue;
                                            }
                                            for(Registor r : rlist){
                                                if(rs.equals(r.getSign())){
                                                    r.invoke();
                                                    invoked.add(rs);
                                                }
                                            }
                                        }
                                        // The reply lists only the signs that ran. For example, a
                                        // request for "a.b.Job#run" and "x", where only the first
                                        // matches, gets back ["a.b.Job#run"]. Host, IP and port
                                        // are left unset.
                                        objectOutputStream.writeObject(new HBSign(invoked));
                                        st.close();
                                    }catch(Exception se){
                                        LOGGER.error("", se);
                                        if (st != null) {
                                            try {
                                                st.close();
                                            } catch (IOException e1) {
                                                LOGGER.error("", e1);
                                            }
                                        }
                                    }
                                }
                            });
                            t.setDaemon(true);
                            t.start();
                        } catch(IOException e){
                            LOGGER.error("", e);
                            // Closing ss and breaking hands control back to the outer loop, which
                            // binds again.
                            if (ss != null) {
                                try {
                                    ss.close();
                                } catch (IOException e1) {
                                    LOGGER.error("", e1);
                                }
                                ss = null;
                            }
                            // Reopen the server socket in the outer loop.
                            break;
                        }
                    }
                }
            }
        });
        pcThread.setDaemon(true);
        pcThread.start();
    }

    /**
     * Resolves only HBSign, String, String[] and Object[] by exact name, plus java.util classes
     * that implement Collection, such as an ArrayList holding the signs. A java.util class is
     * loaded first and rejected afterwards if it is not a Collection. Any other class, and every
     * proxy, raises InvalidClassException, which the request handler logs before closing the
     * connection.
     */
    private static ObjectInputStream createRequestInputStream(InputStream is) throws IOException {
        return new ObjectInputStream(is) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (name.equals(HBSign.class.getName())
                        || name.equals(String.class.getName())
                        || name.equals(String[].class.getName())
                        || name.equals(Object[].class.getName())) {
                    return super.resolveClass(desc);
                }
                if (name.startsWith("java.util.")) {
                    Class<?> c = super.resolveClass(desc);
                    if (Collection.class.isAssignableFrom(c)) {
                        return c;
                    }
                }
                throw new InvalidClassException(name, "Unexpected class in request");
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces)
                    throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Proxy classes are not accepted in request");
            }
        };
    }

    /**
     * The port written is the command executor port, where processCommand listens, not the monitor
     * port.
     */
    private void addLocalhostInfo(HBSign message) {
        message.setHostname(hostName);
        message.setIpAddr(ipAddr);
        message.setPort(MonitorConfiguration.commandExecutorPort());
    }

    public static Communicator getInstance() {
        return inst;
    }
    
    /**
     * Sends a heartbeat for one sample sign, then blocks on System.in so the daemon sender keeps
     * running until input arrives.
     */
    public static void main(String[] args) throws Exception {
        List<String> sign = new ArrayList<String>();
        sign.add("a.b.c.M");
        getInstance().heartbeat(new HBSign(sign));
        System.in.read();
    }
}
