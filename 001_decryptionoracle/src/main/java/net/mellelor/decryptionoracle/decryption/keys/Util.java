package net.mellelor.decryptionoracle.decryption.keys;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.web3j.crypto.Hash;
import org.web3j.utils.Numeric;

/**
 * Helpers for keys: hashing, random secrets and hex forms for logging.
 */
public final class Util
{
	private static final SecureRandom RANDOM = new SecureRandom();

	private Util() {
	}

	/**
	 * @param input the bytes to hash.
	 * @return the keccak-256 hash of the input as a hex string, in UTF-8 bytes.
	 */
	public static byte[] getKeccak256HashedHexString(final byte[] input) {
		return getHex(Hash.sha3(input)).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * @return a fresh random secret of 32 bytes.
	 */
	public static byte[] generateRandomSecret() {
		final byte[] secret = new byte[32];
		RANDOM.nextBytes(secret);
		return secret;
	}

	public static String getHex(final byte[] bytes) {
		return Numeric.toHexString(bytes);
	}

	/**
	 * @return a short hex form for the logs: the first 8 bytes and the length.
	 */
	public static String getHexTrimmed(final byte[] bytes) {
		if (bytes.length <= 8) {
			return getHex(bytes);
		}
		return Numeric.toHexString(bytes, 0, 8, true) + "...(" + bytes.length + " bytes)";
	}
}
