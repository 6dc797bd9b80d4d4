/*
 * Runs one round trip through GmApi.sendMsg with a fixed DER request whose type INTEGER is 0, then
 * reports either the response length or failure. sendMsg returns null on any error, so connection,
 * timeout and framing problems all reach the failure branch.
 */
package com.welbera;

public class TestGmApi {
    public static void main(String[] args) {
        // ASN1请求示例
        byte[] asn1Req = {
            0x30, 0x38,  // SEQUENCE
            0x02, 0x01, 0x00,  // version = 0
            0x02, 0x01, 0x00,  // type = 0
            (byte)0xA0, 0x1F,  // context-specific tag [0], length 31
            0x04, 0x1D,  // OCTET STRING, length 29
            0x43, 0x3D, 0x63, 0x6E, 0x2C, 0x4F, 0x3D, 0x49, 0x4E,
            0x46, 0x4F, 0x53, 0x45, 0x43, 0x2C, 0x43, 0x4E, 0x3D, 0x73,
            0x6D, 0x32, 0x5F, 0x6E, 0x65, 0x74, 0x73, 0x69, 0x67, 0x6E,
            0x18, 0x0F,  // GeneralizedTime, length 15
            0x32, 0x30, 0x32, 0x36, 0x30, 0x34, 0x30, 0x38, 0x30, 0x39, 0x31, 0x30, 0x34, 0x30, 0x5A
        };

        System.out.println("Testing GmApi.sendMsg method");
        // The request is 58 bytes, which is the SEQUENCE length of 56 plus its two header bytes.
        System.out.println("ASN1 request length: " + asn1Req.length);
        byte[] response = GmApi.sendMsg(asn1Req);

        if (response != null) {
            System.out.println("Response successful, response length: " + response.length);
        } else {
            System.out.println("Response failed");
        }
    }

    // 将十六进制字符串转换为字节数组
    private static byte[] hexStringToByteArray(String hexString) {
        // 移除所有空格和换行
        hexString = hexString.replaceAll("\\s+", "");

        // Whitespace is removed first, so "0a ff" passes this check and gives {0x0A, (byte)0xFF}.
        // A character that is not a hex digit makes parseInt throw NumberFormatException.
        if (hexString.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex string length must be even");
        }

        byte[] result = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length(); i += 2) {
            String hexByte = hexString.substring(i, i + 2);
            result[i / 2] = (byte) Integer.parseInt(hexByte, 16);
        }
        return result;
    }
}
