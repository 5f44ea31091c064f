/*
 * Creates Hutool AES ciphers from a random key, Base64 text, or UTF-8 key and IV strings, and
 * exports keys as Base64.
 */
package cn.dorvivan.sdk.openapi;

import cn.hutool.core.codec.Base64;
import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.symmetric.AES;

import java.nio.charset.StandardCharsets;

/**
 * AES 工具类
 * 用于生成和管理 AES 调用加解密的工具方法
 */
public class AesUtil {

    public static AES generateAesKey() {
        return SecureUtil.aes();
    }


    /**
     * Decodes Base64 text, so the output of aesKey can rebuild the same cipher.
     */
    public static AES generateAesKey(String key) {
        return new AES(Base64.decode(key));
    }

    public static AES generateAesKey(String key, String iv) {
        // Raw UTF-8 bytes, not Base64, become the CBC key and IV.
        return new AES(Mode.CBC, Padding.PKCS5Padding, key.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8));
    }

    public static String aesKey(AES aes) {
        return Base64.encode(aes.getSecretKey().getEncoded());
    }
}
