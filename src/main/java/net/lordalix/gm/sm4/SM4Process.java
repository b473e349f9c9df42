/*
 * Implements SM4 key expansion and the ECB and CBC modes over 16-byte blocks. sm4SetKey fills a
 * caller-supplied round-key array that drives encryption. Reversing that array with SWAP for i =
 * 0..15 gives the decryption schedule, because cryptBlock always applies rk[0] through rk[31] in
 * order. Both mode methods pad through PKCSUtils before encrypting and strip padding after
 * decrypting. Every block goes through cryptBlock, whose round function substitutes bytes via tau
 * and the S-box.
 */
package net.lordalix.gm.sm4;

import java.nio.ByteBuffer;
import java.util.Arrays;

import net.lordalix.gm.utils.PKCSUtils;

/**
 * 国密算法SM4的密钥扩展与分组运算（GB/T 32907）。
 */
public class SM4Process {
    private static final int BLOCK_SIZE = 16;

    /**
     * Substitution table indexed 0-255 by tau. Entries are ints so a shifted entry drops straight
     * into its byte position of a word.
     */
    private static final int[] SBOX = {
            0xd6, 0x90, 0xe9, 0xfe, 0xcc, 0xe1, 0x3d, 0xb7, 0x16, 0xb6, 0x14, 0xc2, 0x28, 0xfb, 0x2c, 0x05,
            0x2b, 0x67, 0x9a, 0x76, 0x2a, 0xbe, 0x04, 0xc3, 0xaa, 0x44, 0x13, 0x26, 0x49, 0x86, 0x06, 0x99,
            0x9c, 0x42, 0x50, 0xf4, 0x91, 0xef, 0x98, 0x7a, 0x33, 0x54, 0x0b, 0x43, 0xed, 0xcf, 0xac, 0x62,
            0xe4, 0xb3, 0x1c, 0xa9, 0xc9, 0x08, 0xe8, 0x95, 0x80, 0xdf, 0x94, 0xfa, 0x75, 0x8f, 0x3f, 0xa6,
            0x47, 0x07, 0xa7, 0xfc, 0xf3, 0x73, 0x17, 0xba, 0x83, 0x59, 0x3c, 0x19, 0xe6, 0x85, 0x4f, 0xa8,
            0x68, 0x6b, 0x81, 0xb2, 0x71, 0x64, 0xda, 0x8b, 0xf8, 0xeb, 0x0f, 0x4b, 0x70, 0x56, 0x9d, 0x35,
            0x1e, 0x24, 0x0e, 0x5e, 0x63, 0x58, 0xd1, 0xa2, 0x25, 0x22, 0x7c, 0x3b, 0x01, 0x21, 0x78, 0x87,
            0xd4, 0x00, 0x46, 0x57, 0x9f, 0xd3, 0x27, 0x52, 0x4c, 0x36, 0x02, 0xe7, 0xa0, 0xc4, 0xc8, 0x9e,
            0xea, 0xbf, 0x8a, 0xd2, 0x40, 0xc7, 0x38, 0xb5, 0xa3, 0xf7, 0xf2, 0xce, 0xf9, 0x61, 0x15, 0xa1,
            0xe0, 0xae, 0x5d, 0xa4, 0x9b, 0x34, 0x1a, 0x55, 0xad, 0x93, 0x32, 0x30, 0xf5, 0x8c, 0xb1, 0xe3,
            0x1d, 0xf6, 0xe2, 0x2e, 0x82, 0x66, 0xca, 0x60, 0xc0, 0x29, 0x23, 0xab, 0x0d, 0x53, 0x4e, 0x6f,
            0xd5, 0xdb, 0x37, 0x45, 0xde, 0xfd, 0x8e, 0x2f, 0x03, 0xff, 0x6a, 0x72, 0x6d, 0x6c, 0x5b, 0x51,
            0x8d, 0x1b, 0xaf, 0x92, 0xbb, 0xdd, 0xbc, 0x7f, 0x11, 0xd9, 0x5c, 0x41, 0x1f, 0x10, 0x5a, 0xd8,
            0x0a, 0xc1, 0x31, 0x88, 0xa5, 0xcd, 0x7b, 0xbd, 0x2d, 0x74, 0xd0, 0x12, 0xb8, 0xe5, 0xb4, 0xb0,
            0x89, 0x69, 0x97, 0x4a, 0x0c, 0x96, 0x77, 0x7e, 0x65, 0xb9, 0xf1, 0x09, 0xc5, 0x6e, 0xc6, 0x84,
            0x18, 0xf0, 0x7d, 0xec, 0x3a, 0xdc, 0x4d, 0x20, 0x79, 0xee, 0x5f, 0x3e, 0xd7, 0xcb, 0x39, 0x48
    };

    /**
     * Four words XORed into the key words before expansion starts.
     */
    private static final int[] FK = {0xa3b1bac6, 0x56aa3350, 0x677d9197, 0xb27022dc};

    /**
     * 密钥扩展，生成32个轮密钥。
     *
     * @param rk  轮密钥，长度为32
     * @param key 密钥，16字节
     */
    public static void sm4SetKey(long[] rk, byte[] key) {
        // key needs at least 16 bytes or getInt throws BufferUnderflowException. Any bytes after
        // the first 16 are ignored.
        ByteBuffer buffer = ByteBuffer.wrap(key);
        // k holds the four masked key words followed by 32 derived ones. Each round key k[i+4]
        // comes from the four words before it.
        int[] k = new int[36];
        for (int i = 0; i < 4; i++) {
            k[i] = buffer.getInt() ^ FK[i];
        }
        for (int i = 0; i < 32; i++) {
            int t = tau(k[i + 1] ^ k[i + 2] ^ k[i + 3] ^ ck(i));
            k[i + 4] = k[i] ^ t ^ Integer.rotateLeft(t, 13) ^ Integer.rotateLeft(t, 23);
            // Round keys are stored as unsigned 32-bit values in longs. cryptBlock casts each back
            // with (int), which restores the same bit pattern.
            rk[i] = k[i + 4] & 0xffffffffL;
        }
    }

