/*
 * Turns a string into a reversible text token and back. encode raises each char by two and then
 * Base64-encodes the bytes; decode reverses those steps in the opposite order, using the platform
 * default charset on both sides. main prints one encoding and one decoding.
 */
package com.welbera;

import org.apache.commons.codec.binary.Base64;

public class CodeUtil {

    public static String encode(String key) throws NullPointerException,Exception{

        // Both null and empty input are rejected with NullPointerException, so an empty token is
        // never produced.
        if (key == null || "".equals(key)) {
            throw new NullPointerException("传入的空的字符串");
        }
        // shift every character up by 2, then Base64-encode
        char [] s1 = key.toCharArray();
        for(int i=0;i<s1.length;i++){
            // For example, 'A' (65) becomes 'C' (67).
            s1[i] = (char)(s1[i]+2);
        }
        // Passing false turns off line chunking, so the result is one unbroken line.
        byte[] encode = Base64.encodeBase64(new String(s1).getBytes(),false);
        return new String(encode);
    }

    public static String decode(String key) throws NullPointerException,Exception{

        if (key == null || "".equals(key)) {
            throw new NullPointerException("传入的空的字符串");
        }
        // Base64-decode, then shift every character back down by 2
        byte[] decode = Base64.decodeBase64(key.getBytes());
        // This uses the default charset, matching the getBytes call in encode.
        String s1 = new String(decode);
        char [] s2 = s1.toCharArray();
        for(int i=0;i<s2.length;i++){
            // For example, 'C' (67) goes back to 'A' (65).
            s2[i] = (char)(s2[i]-2);
        }
        return new String(s2);
    }
 
    public static void main(String[] args) {
        String user_name = "UID=admin&PWD=PASSWORD&AppID=LOAN&UserID=admin&UserName=admin&OrgID=0010&OrgName=示例机构&info1=BUSI_SERIAL_NO:PSPCHKAPP2019103100002860;OBJECT_NAME:LOAN_DOC;QUERY_TIME:20191129;FILELEVEL:1;RIGHT:1111111";
        try {
            System.out.println("加密后用户名为 : "+encode(user_name));
            System.out.println("解密后密码为 : "+decode("V0tGP2Nmb2twKFJZRj8zMzMoQ3JyS0Y/TlFDUChXdWd0S0Y/Y2Zva3AoV3VndFBjb2c/Y2Zva3AoUXRpS0Y/MjIzMihRdGlQY29nP47YjnnW/dBiKGtwaHEzP0RXVUthVUdUS0NOYVBRPDQyNDIyNzM3MjIyMjM9UURMR0VWYVBDT0c8TlFDUGFGUUU9U1dHVFthVktPRzw0MjQyMjczNz1IS05HTkdYR048Mz1US0lKVjwzMzMzMzMzKGtwaHE0P0RXVUthVUdUS0NOYVBRPDQyNDIyNzM3MjIzMzM9UURMR0VWYVBDT0c8TlFDUGFGUUU9U1dHVFthVktPRzw0MjQyMjczNz1IS05HTkdYR048Mz1US0lKVjwzMzMzMzMz"));
        }catch (Exception e){
            // Failures are printed here, not rethrown.
            e.printStackTrace();
        }

    }
}
