/*
 * Static helpers for 32 random bytes, SHA-256 hashing, and checking SHA256withRSA signatures made
 * with 3072-bit RSA keys. verify accepts either an X.509-encoded public key or a fixed-layout
 * 404-byte raw key blob, checks sizes and header fields before any parsing, and reports any
 * mismatch or exception as false instead of throwing.
 */
package com.telvitro.client;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class RDevsCrypto {
    private RDevsCrypto() {}

    public static byte[] random() {
        byte[] out = new byte[32];
        new SecureRandom().nextBytes(out);
        return out;
    }

    public static byte[] digest(byte[] input) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(input);
    }

    public static boolean verify(byte[] publicKeyBlob, byte[] message, byte[] signature, boolean rawEmbeddedKey) {
        try {
            // The signature must be exactly 384 bytes, 3072 bits, and the message at most 16384
            // bytes; null arguments throw here and the catch turns that into false.
            if (signature.length != 384 || message.length > 16384) return false;
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PublicKey key;
            if (rawEmbeddedKey) {
                // Little-endian "RSA1" public key blob: 3072-bit modulus, exponent 65537,
                // modulus bytes stored in reverse order after the 20-byte header.
                if (publicKeyBlob.length != 404) return false;
                ByteBuffer buffer = ByteBuffer.wrap(publicKeyBlob).order(ByteOrder.LITTLE_ENDIAN);
                // The 20-byte header is read little-endian as two bytes, a short and four ints;
                // each must equal its fixed value, and the last one is the exponent.
                if (buffer.get() != 6 || buffer.get() != 2 || buffer.getShort() != 0
                        || buffer.getInt() != 0x00002400 || buffer.getInt() != 0x31415352
                        || buffer.getInt() != 0x00000c00 || buffer.getInt() != 65537) {
                    return false;
                }
                byte[] modulus = new byte[384];
                // Index 403 - i turns blob bytes 20 to 403 into a big-endian array: modulus[0]
                // comes from the blob's last byte and modulus[383] from byte 20.
                for (int i = 0; i < modulus.length; i++) modulus[i] = publicKeyBlob[403 - i];
                // A set top bit means exactly 3072 bits; a set low bit means the modulus is odd.
                if ((modulus[0] & 0x80) == 0 || (modulus[383] & 1) == 0) return false;
                key = factory.generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(65537)));
            } else {
                // Encoded keys are capped at 1024 bytes before parsing.
                if (publicKeyBlob.length > 1024) return false;
                key = factory.generatePublic(new X509EncodedKeySpec(publicKeyBlob));
            }
            // Both branches must give a 3072-bit modulus; a key the RSA factory cannot parse
            // throws and is caught.
            if (((RSAPublicKey) key).getModulus().bitLength() != 3072) return false;
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(message);
            return verifier.verify(signature);
        } catch (Exception ignored) {
            return false;
        }
    }
}
