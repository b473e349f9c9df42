package net.lordalix.gm.utils;

/**
 * 字节数组处理工具类。
 */
public class ByteUtils {

    /**
     * 合并两个字节数组。
     *
     * @param bytes1 数组1
     * @param bytes2 数组2
     * @return 合并后的数组
     */
    public static byte[] mergeBytes(byte[] bytes1, byte[] bytes2) {
        int length1 = bytes1.length;
        int length2 = bytes2.length;
        byte[] res = new byte[length1 + length2];
        System.arraycopy(bytes1, 0, res, 0, length1);
        System.arraycopy(bytes2, 0, res, length1, length2);
        return res;
    }

    /**
     * 合并多个字节数组。
     *
     * @param bytes 待合并的数组
     * @return 合并后的数组
     */
    public static byte[] mergeAll(byte[]... bytes) {
        int total = bytes.length;

        int length = 0;
        for (int i = 0; i < total; i++) {
            length += bytes[i].length;
        }

        byte[] res = new byte[length];
        int current = 0;

        for (int i = 0; i < total; i++) {
            System.arraycopy(bytes[i], 0, res, current, bytes[i].length);
            current += bytes[i].length;
        }

        return res;
    }

    /**
     * 字节数组转字符串。
     *
     * @param byteArray 需要转换的字节数组
     * @return 转换后的十六进制字符串
     */
    public static String byteToHexString(byte[] byteArray) {
        int length = byteArray.length;
        StringBuilder sb = new StringBuilder(length);

        for (byte b : byteArray) {
            int v = b & 0xff;
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }

        return sb.toString().toUpperCase();
    }

    /**
     * 字节数组分割。
     *
     * @param source     输入数组
     * @param startIndex 开始索引
     * @param endIndex   结束索引
     * @return 取指定范围的子数组
     */
    public static byte[] subBytes(byte[] source, int startIndex, int endIndex) {
        byte[] res = new byte[endIndex - startIndex + 1];
        System.arraycopy(source, startIndex, res, 0, res.length);
        return res;
    }

    /**
     * 字节数组分割。
     *
     * @param source     输入数组
     * @param startIndex 开始索引
     * @return 取指定范围的子数组
     */
    public static byte[] subBytes(byte[] source, int startIndex) {
        byte[] res = new byte[source.length - startIndex];
        System.arraycopy(source, startIndex, res, 0, res.length);
        return res;
    }
}
