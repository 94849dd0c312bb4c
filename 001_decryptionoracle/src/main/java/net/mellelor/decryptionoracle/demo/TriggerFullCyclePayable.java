/*
 * Runs one end-to-end pass against a local node: the inherited constructor first loads the oracle
 * address, then run() compiles and deploys a new callback contract with solc, sets the oracle's
 * three fees to FEE, and has the consumer account send requestDecrypt carrying FEE as value.
 * Balances are printed before and after the request, the oracle account fulfils the request id
 * read from nextRequestId, and the callback's recorded fields are read back through eth_call.
 * Finally the whole oracle balance is withdrawn to a treasury account. Each state-changing step
 * waits for its receipt before the next starts, because the reads that follow depend on it.
 */
package net.mellelor.decryptionoracle.demo;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import net.mellelor.decryptionoracle.demo.base.OnChainCallBase;

import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.Keys;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.admin.Admin;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthCall;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.http.HttpService;
import org.web3j.tx.RawTransactionManager;
import org.web3j.tx.response.PollingTransactionReceiptProcessor;

/**
 * Demo / smoke-test: send a request that CARRIES the fee (payable),
 * then read balances to verify it went up, and withdraw them.
 * Then fulfill the request.
 */
public class TriggerFullCyclePayable extends OnChainCallBase {

	private static final String RPC_URL = "http://127.0.0.1:8545";

	private static final String ORACLE_PK    = "0x8f2a55949038a9610f50fb23b5883af3b4ecb3c3bb792cbcefbd1542c692be63";
	private static final String CONSUMER_PK  = "0xae6ae8e5ccbfb04590405997ee2d52d2b330726137b875053c36d94e974d162f";
	// Treasury account with a freshly generated random key
	private static final Credentials TREASURY_CREDS;

