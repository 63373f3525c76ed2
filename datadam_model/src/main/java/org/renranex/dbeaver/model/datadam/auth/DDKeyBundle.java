/*
 * Holds an account id with an AES key derived from the user's phrase by PBKDF2, and encrypts and
 * decrypts bytes with AES-GCM. Encrypted output is the 12-byte random nonce followed by the
 * ciphertext and its 128-bit tag, and decrypt reads the nonce back from the front. A wrong key or
 * altered bytes make decrypt fail, and the account's key check depends on that.
 */
package org.renranex.dbeaver.model.datadam.auth;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.renranex.code.NotNull;
import org.renranex.dbeaver.DBException;

/**
 * The encryption keys of a DataDam account, derived from the phrase the user imported. What is
 * uploaded is encrypted with AES-GCM; each result starts with its random 12-byte nonce.
 */
public record DDKeyBundle(@NotNull UUID accountId, @NotNull SecretKey key) {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int NONCE_LENGTH = 12;

    @NotNull
    public static DDKeyBundle derive(@NotNull UUID accountId, @NotNull String phrase, @NotNull byte[] salt) throws DBException {
        try {
            // The phrase is trimmed, so surrounding spaces don't change the key. 65536 is the
            // PBKDF2 iteration count and 256 the key length in bits. The account id takes no part,
            // so one phrase with one salt gives the same key every time.
            PBEKeySpec spec = new PBEKeySpec(phrase.trim().toCharArray(), salt, 65536, 256);
            byte[] encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new DDKeyBundle(accountId, new SecretKeySpec(encoded, "AES"));
        } catch (GeneralSecurityException e) {
            throw new DBException("Cannot derive the DataDam keys", e);
        }
    }

    @NotNull
    public static byte[] newSalt() {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return salt;
    }

    @NotNull
    public byte[] encrypt(@NotNull byte[] data) throws DBException {
        byte[] nonce = new byte[NONCE_LENGTH];
        // A new nonce on each call, so encrypting the same data twice gives different bytes.
        RANDOM.nextBytes(nonce);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(data);
            // The output is 28 bytes longer than the input, 12 for the nonce and 16 for the tag:
            // 10 bytes in give 38 out.
            return ByteBuffer.allocate(NONCE_LENGTH + sealed.length).put(nonce).put(sealed).array();
        } catch (GeneralSecurityException e) {
            throw new DBException("Cannot encrypt DataDam content", e);
        }
    }

    @NotNull
    public byte[] decrypt(@NotNull byte[] data) throws DBException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, NONCE_LENGTH));
            return cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A failed tag check throws AEADBadTagException, a GeneralSecurityException; input
            // shorter than the nonce makes GCMParameterSpec throw IllegalArgumentException; both
            // end as this DBException.
            throw new DBException("Cannot decrypt DataDam content: the keys do not match", e);
        }
    }

    /**
     * The value encrypted into the account's key check: the account id itself.
     */
    @NotNull
    public byte[] checkValue() {
        return accountId.toString().getBytes(StandardCharsets.UTF_8);
    }
}
