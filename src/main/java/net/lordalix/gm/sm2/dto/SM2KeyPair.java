/*
 * Wraps a JCA KeyPair backed by Bouncy Castle EC keys and exposes its public point and private
 * scalar as hex strings. The two string getters always recompute from keyPair, so keyPair must be
 * set first. Values stored through the string setters are overwritten on the next getter call.
 */
package net.lordalix.gm.sm2.dto;

import java.security.KeyPair;

import net.lordalix.gm.utils.ByteUtils;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

/**
 * 密钥对实体类。
 */
public class SM2KeyPair {
    private KeyPair keyPair;
    private String publicKeyValue;
    private String privateKeyValue;

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public String getPublicKeyValue() {
        // The point is taken in uncompressed form, 04 || X || Y. For a 256-bit curve that is 65
        // bytes, or 130 uppercase hex characters.
        this.publicKeyValue = ByteUtils.byteToHexString(((BCECPublicKey) keyPair.getPublic()).getQ().getEncoded(false));
        if (publicKeyValue.length() > 128) {
            // Keeping the last 128 characters drops the leading 04 byte, leaving X and Y as 64 hex
            // characters each.
            publicKeyValue = publicKeyValue.substring(publicKeyValue.length() - 128);
        }
        return publicKeyValue;
    }

    public void setPublicKeyValue(String publicKeyValue) {
        this.publicKeyValue = publicKeyValue;
    }

    public String getPrivateKeyValue() {
        // The scalar d is formatted as lowercase hex and zero-padded to 64 digits, so a small d
        // such as 0x1F still yields a 32-byte-wide string.
        this.privateKeyValue = String.format("%064x", ((BCECPrivateKey) keyPair.getPrivate()).getD());
        return privateKeyValue;
    }

    public void setPrivateKeyValue(String privateKeyValue) {
        this.privateKeyValue = privateKeyValue;
    }

}
