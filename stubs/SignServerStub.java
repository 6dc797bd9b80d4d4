// Stand-in for the signing server that GmApi talks to, which cannot be had here. It is not that
// server: it reads each request frame [2-byte length][8 zero bytes][2-byte type][ASN.1 body] and
// answers in the same frame with the request's type and its body sent back.
// Start: java stubs/SignServerStub.java PORT   (listens on loopback only)

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SignServerStub {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Stand-in server listening on 127.0.0.1:" + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    int length = in.readUnsignedShort();
                    in.readFully(new byte[8]);
                    int type = in.readUnsignedShort();
                    byte[] body = new byte[length - 10];
                    in.readFully(body);
                    System.out.println("Request type " + type + ", body length " + body.length);

                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.writeShort(10 + body.length);
                    out.write(new byte[8]);
                    out.writeShort(type);
                    out.write(body);
                    out.flush();
                } catch (Exception e) {
                    System.out.println("Bad request: " + e);
                }
            }
        }
    }
}
