/*
 * Converts SM2 signatures between a raw hex form and ASN.1 DER. The raw form is 128 hex
 * characters, with r in the first 64 and s in the last 64. The DER form is a SEQUENCE of two
 * INTEGERs. Encoding builds an instance holding r and s and relies on Bouncy Castle's getEncoded,
 * which calls toASN1Primitive. Decoding reads the DER bytes back and rebuilds the fixed-width hex
 * form.
 */
package net.lordalix.gm.utils;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.DERSequence;

/**
 * SM2签名结果的ASN.1编码工具类。
 */
public class SM2SignASN1Utils extends ASN1Object {
    private ASN1Integer r;
    private ASN1Integer s;

    public ASN1Integer getR() {
        return r;
    }

    public void setR(ASN1Integer r) {
        this.r = r;
    }

    public ASN1Integer getS() {
        return s;
    }

    public void setS(ASN1Integer s) {
        this.s = s;
    }

    public SM2SignASN1Utils(ASN1Integer r, ASN1Integer s) {
        this.r = r;
        this.s = s;
    }

    /**
     * Defines the DER structure used by getEncoded: a SEQUENCE containing r then s, in that order.
     */
    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(r);
        vector.add(s);
        return new DERSequence(vector);
    }

    /**
     * 将SM2的签名数据编码为ASN.1字节数组。
     *
     * @param signData 签名数据
     * @return 转换后的ASN.1数据
     */
    public static byte[] sm2SignToAsn1(String signData) {
        // Exactly 128 hex characters are required: 32 bytes each for r and s, as two hex digits
        // per byte.
        if (signData.length() != 128) {
            throw new RuntimeException("SignData Length Invalid.");
        }
        // Each half is parsed as an unsigned hex magnitude, so leading zeros in the input are
        // dropped. DER INTEGER encoding then adds a 00 byte when the top bit of r or s is set.
        BigInteger r = new BigInteger(signData.substring(0, 64), 16);
        BigInteger s = new BigInteger(signData.substring(64), 16);

        // Encoding failures are rethrown as a RuntimeException without the original cause
        // attached.
        try {
            return new SM2SignASN1Utils(new ASN1Integer(r), new ASN1Integer(s)).getEncoded();
        } catch (Exception e) {
            throw new RuntimeException("ASN.1 Encoding failed.");
        }
    }

    /**
     * 将SM2的签名数据编码为ASN.1字符串（十六进制）。
     *
     * @param signData 签名数据
     * @return 转换后的ASN.1数据
     */
    public static String sm2SignToAsn1String(String signData) {
        return ByteUtils.byteToHexString(sm2SignToAsn1(signData));
    }

    /**
     * 解析SM2的ASN.1格式的签名。
     *
     * @param asn1String 输入的ASN.1格式的数据（十六进制字符串）
     * @return 转换后的r和s拼接的十六进制字符串
     */
    public static String parseSm2SignAsn1Object(String asn1String) {
        // Accepts 16 to 144 hex characters, which bounds the input to between 8 and 72 bytes of
        // DER.
        if (asn1String.length() < 16 || asn1String.length() > 144) {
            throw new RuntimeException("ASN.1 DATA Invalid.");
        }
        StringBuilder sb = new StringBuilder();
        byte[] data = HexUtils.hexStringToBytes(asn1String);
        ASN1InputStream ais = new ASN1InputStream(data);
        ASN1Primitive primitive = null;

        try {
            // Walks every top-level object in the input. Only SEQUENCEs contribute output, and
            // every element of each one is appended in order.
            while ((primitive = ais.readObject()) != null) {
                if (primitive instanceof ASN1Sequence) {
                    ASN1Sequence sequence = (ASN1Sequence) primitive;
                    ASN1SequenceParser parser = sequence.parser();
                    ASN1Encodable encodable = null;
                    while ((encodable = parser.readObject()) != null) {
                        primitive = encodable.toASN1Primitive();
                        // The element's string form is parsed as a decimal BigInteger and
                        // rewritten as zero-padded hex of at least 64 digits. For an r and s each
                        // under 2^256, a SEQUENCE of two INTEGERs yields the 128-character raw
                        // form.
                        sb.append(String.format("%064x", new BigInteger(String.valueOf(primitive))));
                    }
                }
            }
            // Any "#" characters are stripped and the hex is uppercased to match the style of
            // byteToHexString.
            return sb.toString().replace("#", "").toUpperCase();
        } catch (Exception e) {
            throw new RuntimeException("parse ASN.1 context failed.");
        }
    }

    /**
     * 解析SM2的ASN.1格式的签名。
     *
     * @param asn1Bytes 输入的ASN.1格式的数据
     * @return 转换后的r和s拼接的十六进制字符串
     */
    public static String parseSm2SignAsn1Object(byte[] asn1Bytes) {
        // Turns the bytes into uppercase hex and reuses the string overload, so the same 16 to 144
        // character length bounds apply.
        return parseSm2SignAsn1Object(ByteUtils.byteToHexString(asn1Bytes));
    }
}
