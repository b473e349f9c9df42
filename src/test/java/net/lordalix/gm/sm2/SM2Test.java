/*
 * Exercises the SM2 facade end to end with JUnit: key-pair creation and hex values, encryption in
 * both ciphertext orders, DER and 64-byte signatures, conversion between the two signature forms,
 * and self-signed certificates. Most tests use keys both as provider objects and as hex strings
 * and check that each form works with the other. Keys come fresh from SM2.getKeyPair(null), except
 * for one hand-built pair whose small private scalar checks zero padding.
 */
package net.lordalix.gm.sm2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import net.lordalix.gm.sm2.dto.SM2Cer;
import net.lordalix.gm.sm2.dto.SM2KeyPair;
import net.lordalix.gm.utils.ByteUtils;
import net.lordalix.gm.utils.SM2SignASN1Utils;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.junit.Test;

public class SM2Test {
    /**
     * Sixteen-byte identifier passed to every sign and verify call. Verifying with a different
     * identifier must fail.
     */
    private static final byte[] USER_ID = "1234567812345678".getBytes();
    private static final byte[] MSG = "a52u312".getBytes();

    /**
     * 私钥 d 很小的密钥对：十六进制私钥有前导零。
     */
    private static KeyPair smallKeyPair() {
        // Builds the key objects straight from the named curve so the private scalar can be
        // chosen. The public point is G multiplied by d, and d = 0x1234 fills only two of the 32
        // bytes.
        ECParameterSpec spec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
        BigInteger d = BigInteger.valueOf(0x1234);
        return new KeyPair(
                new BCECPublicKey("EC", new ECPublicKeySpec(spec.getG().multiply(d), spec), BouncyCastleProvider.CONFIGURATION),
                new BCECPrivateKey("EC", new ECPrivateKeySpec(d, spec), BouncyCastleProvider.CONFIGURATION));
    }

    @Test
    public void keyPairValuesHaveFixedLength() {
        // A fresh pair must give 128 hex characters for the public value and 64 for the private
        // one, that is 64 and 32 bytes.
        SM2KeyPair fresh = SM2.getKeyPair(null);
        assertEquals(128, fresh.getPublicKeyValue().length());
        assertEquals(64, fresh.getPrivateKeyValue().length());

        KeyPair given = smallKeyPair();
        SM2KeyPair kept = SM2.getKeyPair(given);
        // Given an existing pair, getKeyPair must wrap that very object rather than generate a new
        // one.
        assertSame(given, kept.getKeyPair());
        // The scalar 0x1234 must come back left-padded with 60 zeros to 64 characters, and the
        // padded string must still produce a verifiable signature.
        assertEquals("0000000000000000000000000000000000000000000000000000000000001234", kept.getPrivateKeyValue());
        byte[] sign = SM2.sign(MSG, USER_ID, kept.getPrivateKeyValue());
        assertTrue(SM2.verify(MSG, USER_ID, sign, kept.getPublicKeyValue()));
    }

    @Test
    public void encryptAndDecryptInBothOrders() {
        SM2KeyPair keyPair = SM2.getKeyPair(null);
        PublicKey publicKey = keyPair.getKeyPair().getPublic();
        PrivateKey privateKey = keyPair.getKeyPair().getPrivate();
        String otherPrivate = SM2.getKeyPair(null).getPrivateKeyValue();
        // Each mode is tried in every object and hex combination. Decrypting with the other mode,
        // or with an unrelated private key, must return null rather than throw.
        for (String mode : new String[]{"c1c3c2", "c1c2c3"}) {
            String otherMode = mode.equals("c1c3c2") ? "c1c2c3" : "c1c3c2";
            byte[] byObject = SM2.encrypt(MSG, publicKey, mode);
            byte[] byHex = SM2.encrypt(MSG, keyPair.getPublicKeyValue(), mode);
            assertArrayEquals(MSG, SM2.decrypt(byObject, keyPair.getPrivateKeyValue(), mode));
            assertArrayEquals(MSG, SM2.decrypt(byHex, privateKey, mode));
            assertNull(SM2.decrypt(byHex, privateKey, otherMode));
            assertNull(SM2.decrypt(byHex, otherPrivate, mode));
        }
        // Dropping two characters leaves a 126-character public key, which must be refused with
        // this exact message.
        assertEquals("public key length error...",
                assertThrows(RuntimeException.class, () -> SM2.encrypt(MSG, keyPair.getPublicKeyValue().substring(2), "c1c3c2")).getMessage());
    }

    @Test
    public void signAndVerifyDer() {
        SM2KeyPair keyPair = SM2.getKeyPair(null);
        byte[] byObject = SM2.sign(MSG, USER_ID, keyPair.getKeyPair().getPrivate());
        byte[] byHex = SM2.sign(MSG, USER_ID, keyPair.getPrivateKeyValue());
        assertTrue(SM2.verify(MSG, USER_ID, byObject, keyPair.getPublicKeyValue()));
        assertTrue(SM2.verify(MSG, USER_ID, byHex, keyPair.getKeyPair().getPublic()));
        // A one-character change to the message, or a different user identifier, must make
        // verification fail.
        assertFalse(SM2.verify("a52u313".getBytes(), USER_ID, byHex, keyPair.getPublicKeyValue()));
        assertFalse(SM2.verify(MSG, "other".getBytes(), byHex, keyPair.getPublicKeyValue()));
    }

