package net.mellelor.decryptionoracle.decryption;

import java.util.Arrays;
import java.util.Optional;

import net.mellelor.decryptionoracle.decryption.keys.EncryptedHashedKey;
import net.mellelor.decryptionoracle.decryption.keys.KeyVerification;

/**
 * A key decryption service: generates release keys for a contract and a transaction,
 * encrypts them, and decrypts and verifies them again.
 */
public interface DecryptionOracle
{
	/**
	 * Decrypt an encrypted release key.
	 *
	 * @param encryptedKey the encrypted release key.
	 * @return the release key.
	 */
	byte[] decrypt(byte[] encryptedKey);

	/**
	 * Decrypt an encrypted release key and tell for which contract and transaction it was generated.
	 *
	 * @param encryptedKey the encrypted release key.
	 * @return contract, transaction and hash of the release key.
	 */
	KeyVerification verify(byte[] encryptedKey);

	/**
	 * Generate a release key for a contract and a transaction.
	 *
	 * @param contract the contract the key is released to.
	 * @param transaction the transaction the key belongs to.
	 * @return the release key.
	 */
	byte[] generateKey(String contract, byte[] transaction);

	/**
	 * Generate a release key and return it encrypted, together with its hash.
	 *
	 * @param contract the contract the key is released to.
	 * @param transaction the transaction the key belongs to.
	 * @return the encrypted key and its hash.
	 */
	EncryptedHashedKey generateEncryptedHashedKey(String contract, byte[] transaction);

	/**
	 * Decrypt an encrypted release key only if it was generated for the given contract and transaction.
	 * Contracts are compared by their address (the part after the last ':', so that a CAIP-10 name
	 * matches its plain address), ignoring case.
	 *
	 * @param encryptedKey the encrypted release key.
	 * @param contract the contract requesting the decryption.
	 * @param transaction the transaction requesting the decryption.
	 * @return the release key, or empty if it belongs to another contract or transaction.
	 */
	default Optional<byte[]> decryptIfVerified(
			final byte[] encryptedKey,
			final String contract,
			final byte[] transaction
	) {
		final KeyVerification keyVerification = verify(encryptedKey);
		final String keyContract = keyVerification.getContract();
		if (keyContract == null || contract == null
				|| !address(keyContract).equalsIgnoreCase(address(contract))
				|| !Arrays.equals(keyVerification.getTransaction(), transaction)) {
			return Optional.empty();
		}
		return Optional.of(decrypt(encryptedKey));
	}

	private static String address(final String contract) {
		return contract.substring(contract.lastIndexOf(':') + 1);
	}
}
