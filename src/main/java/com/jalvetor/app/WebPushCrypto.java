/*
 * Handles the receiving side of Web Push aes128gcm message encryption on the P-256 curve.
 * generateKeyPair makes the phone's key pair, and encodePublicKey turns its public key into the
 * 65-byte form that goes into links. decrypt reads the salt and the sender's key from the body,
 * does ECDH with the phone's private key, and derives the input key, content key and nonce with
 * hkdf. It then opens the AES-GCM record and strips the padding. concat, ascii and copyCoordinate
 * are byte helpers for these steps.
 */
package com.jalvetor.app;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

abstract class WebPushCrypto {
    static KeyPair generateKeyPair()
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // secp256r1 has 32-byte coordinates, which the 65-byte encoding and the checks in decrypt
        // expect.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    // HKDF with HMAC-SHA256: extract, then a single expand block cut to length.
    private static byte[] hkdf(byte[] salt, byte[] input, byte[] info, int length)
            throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        // Extract step: an HMAC keyed with the salt over the input gives a 32-byte pseudorandom
        // key.
        byte[] pseudoRandomKey = mac.doFinal(input);
        mac.init(new SecretKeySpec(pseudoRandomKey, "HmacSHA256"));
        // One block of info followed by 0x01 gives 32 bytes, so length may be at most 32; the
        // callers ask for 32, 16 and 12.
        return Arrays.copyOf(mac.doFinal(concat(info, new byte[] { 1 })), length);
    }

    private static byte[] concat(byte[]... chunks) {
        // First pass adds up the total length, second pass copies the chunks in order; with no
        // chunks the result is empty.
        int size = 0;
        for (byte[] chunk : chunks) {
            size += chunk.length;
        }
        byte[] result = new byte[size];
        int position = 0;
        for (byte[] chunk : chunks) {
            System.arraycopy(chunk, 0, result, position, chunk.length);
            position += chunk.length;
        }
        return result;
    }

    // Writes the value as a 32-byte big-endian number at the offset.
    private static void copyCoordinate(BigInteger value, byte[] output, int offset) {
        // toByteArray may have a leading 0x00 sign byte (33 bytes) or be shorter than 32. Taking
        // at most the last 32 bytes and right-aligning them drops the sign byte and leaves zeros
        // in front, so a 31-byte value starts at offset + 1.
        byte[] bytes = value.toByteArray();
        int length = Math.min(bytes.length, 32);
        System.arraycopy(
            bytes,
            bytes.length - length,
            output,
            offset + 32 - length,
            length
        );
    }


    // Uncompressed point: 0x04, then X and Y.
    static byte[] encodePublicKey(ECPublicKey key) {
        // 1 prefix byte + 32 for X + 32 for Y. The new array is zero-filled, which copyCoordinate
        // relies on for short values.
        byte[] encoded = new byte[65];
        encoded[0] = 4;
        copyCoordinate(key.getW().getAffineX(), encoded, 1);
        copyCoordinate(key.getW().getAffineY(), encoded, 33);
        return encoded;
    }

    // Decrypts an aes128gcm Web Push body with the ringer's keys and auth secret.
    static byte[] decrypt(byte[] body, KeyPair ringerKeys, byte[] authSecret)
            throws GeneralSecurityException {
        // 86 = 16 salt + 4 record size + 1 key length + 65 key; 17 = 16-byte GCM tag + at least
        // the delimiter byte.
        if (body.length < 86 + 17) {
            throw new GeneralSecurityException("Too short.");
        }
        // Bytes 16 to 19 hold the record size, which is not read.
        byte[] salt = Arrays.copyOfRange(body, 0, 16);
        // & 0xff reads the length byte unsigned, 0 to 255.
        int keyLength = body[20] & 0xff;
        // Only a 65-byte uncompressed key is accepted; with 65, the second check needs the same
        // 103 bytes as the first.
        if (keyLength != 65 || body.length < 21 + keyLength + 17) {
            throw new GeneralSecurityException("Not sealed for a phone.");
        }
        byte[] senderPublicEncoded = Arrays.copyOfRange(body, 21, 21 + keyLength);
        // Everything after the key is one record of ciphertext plus tag.
        byte[] encrypted = Arrays.copyOfRange(body, 21 + keyLength, body.length);
        ECPublicKey ringerPublic = (ECPublicKey) ringerKeys.getPublic();
        byte[] ringerPublicEncoded = encodePublicKey(ringerPublic);

        // Skips the prefix byte. The sign argument 1 reads each 32-byte coordinate as a positive
        // number.
        ECPoint senderPoint = new ECPoint(
            new BigInteger(1, Arrays.copyOfRange(senderPublicEncoded, 1, 33)),
            new BigInteger(1, Arrays.copyOfRange(senderPublicEncoded, 33, 65))
        );
        // The curve parameters come from the phone's own key, so the sender's point is read on the
        // same curve.
        PublicKey senderPublic = KeyFactory.getInstance("EC").generatePublic(
            new ECPublicKeySpec(senderPoint, ringerPublic.getParams())
        );
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(ringerKeys.getPrivate());
        agreement.doPhase(senderPublic, true);
        byte[] secret = agreement.generateSecret();
        // Input key: auth secret as salt, ECDH secret as input, and info made of the label, then
        // the phone's public key, then the sender's.
        byte[] ikm = hkdf(
            authSecret,
            secret,
            concat(
                ascii("WebPush: info\0"),
                ringerPublicEncoded,
                senderPublicEncoded
            ),
            32
        );
        // Key and nonce use the same salt and input key, but different labels give 16 and 12
        // different bytes.
        byte[] key = hkdf(salt, ikm, ascii("Content-Encoding: aes128gcm\0"), 16);
        byte[] nonce = hkdf(salt, ikm, ascii("Content-Encoding: nonce\0"), 12);

        // A 128-bit tag. doFinal checks it and throws a GeneralSecurityException subclass when the
        // key, nonce or data do not match.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
            Cipher.DECRYPT_MODE,
            new SecretKeySpec(key, "AES"),
            new GCMParameterSpec(128, nonce)
        );
        byte[] plaintext = cipher.doFinal(encrypted);
        // Skip the zero padding back to the 0x02 delimiter.
        int end = plaintext.length - 1;
        // For example, "hi" 0x02 0x00 0x00 moves end from 4 to 2; byte 2 is 0x02, so "hi" is
        // returned.
        while (end >= 0 && plaintext[end] == 0) {
            end--;
        }
        // A record of only zeros, or one whose last non-zero byte is anything but 0x02, is
        // rejected.
        if (end < 0 || plaintext[end] != 2) {
            throw new GeneralSecurityException("No end.");
        }
        return Arrays.copyOf(plaintext, end);
    }

}
