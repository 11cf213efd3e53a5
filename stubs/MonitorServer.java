// Stand-in for the monitor server, which is not part of this project: it prints the
// heartbeats that machines send, and sends one command to a machine's command executor port.
// Run: java -cp target/classes stubs/MonitorServer.java [PORT]
//      java -cp target/classes stubs/MonitorServer.java command HOST PORT SIGN...
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import com.tellevex.task.monitor.HBSign;

public class MonitorServer {

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("command")) {
            try (Socket s = new Socket(args[1], Integer.parseInt(args[2]))) {
                ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
                out.writeObject(new HBSign(new ArrayList<String>(Arrays.asList(args).subList(3, args.length))));
                out.flush();
                System.out.println("reply: " + new ObjectInputStream(s.getInputStream()).readObject());
            }
            return;
        }
        ServerSocket ss = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 38380);
        System.out.println("monitor stand-in listening on port " + ss.getLocalPort());
        while (true) {
            final Socket s = ss.accept();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try (Socket st = s) {
                        ObjectInputStream in = new ObjectInputStream(st.getInputStream());
                        while (true) {
                            System.out.println("heartbeat: " + in.readObject());
                        }
                    } catch (Exception e) {
                        System.out.println("connection from " + s.getRemoteSocketAddress() + " ended: " + e);
                    }
                }
            }).start();
        }
    }
}
