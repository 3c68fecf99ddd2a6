/*
 * Encrypts and decrypts strings with AES under a key derived from a passphrase, and passes the
 * ciphertext around as Base64 text. Each encrypt or decrypt call first runs setKey, which stores
 * the derived key in instance fields, and then reads that field to set up the cipher. Both methods
 * are synchronized on the instance, so two such calls cannot interleave between setting and using
 * the key. Failures are logged and come back as null.
 */
package com.velmerix.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AesCipher {
    private static final Logger log = LoggerFactory.getLogger(AesCipher.class);

    private SecretKeySpec secretKey;
    private byte[] keyBytes;
    private static final String ALGORITHM = "AES";

    /**
     * Hashes the passphrase's UTF-8 bytes with SHA-1 and keeps the first 16 of the 20 digest
     * bytes, so a passphrase of any length yields a 128-bit key. A null passphrase throws
     * NullPointerException, which encrypt and decrypt catch and log.
     */
    public void setKey(final String myKey)
    {
        MessageDigest sha;
        try {
            keyBytes = myKey.getBytes(StandardCharsets.UTF_8);
            sha = MessageDigest.getInstance("SHA-1");
            keyBytes = sha.digest(keyBytes);
            keyBytes = Arrays.copyOf(keyBytes, 16);
            secretKey = new SecretKeySpec(keyBytes, "AES");
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
    public synchronized String encrypt(String strToEncrypt, String secret){
        try
        {
            setKey(secret);
            // The bare "AES" transformation uses the provider's default mode and padding; decrypt
            // passes the same string, so both sides match.
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return Base64.getEncoder().encodeToString(cipher.doFinal(strToEncrypt.getBytes("UTF-8")));
        } catch (Exception e) {
            log.error("Error while encrypting: " + e.toString());
        }
        return null;
    }
    public synchronized String decrypt(String strToDecrypt, String secret)
    {
        try
        {
            setKey(secret);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(strToDecrypt)), StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            log.error("Error while decrypting: " + e.toString());
        }
        return null;
    }

    public static void main(String[] args) {
        String secret = "";
        String originalString = "";
        AesCipher aesCipher = new AesCipher();
        String encryptedString = aesCipher.encrypt(originalString, secret) ;
        String decryptedString = aesCipher.decrypt(encryptedString, secret) ;
        System.out.println(originalString);
        System.out.println(encryptedString);
        System.out.println(decryptedString);
    }
}
