/*
 * Entry point for SM4 block encryption in ECB and CBC modes over raw byte arrays. Each call
 * validates the key, and where needed the IV and ciphertext length. It then expands the 16-byte
 * key into 32 round keys with SM4Process.sm4SetKey and hands them to SM4Process for the chosen
 * mode. Encryption applies the caller's padding mode. Decryption passes null for padding, leaving
 * padding removal to SM4Process.
 */
package net.lordalix.gm.sm4;

/**
 * 国密算法SM4，对外提供类。
 */
public class SM4 {

    /**
     * 加密函数ECB模式，适用于短安全要求低的短文本数据。
     *
     * @param plaintext 明文，以字节数组提供（本函数内不做编码转换，需要自行转换）
     * @param key       密钥，以字节数组提供，注意长度必须为16
     * @param pkcs      填充模式，PKCS5, PKCS7, no三种模式
     * @return 密文，以字节数组的方式返回（本函数内不做编码转换，需要自己转换数据到Base64，十六进制字符串）
     */
    public static byte[] ECBEncrypt(byte[] plaintext, byte[] key, String pkcs) {
        // SM4 uses a 128-bit key, so any other length fails before key expansion.
        if (key.length != 16) {
            throw new RuntimeException("Key Error!");
        }

        // Holds the 32 round keys that sm4SetKey fills from the key; one array is built per call
        // and not shared.
        long[] rk = new long[32];
        SM4Process.sm4SetKey(rk, key);
        return SM4Process.sm4ECBCrypt(rk, plaintext, true, pkcs);
    }

    /**
     * 解密函数ECB模式，适用于短安全要求低的短文本数据。
     *
     * @param cipherText 密文，以字节数组提供（本函数内不做编码转换，需要自行转换）
     * @param key        密钥，以字节数组提供（本函数内不做编码转换，需要自行转换）
     * @return 明文，以字节数组的方式返回（本函数内不做编码转换，需要自己转换数据到String）
     */
    public static byte[] ECBDecrypt(byte[] cipherText, byte[] key) {
        // Ciphertext must be whole 16-byte blocks; for example, 40 bytes is rejected here, before
        // the key is even checked.
        if ((cipherText.length % 16) != 0) {
            throw new RuntimeException("\u975e\u6cd5\u53c2\u6570");
        }

        if (key.length != 16) {
            throw new RuntimeException("Key Error!");
        }

        long[] rk = new long[32];
        SM4Process.sm4SetKey(rk, key);
        // SM4 decrypts with the same round function and the round-key schedule reversed. SWAP is
        // applied across the first half of the 32 entries to produce that order before decryption.
        for (int i = 0; i < 16; i++) {
            SM4Process.SWAP(rk, i);
        }
        return SM4Process.sm4ECBCrypt(rk, cipherText, false, null);
    }

    /**
     * 加密函数CBC模式，适用于长文本数据。
     *
     * @param plaintext 明文，以字节数组提供（本函数内不做编码转换，需要自行转换）
     * @param key       密钥，以字节数组提供（本函数内不做编码转换，需要自行转换）
     * @param iv        初始向量，长度必须为16
     * @param pkcs      填充模式，PKCS5, PKCS7, no三种模式
     * @return 密文，以字节数组的方式返回（本函数内不做编码转换，需要自己转换数据到Base64，十六进制字符串）
     */
    public static byte[] CBCEncrypt(byte[] plaintext, byte[] key, byte[] iv, String pkcs) {
        // The IV is checked before the key, so a call with both wrong reports the IV error.
        if (iv == null || iv.length != 16) {
            throw new RuntimeException("IV Error!");
        }
        if (key.length != 16) {
            throw new RuntimeException("Key Error!");
        }

        long[] rk = new long[32];
        SM4Process.sm4SetKey(rk, key);
        return SM4Process.sm4CBCCrypt(rk, iv, plaintext, true, pkcs);
    }

    /**
     * 解密函数CBC模式，适用于长文本数据。
     *
     * @param cipherText 密文，以字节数组提供（本函数内不做编码转换，需要自行转换）
     * @param key        密钥，以字节数组提供（本函数内不做编码转换，需要自行转换）
     * @param iv         初始向量，长度必须为16
     * @return 明文，以字节数组的方式返回（本函数内不做编码转换，需要自己转换数据到String）
     */
    public static byte[] CBCDecrypt(byte[] cipherText, byte[] key, byte[] iv) {
        // Checks run in the order ciphertext length, key, then IV; the first failing one decides
        // which exception is raised.
        if ((cipherText.length % 16) != 0) {
            throw new RuntimeException("\u975e\u6cd5\u53c2\u6570");
        }

        if (key.length != 16) {
            throw new RuntimeException("Key Error!");
        }

        if (iv == null || iv.length != 16) {
            throw new RuntimeException("IV Error!");
        }

        long[] rk = new long[32];
        SM4Process.sm4SetKey(rk, key);
        // The same round-key reversal as in ECB decryption is needed before CBC decryption.
        for (int i = 0; i < 16; i++) {
            SM4Process.SWAP(rk, i);
        }
        return SM4Process.sm4CBCCrypt(rk, iv, cipherText, false, null);
    }
}
