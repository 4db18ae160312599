/*
 * Encrypts text with RSA and PKCS#1 padding and returns the result as Base64. buildPublicKey
 * builds a public key from Base64 modulus and exponent strings, and setPublicKey stores it in
 * shared static state for encryptString to use. encryptStringWithKey takes any key directly.
 */
package com.tortavia.clingsdk.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RsaEncryptor {
    private static final String TAG = "m";

    private static final String[] keyFieldNames = new String[]  { "Modulus", "Exponent", "P", "Q", "DP", "DQ", "InverseQ", "D" };
    private static final String[] publicKeyFieldNames = new String[]  {"Modulus", "Exponent"};

    private static String cipherTransformation = "RSA/ECB/PKCS1Padding";

    private static RSAPublicKey publicKey = null;

    private static RSAPrivateKey privateKey = null;

    private RsaEncryptor()
    {
        Logger.enableTag(TAG);
    }

    public static String encryptString(String planText) {
        return encryptStringWithKey(planText, publicKey);
    }

    /**
     * Encodes planText as UTF-8. When it is longer than the cipher's block size, it encrypts it
     * chunk by chunk with a separate doFinal per chunk and joins the ciphertexts before one Base64
     * encoding without line breaks. Example: with a block size of 100, 250 bytes go in as 100, 100
     * and 50. Any failure, including a null key or null text, returns null.
     */
    public static String encryptStringWithKey(String planText, PublicKey key) {

        String finalStr = "";

        try {
            //Encrypt a string using public key, if the string is large it will be encrypted in blocks
            byte[] stringBytes = planText.getBytes("UTF-8");
            ByteArrayOutputStream outputStream;

            Cipher encryptCipher = Cipher.getInstance(cipherTransformation);

            int blockSize = -1;

            encryptCipher.init(Cipher.ENCRYPT_MODE, key);
            blockSize = encryptCipher.getBlockSize();

            if(stringBytes.length <= blockSize) {
                //Base64 encode the whole encrypted text
                byte[] resultBytes = encryptCipher.doFinal(stringBytes);

                finalStr = Base64.encodeToString(resultBytes, Base64.NO_WRAP);
            } else {

                ByteArrayInputStream bais = new ByteArrayInputStream(stringBytes);

                byte[] inputArray = new byte[blockSize];
                int len = bais.read(inputArray, 0, blockSize);
                outputStream = new ByteArrayOutputStream();

                while (len > 0) {
                    // The copy trims the last, shorter chunk so that leftover bytes from the
                    // previous read are not encrypted.
                    byte[] copy = new byte[len];
                    System.arraycopy(inputArray, 0, copy, 0, len);

                    byte[] resultBytes = encryptCipher.doFinal(copy);
                    outputStream.write(resultBytes, 0, resultBytes.length);

                    len = bais.read(inputArray, 0, blockSize);
                }

                finalStr = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
                bais.close();
                outputStream.close();
            }

        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return finalStr;
    }

    /**
     * Both strings are Base64 without line breaks. BigInteger(1, ...) reads the bytes as unsigned,
     * so a leading byte with its high bit set does not make the value negative. Returns null if
     * the key factory rejects the spec.
     */
    public static RSAPublicKey buildPublicKey(final String modulus, final String exponent){
        byte[] modulusBytes = Base64.decode(modulus, Base64.NO_WRAP);
        byte[] exponentBytes = Base64.decode(exponent, Base64.NO_WRAP);

        KeyFactory kf;
        try {
            kf = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(new BigInteger(1, modulusBytes), new BigInteger(1, exponentBytes));

            return (RSAPublicKey) kf.generatePublic(pubKeySpec);

        } catch (NoSuchAlgorithmException e) {
            Logger.debug(TAG, e.getMessage());
        } catch (InvalidKeySpecException e) {
            Logger.debug(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Sets the key encryptString uses; before this is called, encryptString returns null.
     */
    public static void setPublicKey(RSAPublicKey key) {
        publicKey = key;
    }
}
