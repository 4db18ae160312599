/*
 * Turns a device token into a binding code. decodeDeviceToken splits the token at commas,
 * AES-decrypts each hex half with no padding, and keeps the first ten characters of each to form a
 * 20-character device code. encodeDeviceCode re-encrypts each ten-character half with a comma
 * appended, using ISO10126 padding, and joins the two hex results with a comma. buildBindingCode
 * then appends a third comma-separated hex block holding the encrypted member id. All ciphers use
 * ECB mode with the same key string read as ASCII bytes, and failures print a stack trace and end
 * in null.
 */
package com.tortavia.clingsdk.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DeviceCodeCipher {
    private static final String TAG = "b";

    private DeviceCodeCipher() {
    }

    /**
     * The result is the encoded device code, a comma, then the member block; for member 42 the
     * encrypted text is "42,".
     */
    public static String buildBindingCode(String deviceToken, int memberId) {
        String decrypt = decodeDeviceToken(deviceToken);
        Logger.debug(TAG, "decrypt device code: " + decrypt);
        String encDCode = encodeDeviceCode(decrypt);
        Logger.debug(TAG, "encrypt device code: " + encDCode);

        String encUCode = null;
        try {
            encUCode = encDCode + "," + aesEncryptHex("YOUR_16_BYTE_KEY", String.valueOf(memberId) + ",");
            Logger.debug(TAG, "encrypt binding code: " + encUCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encUCode;
    }

    private static String aesEncryptHex(String key, String data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        {
            Logger.debug(TAG, "encrypt src: " + data);
            // 加密
            return bytesToHex(aesEncrypt(key.getBytes("ASCII"), data.getBytes("ASCII")));
        }
    }

    private static String bytesToHex(byte[] bytes /* 欲转换的byte数组 */) {
        // A null array gives an empty string rather than an exception.
        if (bytes == null)
            return "";
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            appendHexByte(sb, bytes[i]);
        }
        return sb.toString();
    }


    private static void appendHexByte(StringBuffer sb /* 欲缓存的StringBuffer */,
                                      byte b /* 欲转换的byte数据 */) {
        // The shift and mask pick the high nibble, then the low one; for byte -89 (0xA7), (b >> 4)
        // & 0xF is 10 and b & 0xF is 7, giving "A7".
        sb.append("0123456789ABCDEF".charAt((b >> 4) & 0xF));
        sb.append("0123456789ABCDEF".charAt(b & 0xF));
    }

    private static byte[] hexToBytes(String hex) {
        // Each pair of hex digits becomes one byte, and an odd trailing digit is dropped; "FF"
        // parses to 255, which byteValue stores as -1.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
        }
        return bytes;
    }

    private static byte[] aesDecrypt(byte[] key, byte[] data) throws InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        // With NoPadding the input must be a whole number of 16-byte blocks, or doFinal throws;
        // mode 2 is Cipher.DECRYPT_MODE.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(2, keySpec);
        return cipher.doFinal(data);
    }

    private static String decodeDeviceToken(String token) {
        // A token with no comma yields null at once.
        if (token.contains(",")) {
            String[] tokens = token.split(",");
            String firstToken = tokens[0];
            String secondToken = tokens[1];
            try {
                Logger.debug(TAG, "firsttoken " + firstToken + ", secondtoken " + secondToken);
                String firstDecrypted = decryptHexString(firstToken, "YOUR_16_BYTE_KEY");
                String secondDecrypted = decryptHexString(secondToken, "YOUR_16_BYTE_KEY");
                Logger.debug(TAG, "first " + firstDecrypted + ", second " + secondDecrypted);
                String token0 = null;
                // Each decrypted half contributes only its first ten characters, so any trailing
                // bytes left in the block are discarded.
                if (firstDecrypted != null && !firstDecrypted.isEmpty() && firstDecrypted.length() >= 10) {
                    token0 = firstDecrypted.substring(0, 10);
                }

                if (secondDecrypted != null && !secondDecrypted.isEmpty() && secondDecrypted.length() >= 10) {
                    token0 = token0 + secondDecrypted.substring(0, 10);
                }

                // Only a full 20-character result is accepted as a device code; anything else
                // falls through to null.
                if (token0 != null && token0.length() == 20) {
                    return token0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
        return null;
    }

    private static String decryptHexString(String hex, String key) {
        try {
            byte[] decrypted = aesDecrypt(key.getBytes("ASCII"), hexToBytes(hex));
            // The plaintext bytes are turned into characters with the platform default charset.
            return new String(decrypted);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] aesEncrypt(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        // ISO10126 fills the padding with random bytes plus a length byte, so encrypting the same
        // text twice gives different hex; mode 1 is Cipher.ENCRYPT_MODE.
        Cipher cipher = Cipher.getInstance("AES/ECB/ISO10126Padding");
        cipher.init(1, keySpec);
        return cipher.doFinal(data);
    }

    private static String encodeDeviceCode(String deviceCode) {
        // Only exactly 20 characters are accepted, the length decodeDeviceToken returns; for
        // example "0123456789ABCDEFGHIJ" is encrypted as "0123456789," and "ABCDEFGHIJ,".
        if (deviceCode != null && !deviceCode.isEmpty() && deviceCode.length() == 20) {
            try {
                String firstPart = aesEncryptHex("YOUR_16_BYTE_KEY", deviceCode.substring(0, 10) + ",");
                String secondPart = aesEncryptHex("YOUR_16_BYTE_KEY", deviceCode.substring(10, 20) + ",");
                return firstPart + "," + secondPart;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
