/*
 * Checks SM3.hash against two known digests and SM3.hmac against BouncyCastle's HMac over
 * SM3Digest.
 */
package net.lordalix.gm.sm3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import net.lordalix.gm.utils.ByteUtils;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

public class SM3Test {

    @Test
    public void hashMatchesStandardVectors() {
        assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0",
                ByteUtils.byteToHexString(SM3.hash("abc".getBytes())));
        StringBuilder abcd = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            abcd.append("abcd");
        }
        // The 64-byte input fills a block exactly, so padding adds 0x80, (119 - 0) % 64 = 55 zeros
        // and the 8-byte length, and 128 bytes, or two blocks, are hashed.
        assertEquals("DEBE9FF92275B8A138604889C18E5A4D6FDB70E5387E5765293DCBA39C0C5732",
                ByteUtils.byteToHexString(SM3.hash(abcd.toString().getBytes())));
    }

    @Test
    public void hmacMatchesBouncyCastle() {
        byte[] message = "message digest".getBytes();
        // A 16-byte key is zero-padded to 64 bytes, while a 100-byte key exceeds the block and is
        // hashed first, so both key paths are compared.
        for (int keyLength : new int[]{16, 100}) {
            byte[] key = new byte[keyLength];
            Arrays.fill(key, (byte) 0x0b);
            HMac mac = new HMac(new SM3Digest());
            mac.init(new KeyParameter(key));
            mac.update(message, 0, message.length);
            byte[] expected = new byte[32];
            mac.doFinal(expected, 0);
            assertArrayEquals(expected, SM3.hmac(key, message));
        }
    }
}
