/*
 * Binds a ServerSocket on the configured monitor address and port, then starts a Spring context
 * with CommunicationDriver and a scheduled Task. The tests check the heartbeats that arrive on
 * that socket and the replies from the command port. The shared RUNS counter records each
 * execution of Task.run, so tests compare it before and after a command. start() waits for a
 * heartbeat naming the task before any test runs, and stop() closes the context before the socket.
 */
package com.tellevex.task.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

// The test's ServerSocket stands in the monitor server's place.
public class CommunicationDriverTest {

    /**
     * Static so the Task bean built by Spring and the test methods share one counter.
     */
    private static final AtomicInteger RUNS = new AtomicInteger();

    /**
     * Gives class name, '#', method name, here
     * com.tellevex.task.monitor.CommunicationDriverTest$Task#run.
     */
    private static final String TASK_SIGN = Task.class.getName() + "#run";

    private static ServerSocket monitor;

    private static AnnotationConfigApplicationContext context;

    @Component
    public static class Task implements Runnable {
        @Override
        @Scheduled(fixedRate = 60000L)
        public void run() {
            RUNS.incrementAndGet();
        }
    }

    // Scheduled, but this class has no bean in the context.
    @Scheduled(fixedRate = 60000L)
    public void noBean() {
    }

    @BeforeClass
    public static void start() throws Exception {
        monitor = new ServerSocket(MonitorConfiguration.monitorPort(), 50,
                InetAddress.getByName(MonitorConfiguration.monitorServer()));
        // accept() throws SocketTimeoutException after 20 s, so a missing heartbeat fails the test
        // instead of hanging it.
        monitor.setSoTimeout(20000);
        // Created after the socket is bound, so heartbeat connections have a listener from the
        // start.
        context = new AnnotationConfigApplicationContext(CommunicationDriver.class, Task.class);
        // Blocks until a heartbeat lists the task, so no test starts before the driver is
        // reporting.
        heartbeat(TASK_SIGN);
    }

    @AfterClass
    public static void stop() throws IOException {
        context.close();
        monitor.close();
    }

    // Takes heartbeat connections until one carries the sign, closing each after its first HBSign.
    private static HBSign heartbeat(String sign) throws Exception {
        // The deadline is checked only between accepts, and each accept may wait up to 20 s, so
        // the whole wait can exceed 20 s.
        for (long end = System.currentTimeMillis() + 20000L; System.currentTimeMillis() < end;) {
            try (Socket s = monitor.accept()) {
                // Reads only one object per connection, so the driver must reconnect for each
                // later heartbeat this helper takes.
                HBSign hb = (HBSign) new ObjectInputStream(s.getInputStream()).readObject();
                if (hb.getScheduleSigns().contains(sign)) {
                    return hb;
                }
            }
        }
        throw new AssertionError("no heartbeat carries " + sign);
    }

    // Sends the request from the given local address; the reply must be followed by the end of the connection.
    private static HBSign command(String from, HBSign request) throws Exception {
        // Binds the client end to the given local address on any free port, so the driver sees the
        // request come from that address.
        try (Socket s = new Socket("127.0.0.1", MonitorConfiguration.commandExecutorPort(), InetAddress.getByName(from), 0)) {
            s.setSoTimeout(20000);
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.writeObject(request);
            out.flush();
            HBSign reply = (HBSign) new ObjectInputStream(s.getInputStream()).readObject();
            // -1 shows the driver closed its side after the single reply.
            assertEquals(-1, s.getInputStream().read());
            return reply;
        }
    }

    @Test
    public void heartbeatListsTheTasksThatHaveBeans() throws Exception {
        HBSign hb = heartbeat(TASK_SIGN);
        assertFalse(hb.getScheduleSigns().contains(CommunicationDriverTest.class.getName() + "#noBean"));
        assertEquals(InetAddress.getLocalHost().getHostName(), hb.getHostname());
        assertEquals(52620, hb.getPort());
    }

    @Test
    public void heartbeatComesBackAfterTheMonitorClosesTheConnection() throws Exception {
        heartbeat(TASK_SIGN);
        heartbeat(TASK_SIGN);
    }

    @Test
    public void commandRunsTheMatchingTaskOnceAndRepliesWithItsSign() throws Exception {
        int runs = RUNS.get();
        // The unknown sign and the null entry must be dropped: the reply lists only the sign that
        // matched a task.
        HBSign reply = command("127.0.0.1", new HBSign(new ArrayList<String>(Arrays.asList(TASK_SIGN, "no.Such#sign", null))));
        assertEquals(Collections.singletonList(TASK_SIGN), reply.getScheduleSigns());
        // Exactly one run of Task per matching sign.
        assertEquals(runs + 1, RUNS.get());
    }

    @Test
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void commandHoldingAnotherClassOrFromAnotherAddressIsRefusedWithoutReply() throws Exception {
        int runs = RUNS.get();
        try {
            // A raw list lets a Date in among the strings; the driver must close without replying,
            // which surfaces here as an IOException such as EOFException, and must not run the
            // task.
            command("127.0.0.1", new HBSign(new ArrayList(Arrays.asList(TASK_SIGN, new Date()))));
            fail("a refused request got a reply");
        } catch (IOException expected) {
            assertEquals(runs, RUNS.get());
        }
        try {
            command("127.0.0.2", new HBSign(new ArrayList<String>(Arrays.asList(TASK_SIGN))));
            fail("a request from outside the monitor server's address got a reply");
        } catch (IOException expected) {
            assertEquals(runs, RUNS.get());
        }
    }

    @Test
    public void getBeanFallsBackToInterfacesAndElseReturnsNull() {
        CommunicationDriver driver = context.getBean(CommunicationDriver.class);
        // Thread has no bean of its own, but it implements Runnable, as Task does, so the lookup
        // through the requested class's interfaces yields the Task bean.
        assertSame(context.getBean(Task.class), driver.getBean(context, Thread.class));
        // Neither CRC32 nor its Checksum interface has a bean, so the lookup ends with null.
        assertNull(driver.getBean(context, CRC32.class));
    }

    @Test
    public void communicatorMainReturnsOnEnterAndSendsItsHeartbeat() throws Exception {
        InputStream in = System.in;
        // One newline lets Communicator.main return at once; the real System.in is restored in
        // finally.
        System.setIn(new ByteArrayInputStream("\n".getBytes()));
        try {
            Communicator.main(new String[0]);
        } finally {
            System.setIn(in);
        }
        // The heartbeat Communicator sent must carry the single sign a.b.c.M and nothing else.
        assertEquals(Collections.singletonList("a.b.c.M"), heartbeat("a.b.c.M").getScheduleSigns());
    }
}
