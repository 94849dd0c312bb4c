package net.mellelor.decryptionoracle.decryption.keys;

/**
 * Result of the verification of an encrypted release key: the contract and transaction
 * it was generated for, and the hash of the release key.
 */
public class KeyVerification
{
	private final String contract;
	private final byte[] transaction;
	private final byte[] hashedKey;

	public KeyVerification(final String contract, final byte[] transaction, final byte[] hashedKey) {
		this.contract = contract;
		this.transaction = transaction;
		this.hashedKey = hashedKey;
	}

	public String getContract() {
		return contract;
	}

	public byte[] getTransaction() {
		return transaction;
	}

	public byte[] getHashedKey() {
		return hashedKey;
	}
}