    @Test
    public void signToRSVerifies() {
        SM2KeyPair keyPair = SM2.getKeyPair(null);
        byte[] rs = SM2.signToRS(MSG, USER_ID, keyPair.getPrivateKeyValue());
        assertEquals(64, rs.length);
        assertTrue(SM2.verifyByRS(MSG, USER_ID, rs, keyPair.getPublicKeyValue()));
    }

    @Test
    public void signWithOutASN1GivesRSForEverySignature() throws Exception {
        SM2KeyPair keyPair = SM2.getKeyPair(null);
        for (int i = 0; i < 100; i++) {
            byte[] msg = ("message " + i).getBytes();
            // Even i signs with the private key object and odd i with its hex form. Each of the
            // 100 signatures must be exactly 64 bytes and verify.
            byte[] rs = i % 2 == 0
                    ? SM2.signWithOutASN1(msg, USER_ID, keyPair.getKeyPair().getPrivate())
                    : SM2.signWithOutASN1(msg, USER_ID, keyPair.getPrivateKeyValue());
            assertEquals(64, rs.length);
            assertTrue(SM2.verifyByRS(msg, USER_ID, rs, keyPair.getPublicKeyValue()));
        }
    }

    @Test
    public void asn1ConvertsBothWays() {
        // r is 0xFF after 31 zero bytes, and s has its top bit set: the two cases where a minimal
        // DER INTEGER differs from 32 bytes. r shrinks to 0x00 0xFF, since 0xFF alone would read
        // as negative, and s grows to 33 bytes with a leading 0x00.
        String rs = "00000000000000000000000000000000000000000000000000000000000000FF"
                + "8000000000000000000000000000000000000000000000000000000000000001";
        byte[] der = SM2SignASN1Utils.sm2SignToAsn1(rs);
        assertEquals(ByteUtils.byteToHexString(der), SM2SignASN1Utils.sm2SignToAsn1String(rs));
        // Parsing must restore both values to 64 zero-padded hex characters equal to the uppercase
        // rs, whether it is given bytes or a lowercase hex string.
        assertEquals(rs, SM2SignASN1Utils.parseSm2SignAsn1Object(der));
        assertEquals(rs, SM2SignASN1Utils.parseSm2SignAsn1Object(ByteUtils.byteToHexString(der).toLowerCase()));
        // A 126-character input and two DER structures placed back to back must each be refused
        // with its own fixed message.
        assertEquals("SignData Length Invalid.",
                assertThrows(RuntimeException.class, () -> SM2SignASN1Utils.sm2SignToAsn1(rs.substring(2))).getMessage());
        assertEquals("ASN.1 DATA Invalid.",
                assertThrows(RuntimeException.class, () -> SM2SignASN1Utils.parseSm2SignAsn1Object(ByteUtils.mergeBytes(der, der))).getMessage());
    }

    @Test
    public void certificateGivesBackThePublicKey() throws Exception {
        SM2KeyPair keyPair = SM2.getKeyPair(null);
        PublicKey publicKey = keyPair.getKeyPair().getPublic();
        // 365L keeps the product in long, because 365 * 24 * 3600 * 1000 = 31,536,000,000
        // milliseconds overflows int.
        Date nextYear = new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
        SM2Cer chosen = new SM2Cer("CN", "Org", "beijing", "beijing", "dev", nextYear, "42");
        byte[] byObject = SM2.generateSM2Cer(publicKey, keyPair.getKeyPair().getPrivate(), chosen);
        // The hex-key path takes the SM2Cer defaults instead of chosen fields.
        byte[] byHex = SM2.generateSM2Cer(keyPair.getPublicKeyValue(), keyPair.getPrivateKeyValue(), new SM2Cer());
        for (byte[] cer : new byte[][]{byObject, byHex}) {
            BCECPublicKey read = (BCECPublicKey) SM2.readSM2Cer(cer);
            // Both certificates must give back a public key with the same point Q.
            assertEquals(((BCECPublicKey) publicKey).getQ(), read.getQ());
        }
        X509CertificateHolder holder = new X509CertificateHolder(byObject);
        // The subject must list the chosen fields, and an issuer equal to the subject makes the
        // certificate self-issued.
        assertEquals("C=CN,O=Org,ST=beijing,L=beijing,T=dev", holder.getSubject().toString());
        assertEquals(holder.getSubject(), holder.getIssuer());
        // A certificate for publicKey but signed by an unrelated private key must be refused by
        // readSM2Cer.
        byte[] forged = SM2.generateSM2Cer(publicKey, SM2.getKeyPair(null).getKeyPair().getPrivate(), chosen);
        assertThrows(RuntimeException.class, () -> SM2.readSM2Cer(forged));
        // A certificate built from SM2Cer(new Date(0)) must be refused with a message containing
        // the given text.
        byte[] expired = SM2.generateSM2Cer(publicKey, keyPair.getKeyPair().getPrivate(), new SM2Cer(new Date(0)));
        assertTrue(assertThrows(RuntimeException.class, () -> SM2.readSM2Cer(expired)).getMessage()
                .contains("the certificate is invalid..."));
    }
}
