/*
 * Sets up shared on-chain wiring for the demo subclasses in the constructor: it reads the oracle
 * and callback addresses from the deployment JSON, connects to the local node, checks that the
 * oracle address holds code, and builds a signing transaction manager and receipt poller. The
 * protected fields exist only if each step succeeds, because each failure is rethrown unchecked
 * and ends construction.
 */
package net.mellelor.decryptionoracle.demo.base;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;

import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.response.EthGetCode;
import org.web3j.protocol.http.HttpService;
import org.web3j.tx.RawTransactionManager;
import org.web3j.tx.response.PollingTransactionReceiptProcessor;

/**
 * Holds oracle address, wiring to Web3j, and a tx manager for transactions.
 */
public class OnChainCallBase {
	// local node
	static final String RPC_URL = "http://127.0.0.1:8545";

	static final BigInteger GAS_PRICE   = BigInteger.valueOf(1_000_000_000L); // 1 gwei
	static final BigInteger GAS_LIMIT   = BigInteger.valueOf(6_000_000L);

	// JSON file with the addresses of the deployed oracle and callback contracts.
	static final Path DEPLOY_JSON = Path.of("deployments", "besu-1337.json");

	// account used to send transactions
	static final String PRIVATE_KEY = "0xc4332d72937f7f44a000396527bff4f39886d530983b24046c425483efe51a0d";

	// wiring
	protected final String oracleAddr;
	protected final String callbackAddr;
	/**
	 * Signs with the account of PRIVATE_KEY and the chain id fetched from the node.
	 */
	protected final RawTransactionManager txMgr;
	/**
	 * Polls every 2000 ms for up to 120 attempts.
	 */
	protected final PollingTransactionReceiptProcessor rp;

	public OnChainCallBase() {
		
		System.out.println("Reading contract to be used for testing (the one that issues the request for decryption and receiving the callback).");
		
				if (!Files.exists(DEPLOY_JSON)) {
					throw new IllegalStateException("Deployment file not found at " + DEPLOY_JSON.toAbsolutePath());
				}

				try {
					ObjectMapper om = new ObjectMapper();
					JsonNode json = om.readTree(Files.readString(DEPLOY_JSON));
					// The file must have top-level "oracle" and "callback" fields; their text is
					// taken without any address format check.
					this.oracleAddr = json.get("oracle").asText();
					this.callbackAddr = json.get("callback").asText();
				} catch (IOException e) {
					// Jackson's parse errors are IOExceptions too, so malformed JSON also lands
					// here, and the original cause is not attached.
					throw new IllegalStateException("Deployment information not found at " + DEPLOY_JSON.toAbsolutePath());
				}
		
		System.out.println("  Using decryption oracle contract..................:   oracle = " +oracleAddr);
		System.out.println("  Using contract for testing (implements callback)..: callback = " +callbackAddr);
		System.out.println("_".repeat(79));
		
		System.out.println("_".repeat(79));
		System.out.println("Connecting to the DLT.");
		// setup Web3
		Web3j web3 = Web3j.build(new HttpService(RPC_URL));
		String clientVersion = null;
		long chainId;
		try {
			clientVersion = web3.web3ClientVersion().send().getWeb3ClientVersion();
			// The chain id is needed below to build the transaction manager, which is why a failed
			// lookup aborts construction.
			chainId = web3.ethChainId().send().getChainId().longValue();
			System.out.println("  Connected to..: " + clientVersion + " chainId=" + chainId);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		// sanity: contract must have code (i.e., real address)
		EthGetCode codeOracle = null;
		try {
			codeOracle = web3.ethGetCode(this.oracleAddr, DefaultBlockParameterName.LATEST).send();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// A node answers "0x" for an address without contract code, such as a wrong address or one
		// from another chain. Only the oracle is checked, not the callback.
		if ("0x".equalsIgnoreCase(codeOracle.getResult())) {
			throw new IllegalStateException("No code at oracle address " + this.oracleAddr + " — check your deploy.");
		}
		
		// to send from the correct EOA: wrap sends in a tx manager
		Credentials creds = Credentials.create(strip0x(PRIVATE_KEY));
		this.txMgr = new RawTransactionManager(web3, creds, chainId);
		this.rp = new PollingTransactionReceiptProcessor(web3, 2000, 120);
		
	}

	/**
	 * A null input is returned unchanged rather than throwing.
	 */
	private static String strip0x(String s) { return s != null && s.startsWith("0x") ? s.substring(2) : s; }
}
