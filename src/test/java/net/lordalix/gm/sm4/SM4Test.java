/*
 * Checks SM4's ECB and CBC entry points against a known vector, against BouncyCastle's SM4 cipher
 * for padded data, and against bad keys, IVs, lengths and padding names.
 */
package net.lordalix.gm.sm4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.lordalix.gm.utils.ByteUtils;
import net.lordalix.gm.utils.HexUtils;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class SM4Test {
    /**
     * The same 16 bytes serve as the key and, in the first test, as the plaintext.
     */
    private static final byte[] KEY = HexUtils.hexStringToBytes("0123456789abcdeffedcba9876543210");
    private static final byte[] IV = HexUtils.hexStringToBytes("000102030405060708090A0B0C0D0E0F");

    @Test
    public void ecbWithoutPaddingMatchesStandardVector() {
        // With padding "no", one 16-byte block must encrypt to exactly 16 bytes.
        assertEquals("681EDF34D206965E86B3E94F536E4246", ByteUtils.byteToHexString(SM4.ECBEncrypt(KEY, KEY, "no")));
    }

    @Test
    public void paddedModesMatchBouncyCastleAndDecryptBack() throws Exception {
        // Registers BouncyCastle so that Cipher.getInstance can find provider "BC". Adding it when
        // it is already present has no effect.
        Security.addProvider(new BouncyCastleProvider());
        SecretKeySpec key = new SecretKeySpec(KEY, "SM4");
        // "hello" needs 11 padding bytes. The 16-byte text is already a full block, so padding
        // adds a whole extra block and the ciphertext is 32 bytes.
        for (String text : new String[]{"hello", "0123456789abcdef"}) {
            byte[] plain = text.getBytes();
            // Both names, in different letter case, must give the same output as PKCS7Padding.
            // Decryption takes no padding name and must still restore the plaintext.
            for (String pkcs : new String[]{"PKCS5", "pkcs7"}) {
                Cipher ecb = Cipher.getInstance("SM4/ECB/PKCS7Padding", "BC");
                ecb.init(Cipher.ENCRYPT_MODE, key);
                byte[] ecbCipher = SM4.ECBEncrypt(plain, KEY, pkcs);
                assertArrayEquals(ecb.doFinal(plain), ecbCipher);
                assertArrayEquals(plain, SM4.ECBDecrypt(ecbCipher, KEY));

                Cipher cbc = Cipher.getInstance("SM4/CBC/PKCS7Padding", "BC");
                cbc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
                byte[] cbcCipher = SM4.CBCEncrypt(plain, KEY, IV, pkcs);
                assertArrayEquals(cbc.doFinal(plain), cbcCipher);
                assertArrayEquals(plain, SM4.CBCDecrypt(cbcCipher, KEY, IV));
            }
        }
    }

    @Test
    public void badInputIsRefused() {
        // 15 bytes is one short of the required 16-byte key.
        byte[] shortKey = new byte[15];
        assertEquals("Key Error!",
                assertThrows(RuntimeException.class, () -> SM4.ECBEncrypt(KEY, shortKey, "no")).getMessage());
        assertEquals("Key Error!",
                assertThrows(RuntimeException.class, () -> SM4.ECBDecrypt(KEY, shortKey)).getMessage());
        assertEquals("Key Error!",
                assertThrows(RuntimeException.class, () -> SM4.CBCEncrypt(KEY, shortKey, IV, "no")).getMessage());
        // A null IV must be refused, and so must an 8-byte one below.
        assertEquals("IV Error!",
                assertThrows(RuntimeException.class, () -> SM4.CBCEncrypt(KEY, KEY, null, "no")).getMessage());
        assertEquals("IV Error!",
                assertThrows(RuntimeException.class, () -> SM4.CBCDecrypt(KEY, KEY, new byte[8])).getMessage());
        // 20 bytes is not a whole number of 16-byte blocks.
        assertEquals("\u975e\u6cd5\u53c2\u6570",
                assertThrows(RuntimeException.class, () -> SM4.ECBDecrypt(new byte[20], KEY)).getMessage());
        assertEquals("\u975e\u6cd5\u53c2\u6570",
                assertThrows(RuntimeException.class, () -> SM4.CBCDecrypt(new byte[20], KEY, IV)).getMessage());
        // PKCS1 is not one of the accepted padding names.
        assertEquals("PKCS IS INVALID",
                assertThrows(RuntimeException.class, () -> SM4.ECBEncrypt(KEY, KEY, "PKCS1")).getMessage());
    }

}
