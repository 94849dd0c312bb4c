/*
 * Exposes key generation over HTTP: a POST to /rsa/generate-encrypted-hashed-key binds the JSON
 * body to GenerationRequest and passes contract and transaction unchanged to the injected
 * DecryptionOracle, whose EncryptedHashedKey is written back as JSON with both byte arrays in
 * base64.
 */
package net.mellelor.decryptionoracle.keys.controller;

import net.mellelor.decryptionoracle.decryption.DecryptionOracle;
import net.mellelor.decryptionoracle.decryption.keys.EncryptedHashedKey;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * ReST endpoint of the key service.
 */
@RestController
@RequestMapping("/rsa")
public class DecryptionOracleController {

	/** Request body: the contract the key is released to and the transaction (base64 in JSON). */
	public record GenerationRequest(String contract, byte[] transaction) {}

	private final DecryptionOracle decryptionOracle;

	public DecryptionOracleController(final DecryptionOracle decryptionOracle) {
		this.decryptionOracle = decryptionOracle;
	}

	@PostMapping("/generate-encrypted-hashed-key")
	public EncryptedHashedKey generateEncryptedHashedKey(@RequestBody final GenerationRequest request) {
		// No checks here; a field missing from the JSON reaches the oracle as null.
		return decryptionOracle.generateEncryptedHashedKey(request.contract(), request.transaction());
	}
}
