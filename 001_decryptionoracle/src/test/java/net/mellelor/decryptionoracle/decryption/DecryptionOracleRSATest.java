/*
 * Exercises DecryptionOracleRSA directly with throwaway RSA key pairs: a generated key round-trips
 * through verify and decrypt, a ciphertext fails under a different key pair or under PKCS#1 v1.5
 * padding, and decryptIfVerified releases only when the caller's address and transaction match the
 * key's.
 */
package net.mellelor.decryptionoracle.decryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import net.mellelor.decryptionoracle.decryption.keys.EncryptedHashedKey;
import net.mellelor.decryptionoracle.decryption.keys.KeyVerification;
import net.mellelor.decryptionoracle.decryption.keys.Util;

import org.junit.jupiter.api.Test;

class DecryptionOracleRSATest {

	private static final String ADDRESS = "0xA50a51c09a5c451c52bB714527E1974b686D8e77";
	/**
	 * CAIP-10 form whose part after the last ':' is ADDRESS, which the address comparison in
	 * decryptIfVerified relies on.
	 */
	private static final String CAIP10 = "eip155:1:" + ADDRESS;
	private static final byte[] TRANSACTION = "3141".getBytes(StandardCharsets.UTF_8);

	/**
	 * Each call makes a fresh 2048-bit pair, so two oracles built by oracle() do not share keys.
	 */
	private static KeyPair keyPair() throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static DecryptionOracleRSA oracle() throws Exception {
		final KeyPair keyPair = keyPair();
		return new DecryptionOracleRSA(keyPair.getPublic(), keyPair.getPrivate());
	}

	@Test
	void verifyGivesBackContractTransactionAndHashOfTheGeneratedKey() throws Exception {
		final DecryptionOracleRSA oracle = oracle();
		final EncryptedHashedKey key = oracle.generateEncryptedHashedKey(CAIP10, TRANSACTION);

		final KeyVerification verification = oracle.verify(key.getEncryptedKey());

		// The contract comes back exactly as passed in, prefix and case unchanged.
		assertEquals(CAIP10, verification.getContract());
		assertArrayEquals(TRANSACTION, verification.getTransaction());
		assertArrayEquals(key.getHashedKey(), verification.getHashedKey());
		// The stored hash is the keccak-256 hex string of the decrypted release key, so whoever
		// holds the plain key can check it against the hash.
		assertArrayEquals(Util.getKeccak256HashedHexString(oracle.decrypt(key.getEncryptedKey())), key.getHashedKey());
	}

	@Test
	void decryptWithAnotherKeyPairFails() throws Exception {
		final EncryptedHashedKey key = oracle().generateEncryptedHashedKey(CAIP10, TRANSACTION);

		final DecryptionOracleRSA other = oracle();
		assertThrows(RuntimeException.class, () -> other.decrypt(key.getEncryptedKey()));
		// verify runs before any contract check, so the decryption failure surfaces as an
		// exception, not as an empty Optional.
		assertThrows(RuntimeException.class, () -> other.decryptIfVerified(key.getEncryptedKey(), CAIP10, TRANSACTION));
	}

	@Test
	void decryptRefusesAKeyEncryptedWithoutOaepPadding() throws Exception {
		final KeyPair keyPair = keyPair();
		final Cipher pkcs1 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		pkcs1.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
		// A PKCS#1 v1.5 ciphertext under the right public key; the static decrypt must still
		// reject it.
		final byte[] encryptedKey = pkcs1.doFinal(TRANSACTION);

		assertThrows(RuntimeException.class, () -> DecryptionOracleRSA.decrypt(keyPair.getPrivate(), encryptedKey));
	}

	@Test
	void decryptIfVerifiedReleasesOnlyForTheKeysContractAndTransaction() throws Exception {
		final DecryptionOracleRSA oracle = oracle();
		final byte[] encryptedKey = oracle.generateEncryptedHashedKey(CAIP10, TRANSACTION).getEncryptedKey();
		final byte[] releaseKey = oracle.decrypt(encryptedKey);

		assertArrayEquals(releaseKey, oracle.decryptIfVerified(encryptedKey, CAIP10, TRANSACTION).orElseThrow());
		// A plain lower-case address matches the CAIP-10 contract, because only the part after the
		// last ':' is compared, ignoring case.
		assertArrayEquals(releaseKey, oracle.decryptIfVerified(encryptedKey, ADDRESS.toLowerCase(), TRANSACTION).orElseThrow());
		assertTrue(oracle.decryptIfVerified(encryptedKey, "eip155:1:0x000", TRANSACTION).isEmpty());
		assertTrue(oracle.decryptIfVerified(encryptedKey, ADDRESS, "2718".getBytes(StandardCharsets.UTF_8)).isEmpty());
	}
}
