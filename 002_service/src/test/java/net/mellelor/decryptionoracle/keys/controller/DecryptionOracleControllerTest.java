/*
 * Posts a generation request through MockMvc against the full application context and checks, with
 * the context's own DecryptionOracle, that the returned encrypted key decrypts to the posted
 * contract and transaction and that the returned hash matches.
 */
package net.mellelor.decryptionoracle.keys.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.mellelor.decryptionoracle.decryption.DecryptionOracle;
import net.mellelor.decryptionoracle.decryption.keys.KeyVerification;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class DecryptionOracleControllerTest {

	@Autowired private MockMvc mockMvc;
	/**
	 * The same oracle bean the controller uses, so it holds the private key that opens the answer.
	 */
	@Autowired private DecryptionOracle decryptionOracle;

	@Test
	void generatedKeyDecryptsToAReleaseKeyForThePostedContractAndTransaction() throws Exception {
		final String contract = "eip155:1:0x627306090abaB3A6e1400e9345bC60c78a8BEf57";
		// The transaction is sent as base64, the JSON form of byte[] that the request record
		// binds.
		final String answer = mockMvc.perform(post("/rsa/generate-encrypted-hashed-key")
						.contentType(MediaType.APPLICATION_JSON)
						.content("{\"contract\":\"" + contract + "\",\"transaction\":\"MzE0MQ==\"}"))
				.andExpect(status().isOk())
				.andReturn().getResponse().getContentAsString();

		final JsonNode key = new ObjectMapper().readTree(answer);
		// binaryValue decodes the base64 strings of the JSON answer back into bytes.
		final KeyVerification verification = decryptionOracle.verify(key.get("encryptedKey").binaryValue());
		assertEquals(contract, verification.getContract());
		// The posted base64 must have reached the oracle as the UTF-8 bytes of "3141".
		assertArrayEquals("3141".getBytes(StandardCharsets.UTF_8), verification.getTransaction());
		assertArrayEquals(verification.getHashedKey(), key.get("hashedKey").binaryValue());
	}
}
