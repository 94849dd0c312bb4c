package net.mellelor.decryptionoracle.decryption.keys;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The release key: a secret bound to a contract and a transaction. Its XML form is what gets encrypted.
 */
@XmlRootElement(name = "releaseKey")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReleaseKey
{
	private byte[] secret;
	private String contract;
	private byte[] transaction;

	/** For JAXB. */
	public ReleaseKey() {
	}

	public ReleaseKey(final byte[] secret, final String contract, final byte[] transaction) {
		this.secret = secret;
		this.contract = contract;
		this.transaction = transaction;
	}

	public String getContract() {
		return contract;
	}

	public byte[] getTransaction() {
		return transaction;
	}
}
