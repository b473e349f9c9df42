package net.lordalix.gm.sm3;

import java.math.BigInteger;

/**
 * SM3哈希算法的常量（GB/T 32905）。
 */
public final class SM3Params {
    /**
     * 初始值IV，32字节
     */
    public static final BigInteger IV = new BigInteger("7380166f4914b2b9172442d7da8a0600a96f30bc163138aae38dee4db0fb0e4e", 16);
}
