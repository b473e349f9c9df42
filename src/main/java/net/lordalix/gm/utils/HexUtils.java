package net.lordalix.gm.utils;

import org.bouncycastle.util.encoders.Hex;

/**
 * 十六进制字符串处理工具类。
 */
public class HexUtils {

    /**
     * 十六进制字符串转字节数组。
     *
     * @param hexString 十六进制字符串，大小写均可
     * @return 转换后的字节数组
     */
    public static byte[] hexStringToBytes(String hexString) {
        return Hex.decode(hexString);
    }
}
