/*
 * Sends a DER-encoded request to a TCP server and returns the response payload. Both directions
 * use the same frame: a 2-byte length, 8 zero bytes, a 2-byte type and the payload. sendMsg first
 * calls loadConfig to refresh the shared static address and port. It then takes the type from the
 * request's second INTEGER using parseTypeFromAsn1 and readAsn1Length, writes one frame and reads
 * one reply frame. Any failure in connecting, sending or reading is printed and returned as null.
 */
package com.welbera;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

public class GmApi {
    /**
     * Written by loadConfig at the start of every sendMsg call, and read only when connecting.
     */
    private static String serverIp;

    private static int serverPort;

    // 加载配置文件
    private static void loadConfig() {
        try {
            Properties props = new Properties();

            // 获取jar包文件路径
            String jarPath = GmApi.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            // The file is looked for in the parent directory of the code location, so for a jar it
            // sits beside the jar.
            String configPath = new File(jarPath).getParent() + File.separator + "welbera.properties";

            // 读取配置文件
            File configFile = new File(configPath);
            if (configFile.exists()) {
                try (FileInputStream fis = new FileInputStream(configFile)) {
                    props.load(fis);
                }
                System.out.println("Config loaded from: " + configPath);
            } else {
                System.out.println("Config file not found, using default: IP=127.0.0.1, Port=8080");
            }

            serverIp = props.getProperty("server.ip", "127.0.0.1");
            // A non-numeric port throws NumberFormatException, and the catch below resets both
            // fields to the defaults, even if serverIp was already read from the file.
            serverPort = Integer.parseInt(props.getProperty("server.port", "8080"));

            System.out.println("Config loaded: IP=" + serverIp + ", Port=" + serverPort);
        } catch (Exception e) {
            System.out.println("Failed to load config, using default: IP=127.0.0.1, Port=8080");
            e.printStackTrace();
            serverIp = "127.0.0.1";
            serverPort = 8080;
        }
    }

