package net.mellelor.decryptionoracle.decryption.keys;

/**
 * An encrypted release key together with the hash of the (unencrypted) release key.
 */
public class EncryptedHashedKey
{
	private final byte[] encryptedKey;
	private final byte[] hashedKey;

	public EncryptedHashedKey(final byte[] encryptedKey, final byte[] hashedKey) {
		this.encryptedKey = encryptedKey;
		this.hashedKey = hashedKey;
	}

	public byte[] getEncryptedKey() {
		return encryptedKey;
	}

	public byte[] getHashedKey() {
		return hashedKey;
	}
}
