/*
 * Provides the two SM3 building blocks. padding stretches a message to a whole number of 64-byte
 * blocks, and CF folds one 64-byte block into a 32-byte chaining value. A full hash pads once and
 * then applies CF block by block, feeding each output back in as the next v. The class holds no
 * state.
 */
package net.lordalix.gm.sm3;

import java.nio.ByteBuffer;

import net.lordalix.gm.utils.ByteUtils;
import net.lordalix.gm.utils.LongUtils;

/**
 * SM3哈希算法的填充与压缩函数（GB/T 32905）。
 */
public final class SM3Process {

    /**
     * 消息填充：追加0x80和若干0x00，使长度模64余56，再追加64位的消息比特长度。
     *
     * @param m 原始消息
     * @return 填充后的消息，长度为64的倍数
     */
    public static byte[] padding(byte[] m) {
        // Chooses the zero count so that message, 0x80 and zeros total 56 mod 64, leaving 8 bytes
        // for the length. A 3-byte message gets (119-3)%64 = 52 zeros and totals 3+53+8 = 64. A
        // 55-byte message gets 0 zeros and also totals 64, while a 56-byte one gets 63 and spills
        // to 128.
        int zeros = (119 - m.length % 64) % 64;
        byte[] pad = new byte[1 + zeros];
        pad[0] = (byte) 0x80;
        // Multiplying by 8L keeps the bit count in long, so messages of 256 MiB or more do not
        // overflow int.
        return ByteUtils.mergeAll(m, pad, LongUtils.longToBytes(m.length * 8L));
    }

    /**
     * 压缩函数CF。
     *
     * @param v     当前中间值，32字节
     * @param block 消息分组，64字节
     * @return 下一个中间值，32字节
     */
    public static byte[] CF(byte[] v, byte[] block) {
        // 68 words are needed because each round also reads w[j+4], which reaches w[67] at j = 63.
        // The second expanded array is folded into that XOR rather than stored.
        int[] w = new int[68];
        // ByteBuffer reads big-endian by default, and a block shorter than 64 bytes makes getInt
        // throw BufferUnderflowException.
        ByteBuffer in = ByteBuffer.wrap(block);
        for (int j = 0; j < 16; j++) {
            w[j] = in.getInt();
        }
        for (int j = 16; j < 68; j++) {
            w[j] = P1(w[j - 16] ^ w[j - 9] ^ Integer.rotateLeft(w[j - 3], 15))
                    ^ Integer.rotateLeft(w[j - 13], 7) ^ w[j - 6];
        }

        int[] vi = new int[8];
        ByteBuffer vb = ByteBuffer.wrap(v);
        for (int i = 0; i < 8; i++) {
            vi[i] = vb.getInt();
        }
        int a = vi[0], b = vi[1], c = vi[2], d = vi[3], e = vi[4], f = vi[5], g = vi[6], h = vi[7];
        for (int j = 0; j < 64; j++) {
            // Rounds 0-15 use the first constant and plain XOR for FF and GG. Later rounds switch
            // to the second constant and the majority and choice functions.
            int t = j < 16 ? 0x79cc4519 : 0x7a879d8a;
            int ss1 = Integer.rotateLeft(Integer.rotateLeft(a, 12) + e + Integer.rotateLeft(t, j % 32), 7);
            int ss2 = ss1 ^ Integer.rotateLeft(a, 12);
            int ff = j < 16 ? a ^ b ^ c : (a & b) | (a & c) | (b & c);
            int gg = j < 16 ? e ^ f ^ g : (e & f) | (~e & g);
            int tt1 = ff + d + ss2 + (w[j] ^ w[j + 4]);
            int tt2 = gg + h + ss1 + w[j];
            d = c;
            c = Integer.rotateLeft(b, 9);
            b = a;
            a = tt1;
            h = g;
            g = Integer.rotateLeft(f, 19);
            f = e;
            e = P0(tt2);
        }

        int[] next = {a, b, c, d, e, f, g, h};
        ByteBuffer out = ByteBuffer.allocate(32);
        for (int i = 0; i < 8; i++) {
            // XORing the round result with the incoming v is the feed-forward that makes the
            // output depend on both.
            out.putInt(next[i] ^ vi[i]);
        }
        return out.array();
    }

    private static int P0(int x) {
        return x ^ Integer.rotateLeft(x, 9) ^ Integer.rotateLeft(x, 17);
    }

    private static int P1(int x) {
        return x ^ Integer.rotateLeft(x, 15) ^ Integer.rotateLeft(x, 23);
    }
}
