/*
 * Computes an SM3-based HMAC in three steps that the caller drives. hmacInit turns the key into a
 * 64-byte block. hmacUpdate hashes the ipad-masked block followed by the whole message. hmacFinal
 * hashes the opad-masked block followed by that inner digest. Nothing is kept between calls, so
 * the caller must pass the same 64-byte key from hmacInit to both later steps and hand
 * hmacUpdate's result to hmacFinal.
 */
package net.lordalix.gm.sm3;

import net.lordalix.gm.utils.ByteUtils;

/**
 * 国密Java版本，基于Hash Mac实现。
 */
public final class HMACSM3Process {
    private final static int BLOCK_SIZE = 64;
    private final static byte IPAD = 0x36;
    private final static byte OPAD = 0x5C;

    private static byte[] getBlockSizeKey(byte[] key) {
        // A key longer than 64 bytes is first replaced by its SM3 digest, so a 100-byte key
        // becomes its 32-byte hash followed by 32 zero bytes. Shorter keys keep their bytes, and
        // the array's default zeros act as the 0x00 padding.
        if (key.length > BLOCK_SIZE) {
            key = SM3.hash(key);
        }

        byte[] hmacKey = new byte[BLOCK_SIZE];
        System.arraycopy(key, 0, hmacKey, 0, key.length);
        return hmacKey;
    }

    private static byte[] calculateIpadKey(byte[] hmacKey) {
        byte[] IpadKey = new byte[hmacKey.length];

        for (int i = 0; i < hmacKey.length; i++) {
            IpadKey[i] = (byte) (hmacKey[i] ^ IPAD);
        }

        return IpadKey;
    }

    private static byte[] getMiddleHash(byte[] ipadKey, byte[] message) {
        return SM3.hash(ByteUtils.mergeBytes(ipadKey, message));
    }

    private static byte[] calculateOpadKey(byte[] hmacKey) {
        byte[] OpadKey = new byte[hmacKey.length];

        for (int i = 0; i < hmacKey.length; i++) {
            OpadKey[i] = (byte) (hmacKey[i] ^ OPAD);
        }

        return OpadKey;
    }

    private static byte[] calculateHmac(byte[] opadKey, byte[] middleHash) {
        return SM3.hash(ByteUtils.mergeBytes(opadKey, middleHash));
    }

    /**
     * 初始化函数，计算Hmac Key。
     *
     * @param key HMAC KEY
     * @return 返回值固定64字节，超过64字节的密钥先做SM3哈希，不足64字节填充0x00
     */
    public static byte[] hmacInit(byte[] key) {
        return getBlockSizeKey(key);
    }

    /**
     * 更新函数。
     *
     * @param hmacKey 上一步获得的HMAC KEY
     * @param src     需要计算哈希值的数据（一次性提供）
     * @return 返回中间值
     */
    public static byte[] hmacUpdate(byte[] hmacKey, byte[] src) {
        byte[] ipadKey = calculateIpadKey(hmacKey);
        return getMiddleHash(ipadKey, src);
    }

    /**
     * 结束函数。
     *
     * @param hmacKey    上一步获得的HMAC KEY
     * @param middleHash 中间值
     * @return 返回HMAC值
     */
    public static byte[] hmacFinal(byte[] hmacKey, byte[] middleHash) {
        byte[] opadKey = calculateOpadKey(hmacKey);
        return calculateHmac(opadKey, middleHash);
    }
}
