package net.mellelor.decryptionoracle;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import net.mellelor.decryptionoracle.decryption.DecryptionOracle;
import net.mellelor.decryptionoracle.decryption.DecryptionOracleRSA;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.http.HttpService;
import org.web3j.tx.RawTransactionManager;
import org.web3j.tx.TransactionManager;
import org.web3j.tx.gas.ContractGasProvider;
import org.web3j.tx.gas.StaticGasProvider;
import org.web3j.utils.Async;

/**
 * The decryption oracle service: the key service, its ReST endpoints and the listeners
 * on the oracle contract (and on the callback contract for tests).
 */
@SpringBootApplication
public class DecryptionOracleApplication {

	/** RSA key size: the release key XML must fit into one block (key size in bytes less 11). */
	private static final int RSA_KEY_SIZE = 2048;

	public static void main(String[] args) {
		SpringApplication.run(DecryptionOracleApplication.class, args);
	}

	/** Polls the node every second, so that events are picked up quickly. */
	@Bean
	public Web3j web3j(@Value("${ethereum.rpcUrl}") final String rpcUrl) {
		return Web3j.build(new HttpService(rpcUrl), 1_000, Async.defaultExecutorService());
	}

	@Bean
	public TransactionManager transactionManager(
			final Web3j web3j,
			@Value("${ethereum.sender.privateKey}") final String privateKey,
			@Value("${ethereum.chainId}") final long chainId) {
		return new RawTransactionManager(web3j, Credentials.create(privateKey), chainId);
	}

	@Bean
	public ContractGasProvider gasProvider() {
		return new StaticGasProvider(BigInteger.valueOf(1_000_000_000L), BigInteger.valueOf(6_000_000L));
	}

	/** The service's RSA key pair is created at start. */
	@Bean
	public DecryptionOracle decryptionOracle() throws NoSuchAlgorithmException {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(RSA_KEY_SIZE);
		final KeyPair keyPair = generator.generateKeyPair();
		return new DecryptionOracleRSA(keyPair.getPublic(), keyPair.getPrivate());
	}
}
