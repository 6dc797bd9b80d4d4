/*
 * Runs GmApi.sendMsg against a one-shot listener on the loopback address and the port named in
 * target/welbera.properties. Each test then checks both the frame that reached the listener and
 * the value sendMsg returned, and bytesToHex is tested on its own. The listener thread stores the
 * frame in the volatile field, so assertFrame is only meaningful after sendTo has joined that
 * thread.
 */
package com.welbera;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class GmApiTest {

    // what the listener received after the length field: 8 zeros, the type, the body
    private volatile byte[] received;

    /**
     * A missing properties file or server.port key makes this throw, so the test fails before any
     * socket opens.
     */
    private static int configuredPort() throws Exception {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream("target/welbera.properties")) {
            props.load(in);
        }
        return Integer.parseInt(props.getProperty("server.port"));
    }

    // sends the request through GmApi to a listener on the configured port that answers once
    private byte[] sendTo(byte[] request, byte[] answer) throws Exception {
        try (ServerSocket server = new ServerSocket(configuredPort(), 1, InetAddress.getLoopbackAddress())) {
            Thread listener = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // The unsigned 2-byte length counts everything after itself, so the whole
                    // frame is read before any answer is sent.
                    byte[] frame = new byte[in.readUnsignedShort()];
                    in.readFully(frame);
                    received = frame;
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    // The reply reuses the request's 10-byte header with a new length, and the
                    // tests expect sendMsg to return only the bytes after that header.
                    out.writeShort(10 + answer.length);
                    out.write(frame, 0, 10);
                    out.write(answer);
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            listener.start();
            byte[] response = GmApi.sendMsg(request);
            // Waits up to 10 seconds so that received is set before the caller asserts on it.
            listener.join(10000);
            return response;
        }
    }

    private void assertFrame(byte[] request, int type) {
        assertEquals(10 + request.length, received.length);
        assertArrayEquals(new byte[8], Arrays.copyOf(received, 8));
        // Bytes 8 and 9 hold the type in big-endian order, and masking each with 0xFF stops sign
        // extension.
        assertEquals(type, ((received[8] & 0xFF) << 8) | (received[9] & 0xFF));
        assertArrayEquals(request, Arrays.copyOfRange(received, 10, received.length));
    }

    @Test
    void sendMsgFramesRequestAndReturnsAnswer() throws Exception {
        byte[] request = {0x30, 0x0A, 0x02, 0x01, 0x00, 0x02, 0x01, 0x00, 0x04, 0x02, 0x43, 0x3D};
        byte[] answer = {0x30, 0x03, 0x02, 0x01, 0x07};
        assertArrayEquals(answer, sendTo(request, answer));
        // Type 0 matches the value of the request's second INTEGER, 02 01 00.
        assertFrame(request, 0);
    }

    @Test
    void sendMsgReadsMultiByteTypeAfterLongFormLength() throws Exception {
        // The bytes 0x81 0x88 are a long-form length of 136, and 3 header bytes plus 136 give 139.
        // The second INTEGER, 02 02 01 02, gives type 0x0102.
        byte[] request = new byte[139];
        byte[] head = {0x30, (byte) 0x81, (byte) 0x88, 0x02, 0x01, 0x00, 0x02, 0x02, 0x01, 0x02, 0x04, 0x7F};
        System.arraycopy(head, 0, request, 0, head.length);
        byte[] answer = {0x30, 0x00};
        assertArrayEquals(answer, sendTo(request, answer));
        assertFrame(request, 0x0102);
    }

    @Test
    void sendMsgGivesNullWhenNothingListens() {
        // With nothing listening on the port, sendMsg returns null instead of throwing.
        assertNull(GmApi.sendMsg(new byte[] {0x30, 0x06, 0x02, 0x01, 0x00, 0x02, 0x01, 0x00}));
    }

    @Test
    void bytesToHexIsLowercaseAndEmptyForNothing() {
        assertEquals("0aff", GmApi.bytesToHex(new byte[] {0x0A, (byte) 0xFF}));
        assertEquals("", GmApi.bytesToHex(null));
        assertEquals("", GmApi.bytesToHex(new byte[0]));
    }
}
