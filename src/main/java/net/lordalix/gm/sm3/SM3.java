package net.lordalix.gm.sm3;

import java.util.Arrays;

public class SM3 {
    /**
     * SM3哈希算法
     *
     * @param m 需要执行SM3哈希的数据，以字节数组的形式提供
     * @return 返回的摘要数据，以字节数组的形式提供
     */
    public static byte[] hash(byte[] m) {
        // 1 填充
        byte[] m1 = SM3Process.padding(m);
        // 2 填充后的分组总数（每组64字节）
        int n = m1.length / 64;
        // 3 规定的IV具体值
        byte[] vi0 = SM3Params.IV.toByteArray();
        byte[] vi1 = null;
        // 4 CF函数
        for (int i = 0; i < n; i++) {
            byte[] b = Arrays.copyOfRange(m1, i * 64, (i + 1) * 64);
            vi1 = SM3Process.CF(vi0, b);
            vi0 = vi1;
        }

        //返回哈希值
        return vi1;
    }

    /**
     * SM3-HMAC算法，基于SM3哈希算法
     *
     * @param key hmac key信息，以字节数组的形式提供
     * @param m   源数据，以字节数组的形式提供
     * @return 返回的HMAC数据，以字节数组的形式提供
     */
    public static byte[] hmac(byte[] key, byte[] m) {

        byte[] init = HMACSM3Process.hmacInit(key);
        byte[] update = HMACSM3Process.hmacUpdate(init, m);

        return HMACSM3Process.hmacFinal(init, update);
    }

}