    // 发送ASN1请求（TCP通信）
    public static byte[] sendMsg(byte[] asn1Req) {
        // 加载配置文件
        loadConfig();

        System.out.println("Start sending message, request length: " + asn1Req.length);

        // A parsing failure yields type 0 rather than an exception, so the request is still sent.
        int type = parseTypeFromAsn1(asn1Req);
        System.out.println("Parsed ASN1 type: " + type);

        Socket socket = null;
        DataOutputStream dos = null;
        DataInputStream dis = null;

        try {
            // 1. 创建Socket连接
            System.out.println("Connecting to server: " + serverIp + ":" + serverPort);
            socket = new Socket();
            // Both timeouts are in milliseconds; a connect or read that exceeds them throws and
            // ends in the null return.
            socket.connect(new InetSocketAddress(serverIp, serverPort), 5000);  // 5秒连接超时
            socket.setSoTimeout(5000);  // 5秒读写超时

            // 2. 构造发送数据：[2字节长度][8字节0][2字节type][asn1Req]
            // 总长度 = 2 + 8 + 2 + asn1Req.length
            int totalLength = 10 + asn1Req.length;
            // The length value counts the zero bytes, the type and the payload but not itself: a
            // 58-byte request gives 68, and a 70-byte frame is sent. writeShort keeps only the low
            // 16 bits of the value.
            System.out.println("Calculated total length: " + totalLength);

            // 使用ByteArrayOutputStream拼接数据
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(baos);

            // 写入2字节长度
            dataOut.writeShort(totalLength);

            // 写入8字节0
            for (int i = 0; i < 8; i++) {
                dataOut.writeByte(0);
            }

            // 写入2字节type
            dataOut.writeShort(type);

            // 写入asn1Req
            dataOut.write(asn1Req);

            byte[] sendData = baos.toByteArray();
            System.out.println("Send data length: " + sendData.length);
            System.out.println("Send data hex: " + bytesToHex(sendData));

            // 3. 发送数据
            dos = new DataOutputStream(socket.getOutputStream());
            dos.write(sendData);
            dos.flush();
            System.out.println("Data sent successfully");

            // 4. 读取响应
            // 响应格式：[2字节长度][8字节0][2字节type][响应asn1Data]
            dis = new DataInputStream(socket.getInputStream());

            // 读取2字节长度
            int respLength = dis.readUnsignedShort();
            System.out.println("Received response length: " + respLength);

            // 读取8字节0
            byte[] zeros = new byte[8];
            // These 8 bytes are consumed only to reach the type and are not checked.
            dis.readFully(zeros);

            // 读取2字节type
            int respType = dis.readUnsignedShort();
            System.out.println("Received response type: " + respType);

            // 读取响应ASN1数据（长度 = respLength - 8 - 2）
            int asn1DataLength = respLength - 8 - 2;
            // This follows the request rule that the length excludes itself, so a value of 68
            // leaves 58 payload bytes. A value below 10 makes the size negative and ends in the
            // null return.
            byte[] asn1Resp = new byte[asn1DataLength];
            // readFully blocks until every byte arrives and throws EOFException if the stream ends
            // first.
            dis.readFully(asn1Resp);
            System.out.println("Received asn1Resp length: " + asn1Resp.length);

            return asn1Resp;

        } catch (Exception e) {
            System.out.println("Failed to send message");
            e.printStackTrace();
            return null;
        } finally {
            // 关闭连接
            try {
                // If an IOException is thrown while closing, it is only printed, so the return
                // value already chosen still stands.
                if (dis != null) dis.close();
                if (dos != null) dos.close();
                if (socket != null) socket.close();
                System.out.println("Connection closed");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 将字节数组转换为十六进制字符串
    public static String bytesToHex(byte[] bytes) {
        // Null and empty input both give an empty string; otherwise each byte becomes two
        // lowercase digits, so {0x0A, (byte)0xFF} gives 0aff.
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            int val = b & 0xFF;
            sb.append(String.format("%02x", val));
        }
        return sb.toString();
    }

    // 简化的DER解析函数（从ASN1数据中提取type字段）
    // asn1Data格式：30 [length] 02 01 00 02 01 [type] ...
    private static int parseTypeFromAsn1(byte[] asn1Data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(asn1Data);
            DataInputStream dis = new DataInputStream(bais);

            // 读取SEQUENCE标签 (0x30)
            int seqTag = dis.read();
            int seqLength = readAsn1Length(dis);
            System.out.println("ASN1 seq tag: " + seqTag + ", length: " + seqLength);

            // 读取INTEGER 0 (version) - 跳过 02 01 00
            int versionTag = dis.read();
            int versionLength = readAsn1Length(dis);
            // The version is skipped by its stated length, without checking its tag or value.
            dis.skip(versionLength);
            System.out.println("Skipped version field: tag=" + versionTag + ", length=" + versionLength);

            // 读取INTEGER type - 格式：02 01 [type]，跳过标签
            dis.read();
            int typeLength = readAsn1Length(dis);
            int type = 0;
            // Value bytes combine big-endian: 02 02 01 2C gives 0x012C = 300.
            for (int i = 0; i < typeLength; i++) {
                type = (type << 8) | (dis.read() & 0xFF);
            }

            dis.close();
            return type;
        } catch (Exception e) {
            System.out.println("Failed to parse ASN1");
            e.printStackTrace();
            // Any exception gives 0, which is the same value a request with a real type of 0
            // produces.
            return 0;
        }
    }

    // 读取ASN.1长度字段
    private static int readAsn1Length(DataInputStream dis) throws IOException {
        // In short form a first byte below 128 is the length itself, so 0x38 gives 56.
        int length = dis.read();
        if (length < 128) {
            return length;
        }
        // In long form the low 7 bits count the length bytes that follow, read big-endian, so 81
        // C8 gives 200 and 82 01 00 gives 256.
        int numBytes = length & 0x7F;
        length = 0;
        for (int i = 0; i < numBytes; i++) {
            length = (length << 8) | (dis.read() & 0xFF);
        }
        return length;
    }
}