    /**
     * 交换第i个与倒数第i个轮密钥，对0-15依次调用即得到解密用的轮密钥。
     *
     * @param rk 轮密钥
     * @param i  下标
     */
    public static void SWAP(long[] rk, int i) {
        // Calling this for i = 0..15 reverses the array once. Going on through 16..31 would swap
        // every pair back.
        long t = rk[i];
        rk[i] = rk[31 - i];
        rk[31 - i] = t;
    }

    /**
     * ECB模式加解密。
     *
     * @param rk      轮密钥
     * @param input   输入数据
     * @param encrypt true为加密（先按pkcs填充），false为解密（最后去填充）
     * @param pkcs    填充模式，PKCS5, PKCS7, no三种模式
     * @return 处理后的数据
     */
    public static byte[] sm4ECBCrypt(long[] rk, byte[] input, boolean encrypt, String pkcs) {
        // Decryption uses the input as is, so its length must be a multiple of 16. For 20 bytes,
        // the second block's ByteBuffer.wrap at offset 16 finds only 4 bytes and throws
        // IndexOutOfBoundsException.
        byte[] data = encrypt ? PKCSUtils.padding(input, pkcs) : input;
        byte[] output = new byte[data.length];
        for (int off = 0; off < data.length; off += BLOCK_SIZE) {
            cryptBlock(rk, data, off, output, off);
        }
        return encrypt ? output : PKCSUtils.PKCSUnPadding(output);
    }

    /**
     * CBC模式加解密。
     *
     * @param rk      轮密钥
     * @param iv      初始向量，16字节
     * @param input   输入数据
     * @param encrypt true为加密（先按pkcs填充），false为解密（最后去填充）
     * @param pkcs    填充模式，PKCS5, PKCS7, no三种模式
     * @return 处理后的数据
     */
    public static byte[] sm4CBCCrypt(long[] rk, byte[] iv, byte[] input, boolean encrypt, String pkcs) {
        byte[] data = encrypt ? PKCSUtils.padding(input, pkcs) : input;
        byte[] output = new byte[data.length];
        byte[] block = new byte[BLOCK_SIZE];
        // previous starts as the caller's IV array, which is only read and never written.
        byte[] previous = iv;
        for (int off = 0; off < data.length; off += BLOCK_SIZE) {
            if (encrypt) {
                for (int i = 0; i < BLOCK_SIZE; i++) {
                    block[i] = (byte) (data[off + i] ^ previous[i]);
                }
                cryptBlock(rk, block, 0, output, off);
                // When encrypting, each block chains on the ciphertext block just written to
                // output.
                previous = Arrays.copyOfRange(output, off, off + BLOCK_SIZE);
            } else {
                cryptBlock(rk, data, off, block, 0);
                for (int i = 0; i < BLOCK_SIZE; i++) {
                    output[off + i] = (byte) (block[i] ^ previous[i]);
                }
                // When decrypting, each block chains on the ciphertext block just read from the
                // input, not on the plaintext produced from it.
                previous = Arrays.copyOfRange(data, off, off + BLOCK_SIZE);
            }
        }
        return encrypt ? output : PKCSUtils.PKCSUnPadding(output);
    }

    /**
     * 处理一个16字节分组：32轮迭代后反序输出。
     */
    private static void cryptBlock(long[] rk, byte[] in, int inOff, byte[] out, int outOff) {
        // All four input words are read into x before anything is written, so in and out may
        // overlap without corrupting the input.
        ByteBuffer buffer = ByteBuffer.wrap(in, inOff, BLOCK_SIZE);
        int[] x = new int[36];
        for (int i = 0; i < 4; i++) {
            x[i] = buffer.getInt();
        }
        for (int i = 0; i < 32; i++) {
            int t = tau(x[i + 1] ^ x[i + 2] ^ x[i + 3] ^ (int) rk[i]);
            x[i + 4] = x[i] ^ t ^ Integer.rotateLeft(t, 2) ^ Integer.rotateLeft(t, 10)
                    ^ Integer.rotateLeft(t, 18) ^ Integer.rotateLeft(t, 24);
        }
        ByteBuffer result = ByteBuffer.wrap(out, outOff, BLOCK_SIZE);
        // The result is written as x[35], x[34], x[33], x[32], the reverse of the order in which
        // they were produced.
        for (int i = 35; i >= 32; i--) {
            result.putInt(x[i]);
        }
    }

    /**
     * 非线性变换τ：对每个字节查S盒。
     */
    private static int tau(int a) {
        int b = 0;
        for (int shift = 24; shift >= 0; shift -= 8) {
            // Each byte of a, from the top byte (shift 24) down, is replaced by its S-box entry in
            // the same position. The >>> shift and & 0xff keep the index within 0-255.
            b |= SBOX[(a >>> shift) & 0xff] << shift;
        }
        return b;
    }

    /**
     * 固定参数CK的第i个字：ck(i,j) = (4i + j) * 7 mod 256。
     */
    private static int ck(int i) {
        int c = 0;
        for (int j = 0; j < 4; j++) {
            // For i = 1 the bytes are (4..7)*7 = 28, 35, 42, 49, giving 0x1c232a31. The & 0xff
            // supplies the mod 256 once 4i+j reaches 37.
            c = (c << 8) | (((4 * i + j) * 7) & 0xff);
        }
        return c;
    }
}
