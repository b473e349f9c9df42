package net.lordalix.gm.utils;

import java.nio.ByteBuffer;

/**
 * 长整型处理工具类。
 */
public class LongUtils {

    /**
     * 长整型转字节数组。
     *
     * @param l 待处理的Long数据
     * @return 转换后的字节数组
     */
    public static byte[] longToBytes(long l) {
        return ByteBuffer.allocate(Long.BYTES).putLong(l).array();
    }
}
