/*
 * Encrypts and decrypts strings with AES in CBC mode. Each ciphertext gets a fresh random 16-byte
 * IV in front and is encoded as URL-safe Base64 without padding, so it fits in a JWT segment or a
 * header. decrypt splits that IV back off to undo encrypt.
 */
package top.blog.core.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 功能：AES 加解密。
 *
 * 密文为随机 iv 加密文，使用 URL 安全的 Base64（无填充），可完整放入 jwt 的一段和请求头中
 */
public class AesUtil {

    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";

    private static final int IV_LENGTH = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String content, String key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        // PKCS5 padding rounds up to whole 16-byte blocks: a 5-byte UTF-8 string gives 16
        // ciphertext bytes, 32 with the IV, and 43 Base64 characters.
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(content.getBytes(StandardCharsets.UTF_8));
        byte[] bytes = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, bytes, IV_LENGTH, encrypted.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static String decrypt(String content, String key) throws Exception {
        byte[] bytes = Base64.getUrlDecoder().decode(content);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(bytes, IV_LENGTH));
        return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        // The key's UTF-8 bytes are the AES key, so there must be 16, 24 or 32 of them or init
        // throws.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
