/*
 * Adds and removes block padding for 16-byte SM4 blocks. The padding method picks a scheme by name
 * and hands off to one of two private routines. Both routines compute the same pad length and
 * build the pad with padding(int). PKCSUnPadding reverses this by trusting the final byte as the
 * pad length.
 */
package net.lordalix.gm.utils;

/**
 * PKCS填充和去填充工具类。
 */
public final class PKCSUtils {

    /**
     * 根据填充类型进行填充。
     *
     * @param data 待填充的数据
     * @param pkcs 填充类型
     * @return 填充后的数据
     */
    public static byte[] padding(byte[] data, String pkcs) {
        // Names are matched exactly and case-sensitively, so only "pkcs5", "PKCS5", "pkcs7",
        // "PKCS7" and "no" are accepted. A spelling such as "Pkcs7" throws, and a null name makes
        // the switch itself throw.
        switch (pkcs) {
            case "pkcs5":
            case "PKCS5":
                return PKCS5Padding(data);
            case "pkcs7":
            case "PKCS7":
                return PKCS7Padding(data);
            // With "no", data is returned as given, with no length check, so its block alignment
            // is left to the caller.
            case "no":
                return data;
            default:
                throw new RuntimeException("PKCS IS INVALID");
        }
    }

    /**
     * PKCS7填充。
     *
     * @param data 待填充的数据
     * @return 填充后的数据
     */
    private static byte[] PKCS7Padding(byte[] data) {
        // The pad length is always 1 to 16, never 0. For example, 20 bytes gives 16 - 4 = 12 pad
        // bytes of value 12, while 32 bytes gives a full extra block of sixteen 16s.
        int paddingLen = 16 - (data.length % 16);
        byte[] padding = padding(paddingLen);

        return ByteUtils.mergeBytes(data, padding);
    }

    /**
     * PKCS5填充，按SM4的16字节分组。
     *
     * @param data 待填充的数据
     * @return 填充后的数据
     */
    private static byte[] PKCS5Padding(byte[] data) {
        // Same computation as PKCS7Padding, so both names produce identical output for a given
        // input.
        int paddingLen = 16 - (data.length % 16);
        byte[] padding = padding(paddingLen);

        return ByteUtils.mergeBytes(data, padding);
    }

    /**
     * 根据最后一个字节的值去填充。
     *
     * @param data 待去填充的数据
     * @return 去填充后的数据
     */
    public static byte[] PKCSUnPadding(byte[] data) {
        // The last byte is read as a signed value and that many bytes are cut off. For example, a
        // 32-byte block ending in 0x0C becomes the first 20 bytes.
        int last = data[data.length - 1];
        byte[] res = new byte[data.length - last];
        System.arraycopy(data, 0, res, 0, res.length);
        return res;
    }

    /**
     * 生成填充字节。
     *
     * @param len 填充长度
     * @return 填充用的字节数组
     */
    private static byte[] padding(int len) {
        byte[] forPad = new byte[len];
        // Callers only pass 1 to 16, so each case stores len itself and the default covers 16.
        switch (len) {
            case 1:
                forPad[0] = 1;
                break;
            case 2:
                forPad[0] = 2;
                break;
            case 3:
                forPad[0] = 3;
                break;
            case 4:
                forPad[0] = 4;
                break;
            case 5:
                forPad[0] = 5;
                break;
            case 6:
                forPad[0] = 6;
                break;
            case 7:
                forPad[0] = 7;
                break;
            case 8:
                forPad[0] = 8;
                break;
            case 9:
                forPad[0] = 9;
                break;
            case 10:
                forPad[0] = 10;
                break;
            case 11:
                forPad[0] = 11;
                break;
            case 12:
                forPad[0] = 12;
                break;
            case 13:
                forPad[0] = 13;
                break;
            case 14:
                forPad[0] = 14;
                break;
            case 15:
                forPad[0] = 15;
                break;
            default:
                forPad[0] = 16;
                break;
        }

        // Copies the first byte across the rest, giving len bytes that each equal len.
        for (int i = 1; i < len; i++) {
            forPad[i] = forPad[0];
        }
        return forPad;
    }
}
