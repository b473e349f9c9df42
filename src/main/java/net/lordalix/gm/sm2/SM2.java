/*
 * Static SM2 helpers on the sm2p256v1 curve, built on BouncyCastle: key-pair generation,
 * public-key encryption and private-key decryption, SM3-based signing and verification in DER or
 * raw 64-byte r||s form, and self-signed X.509 certificate creation and reading. Overloads taking
 * hex strings parse them into BouncyCastle key objects (128 hex chars of X||Y for a public key, 64
 * hex chars of d for a private key) and delegate to the overloads that take key objects.
 * Encryption passes the engine output through ByteUtils.subBytes from offset 1, and decryption
 * prepends a 04 byte before decrypting, so the two methods are paired. The static initializer
 * registers the BouncyCastle provider that key generation and certificate parsing look up by name.
 */
package net.lordalix.gm.sm2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import net.lordalix.gm.sm2.dto.SM2Cer;
import net.lordalix.gm.sm2.dto.SM2KeyPair;
import net.lordalix.gm.utils.ByteUtils;
import net.lordalix.gm.utils.HexUtils;
import net.lordalix.gm.utils.SM2SignASN1Utils;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.X509KeyUsage;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class SM2 {
    /**
     * Curve parameters for sm2p256v1; hex-string public keys build their point on this curve.
     */
    private static X9ECParameters x9ECParameters = GMNamedCurves.getByName("sm2p256v1");

    /**
     * Built from curve, generator G and order N only; it is used for key generation and for keys
     * parsed from hex, while encrypt and decrypt use the parameters carried by the key itself.
     */
    private static ECParameterSpec ecParameterSpec = new ECParameterSpec(x9ECParameters.getCurve(), x9ECParameters.getG(), x9ECParameters.getN());

    /**
     * Default ciphertext layout, chosen for every mode string other than exactly "c1c2c3".
     */
    private static final SM2Engine.Mode MODE = SM2Engine.Mode.C1C3C2;

    private static final SM2Engine.Mode MODE_OLD = SM2Engine.Mode.C1C2C3;

    static {
        // Removing and re-adding replaces any earlier BouncyCastle provider instance with a fresh
        // one; addProvider appends it at the end of the provider preference list in both branches.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        } else {
            Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
            Security.addProvider(new BouncyCastleProvider());
        }

    }

    /**
     * 获取一个密钥对
     *
     * @param keyPair
     * @return
     */
    public static SM2KeyPair getKeyPair(KeyPair keyPair) {
        SM2KeyPair sm2KeyPair = new SM2KeyPair();
        // A null argument means "make a new random pair"; a non-null pair is wrapped unchanged.
        if (keyPair == null) {
            keyPair = generateKeyPair();
        }
        sm2KeyPair.setKeyPair(keyPair);
        return sm2KeyPair;
    }

    public static KeyPair generateKeyPair() {
        try {
            // Looked up by provider name, so it depends on the registration done in the static
            // block.
            KeyPairGenerator kpGen = KeyPairGenerator.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
            kpGen.initialize(ecParameterSpec, new SecureRandom());
            return kpGen.generateKeyPair();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 加密
     *
     * @param data
     * @param publicKey
     * @return
     */
    public static byte[] encrypt(byte[] data, PublicKey publicKey, String mode) {
        // Throws ClassCastException for any PublicKey that is not a BouncyCastle EC key.
        BCECPublicKey key = (BCECPublicKey) publicKey;
        ECParameterSpec ecParameterSpec = key.getParameters();
        ECDomainParameters ecDomainParameters = new ECDomainParameters(ecParameterSpec.getCurve(), ecParameterSpec.getG(), ecParameterSpec.getN());
        ECPublicKeyParameters ecPublicKeyParameters = new ECPublicKeyParameters(key.getQ(), ecDomainParameters);
        SM2Engine sm2Engine;
        // Case-sensitive match: "C1C2C3", "c1c3c2" or any other string selects C1C3C2, and a null
        // mode throws NullPointerException.
        if (mode.equals("c1c2c3")) {
            sm2Engine = new SM2Engine(MODE_OLD);
        } else {
            sm2Engine = new SM2Engine(MODE);
        }
        // The fresh SecureRandom supplies the ephemeral scalar, so encrypting the same data twice
        // gives different ciphertexts.
        sm2Engine.init(true, new ParametersWithRandom(ecPublicKeyParameters, new SecureRandom()));

        try {

            // For a 7-byte message the engine emits 104 bytes: a 65-byte uncompressed C1 point
            // starting with 04, a 32-byte SM3 value C3 and 7 bytes of C2; subBytes is called from
            // offset 1, matching the 04 byte that decrypt adds back.
            return ByteUtils.subBytes(sm2Engine.processBlock(data, 0, data.length), 1);
        } catch (InvalidCipherTextException e) {
            // Only the message is rethrown, so the original exception and its stack trace are not
            // attached.
            throw new RuntimeException(e.getMessage());
        }
    }

    public static byte[] encrypt(byte[] data, String publicKey, String mode) {
        // 128 hex chars are the 32-byte X and 32-byte Y coordinates with no 04 prefix.
        if (publicKey.length() != 128) {
            throw new RuntimeException("public key length error...");
        }
        BCECPublicKey key = getPublicKeyObj(publicKey);
        return encrypt(data, key, mode);
    }


    private static BCECPublicKey getPublicKeyFromXY(BigInteger x, BigInteger y) {
        // The point is created on the class's fixed curve from the two coordinates.
        ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec(x9ECParameters.getCurve().createPoint(x, y), ecParameterSpec);
        return new BCECPublicKey("EC", ecPublicKeySpec, BouncyCastleProvider.CONFIGURATION);
    }

    /**
     * 解密
     *
     * @param data       密文
     * @param privateKey 私钥
     * @return
     */
    public static byte[] decrypt(byte[] data, PrivateKey privateKey, String mode) {
        BCECPrivateKey key = (BCECPrivateKey) privateKey;
        ECParameterSpec ecParameterSpec = key.getParameters();
        ECDomainParameters ecDomainParameters = new ECDomainParameters(ecParameterSpec.getCurve(), ecParameterSpec.getG(), ecParameterSpec.getN());
        ECPrivateKeyParameters ecPrivateKeyParameters = new ECPrivateKeyParameters(key.getD(), ecDomainParameters);
        SM2Engine sm2Engine;
        if (mode.equals("c1c2c3")) {
            sm2Engine = new SM2Engine(MODE_OLD);
        } else {
            sm2Engine = new SM2Engine(MODE);
        }
        // Decryption needs no random source, so the private key parameters are passed bare.
        sm2Engine.init(false, ecPrivateKeyParameters);
        try {
            // Prepending 04 restores the uncompressed-point marker of C1; the length data.length +
            // 1 covers the merged array. Any failure, including a C3 check mismatch or a wrong
            // mode, returns null instead of throwing.
            return sm2Engine.processBlock(ByteUtils.mergeBytes(HexUtils.hexStringToBytes("04"), data), 0, data.length + 1);

        } catch (Exception e) {
            return null;

        }
    }

    public static byte[] decrypt(byte[] data, String privateKey, String mode) {
        // Parsed with no length check, so any hex length is accepted here; a non-hex string throws
        // NumberFormatException.
        BigInteger d = new BigInteger(privateKey, 16);
        ECPrivateKeySpec ecPrivateKeySpec = new ECPrivateKeySpec(d, ecParameterSpec);
        BCECPrivateKey key = new BCECPrivateKey("EC", ecPrivateKeySpec, BouncyCastleProvider.CONFIGURATION);
        return decrypt(data, key, mode);

    }

    /**
     * 私钥签名
     *
     * @param msg        要签名原文
     * @param userId     用户id
     * @param privateKey 私钥
     * @return
     */
    public static byte[] sign(byte[] msg, byte[] userId, PrivateKey privateKey) {
        // StandardDSAEncoding makes the signature a DER SEQUENCE of r and s; SM3 hashes both the
        // user-identity value and the message.
        SM2Signer signer = new SM2Signer(StandardDSAEncoding.INSTANCE, new SM3Digest());

        CipherParameters param = null;
        try {
            // The one-argument ParametersWithRandom leaves BouncyCastle to supply its default
            // SecureRandom for the per-signature nonce.
            param = new ParametersWithRandom(ECUtil.generatePrivateKeyParameter(privateKey));
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
        // userId goes into the signer's identity hash, so a verifier must pass the same userId
        // bytes or verification fails.
        ParametersWithID parametersWithID = new ParametersWithID(param, userId);
        signer.init(true, parametersWithID);
        signer.update(msg, 0, msg.length);
        try {
            return signer.generateSignature();
        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * 签名，并获得 RS
     *
     * @param data
     * @param userId
     * @param privateKey
     * @return
     */
    public static byte[] signToRS(byte[] data, byte[] userId, String privateKey) {
        byte[] signResultBytes = sign(data, userId, privateKey);
        StandardDSAEncoding standardDSAEncoding = new StandardDSAEncoding();
        ECPrivateKeyParameters ecPrivateKeyParameters = null;
        try {
            // The key is parsed a second time only to obtain the curve order n needed to decode
            // the DER signature.
            ecPrivateKeyParameters = (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter(getPrivateKeyObj(privateKey));
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
        BigInteger[] decode = null;
        try {
            decode = standardDSAEncoding.decode(ecPrivateKeyParameters.getParameters().getN(), signResultBytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // BigInteger.toByteArray gives minimal two's-complement bytes: 33 bytes with a leading 0
        // when the top bit is set, or fewer than 32 when the value is small. Example: r = 0x8A…(32
        // bytes) yields 00 8A…, so the last 32 are copied; r below 2^248 yields 31 bytes and gets
        // one zero byte in front.
        byte[] bytesR = decode[0].toByteArray();
        byte[] resultR;
        if (bytesR[0] == 0 && bytesR.length == 33) {
            resultR = new byte[32];
            System.arraycopy(bytesR, 1, resultR, 0, 32);
        } else if (bytesR.length < 32) {
            // left-pad to a fixed 32 bytes
            resultR = new byte[32];
            System.arraycopy(bytesR, 0, resultR, 32 - bytesR.length, bytesR.length);
        } else {
            resultR = bytesR;
        }
        // Same normalisation as r, so s also ends up exactly 32 bytes.
        byte[] bytesS = decode[1].toByteArray();
        byte[] resultS;
        if (bytesS[0] == 0 && bytesS.length == 33) {
            resultS = new byte[32];
            System.arraycopy(bytesS, 1, resultS, 0, 32);
        } else if (bytesS.length < 32) {
            resultS = new byte[32];
            System.arraycopy(bytesS, 0, resultS, 32 - bytesS.length, bytesS.length);
        } else {
            resultS = bytesS;
        }
        // Result is always 64 bytes, r then s, the layout verifyByRS reads.
        return ByteUtils.mergeBytes(resultR, resultS);

    }


    /**
     * SM2 没有 ASN.1 编码格式的签名
     *
     * @param msg
     * @param userId
     * @param privateKey
     * @return
     * @throws InvalidKeyException
     * @throws CryptoException
     */
    public static byte[] signWithOutASN1(byte[] msg, byte[] userId, PrivateKey privateKey)
            throws InvalidKeyException, CryptoException {
        // The DER signature is handed to SM2SignASN1Utils, which returns a hex string that is then
        // turned back into bytes.
        return HexUtils.hexStringToBytes(SM2SignASN1Utils.parseSm2SignAsn1Object(sign(msg, userId, privateKey)));
    }

    /**
     * 私钥签名
     *
     * @param msg        要签名原文
     * @param userId     用户id
     * @param privateKey 私钥
     * @return
     */
    public static byte[] sign(byte[] msg, byte[] userId, String privateKey) {
        // The hex key must be exactly 64 chars, so leading zero digits of d must be kept.
        BCECPrivateKey key = getPrivateKeyObj(privateKey);
        return sign(msg, userId, key);
    }

    /**
     * 没有asn1结构的签名
     *
     * @param msg
     * @param userId
     * @param privateKey 私钥
     * @return
     * @throws CryptoException  签名异常
     */
    public static byte[] signWithOutASN1(byte[] msg, byte[] userId, String privateKey)
            throws InvalidKeyException, CryptoException {
        BCECPrivateKey key = getPrivateKeyObj(privateKey);
        return HexUtils.hexStringToBytes(SM2SignASN1Utils.parseSm2SignAsn1Object(sign(msg, userId, key)));
    }

    /**
     * 验证签名
     *
     * @param msg       原文
     * @param userId    用户id
     * @param sign      签名
     * @param publicKey 公钥
     * @return
     */
    public static boolean verify(byte[] msg, byte[] userId, byte[] sign, PublicKey publicKey) {
        // Expects a DER-encoded signature; a different message, userId or key makes
        // verifySignature return false.
        SM2Signer signer = new SM2Signer(StandardDSAEncoding.INSTANCE, new SM3Digest());
        ParametersWithID parametersWithID = null;
        try {
            parametersWithID = new ParametersWithID(ECUtil.generatePublicKeyParameter(publicKey), userId);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
        signer.init(false, parametersWithID);
        signer.update(msg, 0, msg.length);
        return signer.verifySignature(sign);
    }


    /**
     * 验签
     *
     * @param plainText
     * @param userId
     * @param sign
     * @param publicKey
     * @return
     */
    public static boolean verify(byte[] plainText, byte[] userId, byte[] sign, String publicKey) {
        BCECPublicKey key = getPublicKeyObj(publicKey);
        return verify(plainText, userId, sign, key);
    }


    /**
     * sign must hold at least 64 bytes: bytes 0–31 are r and 32–63 are s, any further bytes are
     * ignored, and a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public static boolean verifyByRS(byte[] data, byte[] userId, byte[] sign, String publicKey) {
        StandardDSAEncoding standardDSAEncoding = new StandardDSAEncoding();
        ECKeyParameters ecKeyParameters = null;
        try {
            ecKeyParameters = (ECKeyParameters) ECUtil.generatePublicKeyParameter(getPublicKeyObj(publicKey));
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }

        byte[] R = new byte[32];
        byte[] S = new byte[32];
        System.arraycopy(sign, 0, R, 0, 32);
        System.arraycopy(sign, 32, S, 0, 32);
        byte[] encode = null;
        try {
            // r and s are re-encoded as DER so the DER-based verify can check them.
            encode = standardDSAEncoding.encode(ecKeyParameters.getParameters().getN(),
                    byteConvertInteger(R),
                    byteConvertInteger(S));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The hex public key is parsed again inside this verify overload.
        return verify(data, userId, encode, publicKey);
    }


    /**
     * Reads the bytes as an unsigned big-endian number: a zero byte is prepended when the top bit
     * is set. Example: {0xFF} would be -1 as signed, but becomes {0x00, 0xFF} = 255. An empty
     * array throws at b[0].
     */
    public static BigInteger byteConvertInteger(byte[] b) {
        if (b[0] < 0) {
            byte[] temp = new byte[b.length + 1];
            temp[0] = 0;
            System.arraycopy(b, 0, temp, 1, b.length);
            return new BigInteger(temp);
        }
        return new BigInteger(b);
    }


    public static byte[] generateSM2Cer(PublicKey publicKey, PrivateKey privateKey, SM2Cer sm2Cer) {

        try {
            // Subject and issuer both use this builder's name, so the certificate is self-signed.
            X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
            builder.addRDN(BCStyle.C, sm2Cer.getCountry());
            builder.addRDN(BCStyle.O, sm2Cer.getOrganization());
            builder.addRDN(BCStyle.ST, sm2Cer.getProvince());
            builder.addRDN(BCStyle.L, sm2Cer.getArea());
            builder.addRDN(BCStyle.T, sm2Cer.getTitle());
            // Serial is the 32-bit hashCode of getSN(); validity runs from now to getExpires().
            // Both extensions are non-critical: key usage allows digitalSignature and
            // nonRepudiation, and basic constraints marks it as not a CA.
            X509v3CertificateBuilder cerBuilder =
                    new JcaX509v3CertificateBuilder(builder.build(), BigInteger.valueOf(sm2Cer.getSN().hashCode()), new Date(), sm2Cer.getExpires(), builder.build(), publicKey).addExtension(
                            // 密钥用法
                            Extension.keyUsage, false, new X509KeyUsage(X509KeyUsage.digitalSignature | X509KeyUsage.nonRepudiation)).addExtension(Extension.basicConstraints, false,
                            new BasicConstraints(false));

            // A provider instance is passed directly here, so this step does not depend on the
            // name lookup.
            ContentSigner signer = new JcaContentSignerBuilder("SM3WITHSM2").setProvider(new BouncyCastleProvider()).build(privateKey);

            X509Certificate cer = new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider()).getCertificate(cerBuilder.build(signer));
            return cer.getEncoded();
        } catch (Exception e) {
            // The trace is printed and the exception is still rethrown wrapped, so callers see the
            // failure.
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    public static byte[] generateSM2Cer(String publicKey, String privateKey, SM2Cer sm2Cer) {
        BCECPublicKey publicKeyObj = getPublicKeyObj(publicKey);
        BCECPrivateKey privateKeyObj = getPrivateKeyObj(privateKey);
        return generateSM2Cer(publicKeyObj, privateKeyObj, sm2Cer);
    }

    public static PublicKey readSM2Cer(byte[] cert) {
        try {
            // The "BC" lookup relies on the provider registered in the static block.
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            X509Certificate cer = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(cert));
            // 校验证书是否过期
            long current = System.currentTimeMillis();
            // Strict comparisons: the certificate is accepted only while now lies strictly between
            // notBefore and notAfter.
            if (cer.getNotBefore().getTime() < current && cer.getNotAfter().getTime() > current) {
                // 校验自签名证书的签名
                cer.verify(cer.getPublicKey());
                return cer.getPublicKey();
            }
            // This exception is caught by the catch below and wrapped again in another
            // RuntimeException.
            throw new RuntimeException("the certificate is invalid...");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    private static BCECPublicKey getPublicKeyObj(String publicKey) {
        if (publicKey.length() != 128) {
            throw new RuntimeException("public key length error....");
        }
        // The first 64 hex chars are X and the last 64 are Y, each read as a positive base-16
        // number.
        return getPublicKeyFromXY(new BigInteger(publicKey.substring(0, 64), 16),
                new BigInteger(publicKey.substring(64), 16));
    }

    private static BCECPrivateKey getPrivateKeyObj(String privateKey) {
        // Exactly 64 hex chars, the 32-byte scalar d.
        if (privateKey.length() != 64) {
            throw new RuntimeException("private key length error....");
        }
        BigInteger d = new BigInteger(privateKey, 16);
        ECPrivateKeySpec ecPrivateKeySpec = new ECPrivateKeySpec(d, ecParameterSpec);
        return new BCECPrivateKey("EC", ecPrivateKeySpec, BouncyCastleProvider.CONFIGURATION);
    }

    public static void main(String[] args) {
        // Demo round trip: a new key pair, whose string forms feed the hex overloads for C1C3C2
        // encryption and decryption, printing the ciphertext hex and the recovered text.
        SM2KeyPair keyPair = SM2.getKeyPair(null);
        String publicKeyValue = keyPair.getPublicKeyValue();
        String privateKeyValue = keyPair.getPrivateKeyValue();
        byte[] data = "a52u312".getBytes();
        byte[] c1c3c2s = SM2.encrypt(data, publicKeyValue, "c1c3c2");
        System.out.println(ByteUtils.byteToHexString(c1c3c2s));
        byte[] decrypt = SM2.decrypt(c1c3c2s, privateKeyValue, "c1c3c2");
        System.out.println(new String(decrypt));
    }
}
