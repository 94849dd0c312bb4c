package net.mellelor.decryptionoracle.decryption;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.function.UnaryOperator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.mellelor.decryptionoracle.decryption.keys.EncryptedHashedKey;
import net.mellelor.decryptionoracle.decryption.keys.KeyVerification;
import net.mellelor.decryptionoracle.decryption.keys.ReleaseKey;
import net.mellelor.decryptionoracle.decryption.keys.Util;
import net.mellelor.decryptionoracle.decryption.xml.XMLUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Demo implementation of a key decryption service.
 * This implementation allows to generate, encrypt and decrypt, as well as to verify keys.
 * This implementation uses an RSA scheme to secure the shared keys.
 * */
public class DecryptionOracleRSA implements DecryptionOracle
{
	private static final Logger logger = LoggerFactory.getLogger(DecryptionOracleRSA.class);

	private PublicKey publicKey;
	private PrivateKey privateKey;
	private UnaryOperator<byte[]> hashingMethod;

	/**
	 * Create an instance of the decryption oracle that stores RSA private and public keys for the encryption
	 * and decryption of keys.
	 *
	 * @param publicKey  the public key of the decryption service.
	 * @param privateKey the private key of the decryption service.
	 * @param hashingMethod an operator to be used for hashing the final key.
	 */
	public DecryptionOracleRSA(
			final PublicKey publicKey,
			final PrivateKey privateKey,
			final UnaryOperator<byte[]> hashingMethod
	) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
		this.hashingMethod = hashingMethod;

		logger.info("Created " + DecryptionOracleRSA.class.getSimpleName());
	}

	/**
	 * Create an instance of the decryption oracle that stores RSA private and public keys for the encryption
	 * and decryption of keys with keccak256 as the hashing method.
	 *
	 * @param publicKey  the public key of the decryption service.
	 * @param privateKey the private key of the decryption service.
	 */
	public DecryptionOracleRSA(
			final PublicKey publicKey,
			final PrivateKey privateKey
	) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
		this.hashingMethod = Util::getKeccak256HashedHexString;

		logger.info("Created " + DecryptionOracleRSA.class.getSimpleName());
	}

	@Override
	public byte[] decrypt(
			final byte[] encryptedKey
	) {
		return decrypt(privateKey, encryptedKey);
	}

	@Override
	public KeyVerification verify(
			final byte[] encryptedKey
	) {
		final byte[] releaseKeyBytes = decrypt(encryptedKey);
		final byte[] hashedKey = hashingMethod.apply(releaseKeyBytes);

		final String releaseKeyXML = new String(releaseKeyBytes, StandardCharsets.UTF_8);
		final ReleaseKey releaseKey = XMLUtils.unmarshalXml(releaseKeyXML, ReleaseKey.class);

		return new KeyVerification(releaseKey.getContract(), releaseKey.getTransaction(), hashedKey);
	}

	@Override
	public byte[] generateKey(
			final String contract,
			final byte[] transaction
	) {
		final ReleaseKey releaseKey = new ReleaseKey(Util.generateRandomSecret(), contract, transaction);
		final String releaseKeyXML = XMLUtils.marshalClassToXMLString(releaseKey);
		return releaseKeyXML.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public EncryptedHashedKey generateEncryptedHashedKey(
			final String contract,
			final byte[] transaction
	) {
		final byte[] releaseKey = generateKey(contract,transaction);
		final byte[] hashedKey = hashingMethod.apply(releaseKey);
		final byte[] encryptedKey = encrypt(publicKey, releaseKey);
		return new EncryptedHashedKey(encryptedKey, hashedKey);
	}

	/**
	 * Encrypt text using RSA
	 *
	 * @param key the RSA public key
	 * @param text the text
	 * @return an encrypted key
	 */
	public static byte[] encrypt(PublicKey key, byte[] text) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(text);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decrypt a secret using an RSA private key
	 *
	 * @param key the RSA private key
	 * @param ciphertext the encrypted secret
	 * @return a decrypted secret
	 */
	public static byte[] decrypt(PrivateKey key, byte[] ciphertext) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			return cipher.doFinal(ciphertext);
		} catch (NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
			/*
			 * In most cases the decryption fails if the wrong key is used
			 * according to the JavaDoc of Cipher:
			 *
			 *  The cipher is initialized for decryption;
			 *
			 *  A BadPaddingException will be thrown in some cases where an
			 *  incorrect key is used. In other cases, incorrect keys will not
			 *  be detected.
			 *
			 */
			throw new RuntimeException("Decryption failed. This may happen if encryption used a public key that does not belong to the used secret key.", e);
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			throw new RuntimeException(e);
		}
	}
}
