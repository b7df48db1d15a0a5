// Stand-in for the DH-Rainbow event forwarder, for trying the library here; it is not the real forwarder.
// It relays each event (2-byte interface version, 4-byte length, body) that a client sends to every
// client that has sent nothing, as SocketStream.read expects. Loopback only.
// Run: java stubs/EventForwarder.java [port]   (default: eventforwarder_port of $ROOT/conf/dh_rainbow/dh_config.properties)

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class EventForwarder {
    private static final Set<OutputStream> readers = new CopyOnWriteArraySet<OutputStream>();

    public static void main(String[] args) throws IOException {
        int port;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else {
            String root = System.getenv().getOrDefault("ROOT", "/home/y/");
            Properties config = new Properties();
            try (FileReader in = new FileReader(new File(root, "conf/dh_rainbow/dh_config.properties"))) {
                config.load(in);
            }
            port = Integer.parseInt(config.getProperty("eventforwarder_port").trim());
        }
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("event forwarder stand-in listening on " + server.getLocalSocketAddress());
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    private static void serve(Socket client) {
        OutputStream out = null;
        try (Socket socket = client) {
            out = socket.getOutputStream();
            readers.add(out);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            while (true) {
                short version = in.readShort();
                readers.remove(out);
                int length = in.readInt();
                byte[] event = ByteBuffer.allocate(6 + length).putShort(version).putInt(length).array();
                in.readFully(event, 6, length);
                int relayed = 0;
                for (OutputStream reader : readers) {
                    try {
                        synchronized (reader) {
                            reader.write(event);
                            reader.flush();
                        }
                        relayed++;
                    } catch (IOException e) {
                        readers.remove(reader);
                    }
                }
                System.out.println("event version=" + version + " length=" + length + " relayed to " + relayed + " reader(s)");
            }
        } catch (EOFException e) {
            // client closed
        } catch (IOException e) {
            System.out.println("client " + client.getRemoteSocketAddress() + ": " + e);
        } finally {
            readers.remove(out);
        }
    }
}
