/*
 * Encrypts and decrypts strings with Triple DES (DESede) in CBC mode with PKCS5 padding, using the
 * class's IV and a key the caller passes in. The ciphertext is carried as Base64 text. desEncode
 * encodes the plaintext as UTF-8 first, and desDecode reverses each step, so both calls need the
 * same key.
 */
package com.evtenor.app.camorama.general;

import android.annotation.SuppressLint;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

@SuppressLint("NewApi")
public class DESCoderUtils {

    public static final String commonkey = "123456789012345678901234";
    public static final String iv = "01234567";
    public static final String encoding = "utf-8";

    public static String desEncode(String plainText, String key) throws Exception {
        // The key string becomes bytes in the platform default charset. DESedeKeySpec uses the
        // first 24 bytes and throws if there are fewer.
        DESedeKeySpec spec = new DESedeKeySpec(key.getBytes());
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("desede");
        SecretKey deskey = keyfactory.generateSecret(spec);
        Cipher cipher = Cipher.getInstance("desede" + "/CBC/PKCS5Padding");
        // CBC needs an IV the size of the 8-byte DES block, and decoding must use the same IV as
        // encoding.
        IvParameterSpec ips = new IvParameterSpec(iv.getBytes());
        cipher.init(Cipher.ENCRYPT_MODE, deskey, ips);
        byte[] encryptData = cipher.doFinal(plainText.getBytes(encoding));
        // Base64.DEFAULT wraps long output and ends it with a newline; desDecode's Base64 step
        // ignores those line breaks.
        return Base64.encodeToString(encryptData, Base64.DEFAULT);
    }

    public static String desDecode(String encryptText, String key) throws Exception {
        DESedeKeySpec spec = new DESedeKeySpec(key.getBytes());
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("desede");
        SecretKey deskey = keyfactory.generateSecret(spec);
        Cipher cipher = Cipher.getInstance("desede" + "/CBC/PKCS5Padding");
        IvParameterSpec ips = new IvParameterSpec(iv.getBytes());
        cipher.init(Cipher.DECRYPT_MODE, deskey, ips);
        // A wrong key or altered input makes doFinal throw, usually on the padding check.
        byte[] decryptData = cipher.doFinal(Base64.decode(encryptText.getBytes(), Base64.DEFAULT));
        return new String(decryptData, encoding);
    }

    public static void main() {
    }

}