	static {
		// A new key pair is made each time the class loads, so the treasury address differs
		// between runs and its key is kept only in this process. The checked exceptions are
		// wrapped because a static initializer cannot throw them.
		try { TREASURY_CREDS = Credentials.create(Keys.createEcKeyPair()); }
		catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchProviderException e) { throw new RuntimeException(e); }
	}

	// Paths
	private static final Path SOL_SRC_DIR = Paths.get("src/main/solidity");
	/**
	 * solc writes its .abi and .bin files here, and run() reads the callback bytecode back from
	 * this directory.
	 */
	private static final Path SOL_OUT_DIR = Paths.get("target/solc");

	// -------- helpers --------
	private static String ensure0x(String hex) { return hex.startsWith("0x") ? hex : "0x" + hex; }
	private static String strip0x(String hex) { return hex.startsWith("0x") ? hex.substring(2) : hex; }
	private static BigDecimal weiToEth(BigInteger wei) {
		// The division is exact because 10^18 has only the prime factors 2 and 5, so it never
		// needs rounding; for example, FEE = 100000000000000 wei prints as 0.0001.
		return new BigDecimal(wei).divide(new BigDecimal("1000000000000000000"));
	}

	/**
	 * Used both for each of the three fees and as the value sent with the request, so the request
	 * pays exactly the configured fee.
	 */
	private static final BigInteger FEE = new BigInteger("100000000000000"); // 1e14
	
	public static void main(String[] args) throws Exception {
		System.out.println("This programs demoes the usage of the decryption oracle and its interaction with a DLT.");
		System.out.println("IMPORTANT: Required:");
		System.out.println("- running DLT node");
		System.out.println("- deployment of the decryption oracle contract on the DLT (use Deployer)");
		System.out.println("- running decryption oracle (connected to decryption oracle contract)");
		System.out.println("_".repeat(79));
		
		// Constructing the object runs OnChainCallBase's constructor first, which throws before
		// run() if the deployment file is missing or the oracle address has no code.
		TriggerFullCyclePayable t = new TriggerFullCyclePayable();
		t.run();	
	}
	
	public void run() throws Exception {

		Web3j web3 = Web3j.build(new HttpService(RPC_URL));
		Admin  admin = Admin.build(new HttpService(RPC_URL));
		String clientVer = web3.web3ClientVersion().send().getWeb3ClientVersion();
		// The chain id goes into each RawTransactionManager so that signed transactions carry it
		// as replay protection.
		long chainId = admin.ethChainId().send().getChainId().longValue();
		System.out.println("Connected to " + clientVer + " chainId=" + chainId);

		// Accounts
		Credentials oracle   = Credentials.create(ORACLE_PK);
		Credentials consumer = Credentials.create(CONSUMER_PK);
		Credentials treasury = TREASURY_CREDS;

		// The oracle account signs the deploy, setFees, fulfillDecryption and withdraw
		// transactions, while the consumer signs only the request.
		RawTransactionManager txOracle   = new RawTransactionManager(web3, oracle,   chainId);
		RawTransactionManager txConsumer = new RawTransactionManager(web3, consumer, chainId);

		// Polls every 2000 ms for up to 120 attempts, about four minutes, then throws if no
		// receipt has appeared.
		PollingTransactionReceiptProcessor rp =
				new PollingTransactionReceiptProcessor(web3, 2000, 120);

		// Compile + deploy the CALLBACK only (oracle already deployed)
		Files.createDirectories(SOL_OUT_DIR);
		// This must finish before the .bin file is read below; it throws on a timeout or a
		// non-zero solc exit.
		compileWithSolc("TestCallbackRecorder.sol");

		String cbBin = Files.readString(SOL_OUT_DIR.resolve("TestCallbackRecorder.bin")).trim();
		EthSendTransaction cbDeployTx = txOracle.sendTransaction(
				BigInteger.valueOf(1_000_000_000L), // gas price
				BigInteger.valueOf(4_000_000L),     // gas limit
				null, // to = null => contract creation
				ensure0x(cbBin),
				BigInteger.ZERO // value must be 0 for non-payable ctor
				);
		TransactionReceipt rcptCb = rp.waitForTransactionReceipt(cbDeployTx.getTransactionHash());
		// This local variable shadows the inherited callbackAddr from the deployment file, so the
		// request below names this newly deployed contract instead.
		String callbackAddr = rcptCb.getContractAddress();
		System.out.println("Callback @ " + callbackAddr);

		// Set all three oracle fees to FEE.
		callFunction(txOracle, rp,  oracleAddr, "setFees",
				Arrays.asList(new Uint256(FEE), new Uint256(FEE), new Uint256(FEE)));

		// -------- balances BEFORE --------
		BigInteger balContractBefore  = balanceOf(web3, oracleAddr);
		BigInteger balTreasuryBefore  = balanceOf(web3, treasury.getAddress());
		BigInteger balConsumerBefore  = balanceOf(web3, consumer.getAddress());
		System.out.printf("BEFORE | contract=%s treasury=%s consumer=%s%n",
				weiToEth(balContractBefore), weiToEth(balTreasuryBefore), weiToEth(balConsumerBefore));

		// CONSUMER sends a request WITH VALUE = FEE (this increases oracle balance)
		BigInteger consumerId = BigInteger.valueOf(777);
		String encryptedKey = "E(K)-example";
		String transaction  = "TX#777";

		// The request is sent through txConsumer directly rather than through callFunction,
		// because callFunction always sends zero value and this call must carry FEE.
		String dataRequest = FunctionEncoder.encode(new org.web3j.abi.datatypes.Function(
				"requestDecrypt",
				Arrays.asList(new Uint256(consumerId),
						new DynamicBytes(encryptedKey.getBytes(StandardCharsets.UTF_8)),
						new Address(callbackAddr),
						new DynamicBytes(transaction.getBytes(StandardCharsets.UTF_8))),
				Collections.emptyList()));

		// Call with value = FEE
		EthSendTransaction txReq = txConsumer.sendTransaction(
				BigInteger.valueOf(1_000_000_000L), // 1 gwei
				BigInteger.valueOf(1_000_000L),
				oracleAddr,
				dataRequest,
				FEE // send fee
				);
		// Waiting for the receipt makes the balance reads below reflect the mined request.
		rp.waitForTransactionReceipt(txReq.getTransactionHash());

		// Read balances right after request
		Thread.sleep(2000);
		BigInteger balContractMid = balanceOf(web3, oracleAddr);
		BigInteger balTreasuryMid = balanceOf(web3, treasury.getAddress());
		BigInteger balConsumerMid = balanceOf(web3, consumer.getAddress());
		System.out.printf("AFTER REQUEST | contract=%s treasury=%s consumer=%s%n",
				weiToEth(balContractMid), weiToEth(balTreasuryMid), weiToEth(balConsumerMid));

		// read nextRequestId from oracle
		BigInteger requestId = callViewUint(web3, oracleAddr, "nextRequestId");
		System.out.println("requestId = " + requestId);

		// ORACLE fulfills -> callback runs
		String plaintextKey = "K-example";
		// The value read from nextRequestId is passed as is as the id to fulfil, and the callback
		// fields are read only after this receipt shows success.
		callFunction(txOracle, rp,  oracleAddr, "fulfillDecryption",
				Arrays.asList(new Uint256(requestId), new DynamicBytes(plaintextKey.getBytes(StandardCharsets.UTF_8))));

		// -------- read callback results --------
		BigInteger lastConsumerId = callViewUint(web3, callbackAddr, "lastConsumerId");
		String lastKey           = callViewString(web3, callbackAddr, "lastKey");
		BigInteger releases      = callViewUint(web3, callbackAddr, "releases");
		BigInteger denials       = callViewUint(web3, callbackAddr, "denials");
		System.out.printf("CALLBACK | lastConsumerId=%s lastKey=%s releases=%s denials=%s%n",
				lastConsumerId, lastKey, releases, denials);

		// -------- amount to withdraw: full oracle balance --------
		BigInteger toWithdraw = balanceOf(web3, oracleAddr);

		// Withdraw all balances of the oracle to the treasury
		callFunction(txOracle, rp,  oracleAddr, "withdraw",
				Arrays.asList(new Uint256(toWithdraw), new Address(treasury.getAddress())));

		// Read balances AFTER
		BigInteger balContractAfter  = balanceOf(web3, oracleAddr);
		// The treasury balance printed here, compared with the BEFORE line, shows how much the
		// withdraw call moved.
		BigInteger balTreasuryAfter  = balanceOf(web3, treasury.getAddress());
		System.out.printf("AFTER WITHDRAW | contract=%s treasury=%s%n",
				weiToEth(balContractAfter), weiToEth(balTreasuryAfter));
	}

	// -------- utilities --------

	private static void compileWithSolc(String solFile) throws IOException, InterruptedException {
		// With --abi and --bin, solc names output files after each contract, so the .bin read in
		// run() requires a contract named TestCallbackRecorder. --overwrite lets repeated runs
		// replace earlier output.
		ProcessBuilder pb = new ProcessBuilder(
				"solc",
				"--optimize", "--evm-version", "paris",
				"--abi", "--bin",
				"-o", SOL_OUT_DIR.toString(),
				"--overwrite",
				SOL_SRC_DIR.resolve(solFile).toString()
				);
		// Inheriting IO sends solc's errors to this console, which the failure message below
		// points to.
		pb.inheritIO();
		Process p = pb.start();
		// waitFor returns false on timeout. The process is killed before throwing so that it does
		// not outlive the demo.
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new RuntimeException("solc timed out for " + solFile);
		}
		// exitValue is valid here because waitFor returned true, meaning the process has ended.
		if (p.exitValue() != 0) {
			throw new RuntimeException("solc failed for " + solFile + " (see logs above)");
		}
	}

	/**
	 * Encodes a call with no declared outputs, sends it with zero value and a gas limit of
	 * 2,000,000, and blocks until the receipt arrives. It throws unless the receipt status is OK,
	 * so callers continue only after success.
	 */
	private static TransactionReceipt callFunction(RawTransactionManager txMgr,
			PollingTransactionReceiptProcessor rp,
			String to, String fnName, java.util.List<Type> args) throws Exception {
		String data = FunctionEncoder.encode(new org.web3j.abi.datatypes.Function(fnName, args, Collections.emptyList()));
		EthSendTransaction tx = txMgr.sendTransaction(
				BigInteger.valueOf(1_000_000_000L), // gas price
				BigInteger.valueOf(2_000_000L),     // gas limit
				to, data, BigInteger.ZERO);
		TransactionReceipt rcpt = rp.waitForTransactionReceipt(tx.getTransactionHash());
		if (!rcpt.isStatusOK()) throw new IllegalStateException(fnName + " failed");
		return rcpt;
	}

	private static BigInteger balanceOf(Web3j web3, String address) throws IOException {
		// Reads at the LATEST block; callers read after waiting for receipts, so mined changes are
		// visible.
		return web3.ethGetBalance(address, DefaultBlockParameterName.LATEST).send().getBalance();
	}

	/**
	 * Performs a read-only eth_call with no sender and decodes the first return word as uint256.
	 * If the call returns empty data, decoding yields an empty list and get(0) throws.
	 */
	private static BigInteger callViewUint(Web3j web3, String to, String fnName) throws IOException {
		org.web3j.abi.datatypes.Function f = new org.web3j.abi.datatypes.Function(
				fnName,
				Collections.emptyList(),
				Collections.singletonList(new TypeReference<Uint256>() {}));
		String data = FunctionEncoder.encode(f);
		EthCall res = web3.ethCall(
				Transaction.createEthCallTransaction(null, to, data),
				DefaultBlockParameterName.LATEST).send();
		java.util.List<Type> out = FunctionReturnDecoder.decode(res.getValue(), f.getOutputParameters());
		return (BigInteger) out.get(0).getValue();
	}

	/**
	 * Uses the same eth_call pattern as callViewUint but decodes a dynamic ABI string, reading its
	 * offset, length and UTF-8 bytes.
	 */
	private static String callViewString(Web3j web3, String to, String fnName) throws IOException {
		org.web3j.abi.datatypes.Function f = new org.web3j.abi.datatypes.Function(
				fnName,
				Collections.emptyList(),
				Collections.singletonList(new TypeReference<Utf8String>() {}));
		String data = FunctionEncoder.encode(f);
		EthCall res = web3.ethCall(
				Transaction.createEthCallTransaction(null, to, data),
				DefaultBlockParameterName.LATEST).send();
		java.util.List<Type> out = FunctionReturnDecoder.decode(res.getValue(), f.getOutputParameters());
		return (String) out.get(0).getValue();
	}
}
