/*
 * Holds the numbers both ends of the Bluetooth link share: int keys for what is sent, the marker
 * bytes that frame it, and the message codes posted to handlers. It also provides hex text
 * encoding and decoding and a SHA-256 checksum in hex. appendCheckSum combines these, so a payload
 * becomes hex text followed by the 64 hex characters of its checksum.
 */
package com.selderen.emitlibrary;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ConnectionConstant {

//Bluetooth Connection
    public static final int TRANSMISSION_START = 999;
    public static final int TRANSMISSION_END = 1000;
    public static final int TIME_PULSE = 60;
    public static final int TIME_DATA = 65;
    public static final int FACE_DATA = 70;
    /**
     * A SHA-256 digest is 32 bytes, and hex encoding doubles that to 64 characters.
     */
    public static final int CHECKSUM_LENGTH = 64;
    public static final int LAUNCHER_CHECKSUM = 80;
    public static final int LAUNCHER_APK = 90;

//Bluetooth byte Message
    public static final byte byteStartTransmission = 1;
    public static final byte byteEndTransmission = 2;
    public static final byte byteEndStream = 3;
    public static final byte byteTimePulse = 4;
    public static final byte byteTimeData = 5;
    public static final byte byteFaceData = 6;
    public static final byte byteLauncherAPK = 8;

//Connection State
    public static final int STATE_ON = 1;
    public static final int STATE_OFF = 0;
    public static final int STATE_CONNECTED = 10;
    public static final int MESSAGE_READ = 30;
    public static final int STATE_DISCONNECTED = 20;
    public static final int MESSAGE_WRITE = 40;
    public static final int STREAM_END = 50;
    public static final int STATE_CONNECTION_FAILED = 15;


    //Generate Checksum
    public static byte[] calculateCheckSum(byte[] message) {
        byte[] checksum;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            Log.i("Checksum Error", "Could not generate checksum.", e);
            // Returns null when SHA-256 is unavailable; appendCheckSum then returns the hex text
            // with no checksum.
            return null;
        }
        md.update(message);

        checksum = md.digest();
        checksum = encodeMsg(checksum);

        return checksum;
    }

    //Generate Checksum
    public static byte[] appendCheckSum(String message) {
        return appendCheckSum(message.getBytes());
    }

    //Generate Checksum
    public static byte[] appendCheckSum(byte[] message) {
        byte[] encodeMsg = encodeMsg(message);
        // The checksum is taken over the hex text, not the raw bytes; "Hi" encodes to the 4 bytes
        // "4869", so the result is 4 + 64 = 68 bytes.
        byte[] checksum = calculateCheckSum(encodeMsg);
        int offset = 0;

        if (checksum != null) offset = CHECKSUM_LENGTH;

        byte[] newArr = new byte[encodeMsg.length + offset];
        System.arraycopy(encodeMsg, 0, newArr, 0, encodeMsg.length);
        if (checksum != null) {
            System.arraycopy(checksum, 0, newArr, encodeMsg.length, CHECKSUM_LENGTH);
            return newArr;
        } else return encodeMsg;
    }

    //Encode into Text
    public static byte[] encodeMsg(byte[] bytes) {
        // Produces upper-case hex, high nibble first, so the output is twice the input length.
        int mask1 = 0xf0, mask2 = 0xf;
        byte[] encodedBytes = new byte[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int temp = (int) bytes[i];
            // Java bytes are signed; adding 256 maps -1 to 255, which encodes as "FF", while 0x48
            // encodes as "48".
            if (temp < 0) temp = temp + 256;
            int first = (temp & mask1) >> 4;
            int second = (temp & mask2);
            if (first >= 10) first = first - 10 + 'A';
            else first = first + '0';
            if (second >= 10) second = second - 10 + 'A';
            else second = second + '0';

            encodedBytes[i * 2] = (byte) first;
            encodedBytes[i * 2 + 1] = (byte) second;
        }
        return encodedBytes;
    }
    public static String decodeMsg(String message) {
        byte[] bytes = decodeMsg(message.getBytes());
        return new String(bytes);
    }

    //Decode from Text
    public static byte[] decodeMsg(byte[] bytes) {
        // Odd-length input returns null; characters are not checked, so only upper-case hex
        // decodes as intended.
        if (bytes.length % 2 != 0) return null;
        int decodeMsgLen = bytes.length / 2;
        byte[] decodeMsg = new byte[decodeMsgLen];

        for (int i = 0; i < decodeMsgLen; i++) {
            int first = (int) bytes[i * 2];
            int second = (int) bytes[i * 2 + 1];
            if (first >= 'A') first = first - 'A' + 10;
            else first = first - '0';
            if (second >= 'A') second = second - 'A' + 10;
            else second = second - '0';

            int total = first * 16 + second;
            // Values above 127 are moved back into the signed byte range, so "FF" gives 255 and
            // then -1.
            if (total > 0x7f) total = total - 256;
            decodeMsg[i] = (byte) total;

        }
        return decodeMsg;
    }
}
