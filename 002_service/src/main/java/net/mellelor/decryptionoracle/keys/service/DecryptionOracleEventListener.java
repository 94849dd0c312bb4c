/*
 * Turns oracle contract events into on-chain replies. start() subscribes through Web3JListener to
 * the contract's logs, beginning at a block read from a state file or at the configured default,
 * and routes each log by its first topic to one of three handlers. Each handler decodes its event
 * with the ABI constants and asks DecryptionOracle for a result. It then encodes the matching
 * fulfil call and submits it with sendTx as a transaction to the same contract. After each log
 * that has topics, its block number is written to the state file, so a restart resumes there;
 * stop() closes the subscription handle kept by start().
 */
package net.mellelor.decryptionoracle.keys.service;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.mellelor.decryptionoracle.decryption.DecryptionOracle;
import net.mellelor.decryptionoracle.decryption.keys.EncryptedHashedKey;
import net.mellelor.decryptionoracle.decryption.keys.KeyVerification;
import net.mellelor.decryptionoracle.decryption.keys.Util;
import net.mellelor.decryptionoracle.web3j.Web3JListener;

import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;
import org.web3j.abi.EventEncoder;
import org.web3j.abi.EventValues;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.Event;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameter;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.DefaultBlockParameterNumber;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthCall;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.core.methods.response.Log;
import org.web3j.tx.Contract;
import org.web3j.tx.RawTransactionManager;
import org.web3j.tx.TransactionManager;
import org.web3j.tx.gas.ContractEIP1559GasProvider;
import org.web3j.tx.gas.ContractGasProvider;

/**
 * Listener that reacts to:
 * - IDecryptionOracle.DecryptionRequested
 * - IDecryptionOracle.VerificationRequested
 * - IDecryptionOracle.EncryptedHashedKeyGenerationRequested
 * events and delegates the actions to the decryption oracle.
 */
@Component
@ConditionalOnProperty(name = "ethereum.listener.enabled", havingValue = "true")
public class DecryptionOracleEventListener implements SmartLifecycle {

	/** Logger. */
	private static final Logger logger = LoggerFactory.getLogger(DecryptionOracleEventListener.class);

	// ---------------------------------------------------------------------
	// ABI definitions
	// ---------------------------------------------------------------------

	/** DecryptionRequested */
	private static final Event DECRYPTION_REQUESTED = new Event(
			"DecryptionRequested",
			Arrays.asList(
					new TypeReference<Address>(true) {},			// indexed sender
					new TypeReference<Uint256>(false) {},			// consumerId
					new TypeReference<DynamicBytes>(false) {},		// encryptedKey
					new TypeReference<Address>(true) {},			// indexed callbackContract
					new TypeReference<DynamicBytes>(false) {},		// transaction
					new TypeReference<Uint256>(true)  {}			// indexed requestId
			)
	);

	/** VerificationRequested */
	private static final Event VERIFICATION_REQUESTED = new Event(
			"VerificationRequested",
			Arrays.asList(
					new TypeReference<Address>(true) {},			// indexed sender
					new TypeReference<Uint256>(false) {},			// consumerId
					new TypeReference<DynamicBytes>(false) {},		// encryptedKey
					new TypeReference<Address>(true) {},			// indexed callbackContract
					new TypeReference<Uint256>(true)  {}			// indexed requestId
			)
	);

	/** EncryptedHashedKeyGenerationRequested. */
	private static final Event GENERATION_REQUESTED = new Event(
			"EncryptedHashedKeyGenerationRequested",
			Arrays.asList(
					new TypeReference<Address>(true) {},			// indexed sender
					new TypeReference<Uint256>(false) {},			// consumerId
					new TypeReference<Address>(true) {},			// indexed callbackContract
					new TypeReference<Address>(false) {},			// receiverContract
					new TypeReference<DynamicBytes>(false) {},		// transaction
					new TypeReference<Uint256>(true) {}				// indexed requestId
			)
	);

	// ---------------------------------------------------------------------
	// Wiring and state
	// ---------------------------------------------------------------------

	/** Web3J listener helper. */
	private final Web3JListener web3JListener;

	/** Web3J client. */
	private final Web3j web3j;

	/** Decryption oracle. */
	private final DecryptionOracle decryptionOracle;

	/** Tx manager for sending txs. */
	private final TransactionManager txManager;

	/** Gas provider for sending txs. */
	private final ContractGasProvider gasProvider;

	/** Address of the on-chain DecryptionOracle contract to listen to. */
	private final String decryptionOracleContractAddress;

	/**
	 * Must only be used if there is no last processed block saved.
	 * "latest" by default; set to e.g. "10577000" for backfill.
	 */
	private final DefaultBlockParameter defaultStartParam;

	/**
	 * Handle of listener registration.
	 */
	private Web3JListener.ListenerHandle handle;

	/**
	 * Is the listener running?
	 */
	private volatile boolean running;

	/**
	 * Path to file where last processed block is stored.
	 */
	private final Path stateFile;

	/**
	 * Constructor with dependency injection.
	 *
	 * @param web3JListener The listener.
	 * @param web3j Web3J client.
	 * @param decryptionOracle Decryption Oracle.
	 * @param txManager Tx manager.
	 * @param gasProvider Gas provider.
	 * @param contractAddress Address of on-chain oracle contract.
	 * @param fromBlockLiteral Block to start from.
	 * @param stateFileLiteral State File.
	 */
	public DecryptionOracleEventListener(
			final Web3JListener web3JListener,
			final Web3j web3j,
			final DecryptionOracle decryptionOracle,
			final TransactionManager txManager,
			final ContractGasProvider gasProvider,
			@Value("${ethereum.contract}") final String contractAddress,
			@Value("${ethereum.fromBlock:latest}") final String fromBlockLiteral,
			@Value("${ethereum.stateFile:}") final String stateFileLiteral) {
		// Every collaborator and the contract address are required, so a missing one fails
		// construction here rather than at the first event.
		this.web3JListener = Objects.requireNonNull(web3JListener);
		this.web3j = Objects.requireNonNull(web3j);
		this.decryptionOracle = Objects.requireNonNull(decryptionOracle);
		this.txManager = Objects.requireNonNull(txManager);
		this.gasProvider = Objects.requireNonNull(gasProvider);
		this.decryptionOracleContractAddress = Objects.requireNonNull(contractAddress);
		// Parsed once at construction, so a malformed ethereum.fromBlock value stops bean creation
		// with a NumberFormatException instead of failing later in start().
		this.defaultStartParam = parseFromBlockLiteral(Objects.requireNonNull(fromBlockLiteral));
		// With no ethereum.stateFile set, the file is named after the contract address: contract X
		// gives /app/state/X-lastBlock, so listeners for different contracts keep separate
		// positions.
		this.stateFile = (stateFileLiteral == null || stateFileLiteral.isBlank())
				? Path.of("/app/state", decryptionOracleContractAddress + "-lastBlock")
				: Path.of(stateFileLiteral);
	}

	// ---------------------------------------------------------------------
	// SmartLifecycle
	// ---------------------------------------------------------------------

	@Override public boolean isAutoStartup() { return true; }
	/**
	 * Phase 0 is Spring's default lifecycle phase; the bean starts automatically because
	 * isAutoStartup returns true.
	 */
	@Override public int getPhase() { return 0; }
	/**
	 * Reads the volatile flag, which start() sets only after the subscription and the signer check
	 * are done.
	 */
	@Override public boolean isRunning() { return running; }

	/**
	 * Start listening for events emitted by the on-chain smart contract.
	 */
	@Override
	public void start() {
		// A second start() is a no-op, so no second subscription is registered while the first is
		// active.
		if (running) return;

		// A stored block takes priority over the configured default, and the stored number itself
		// is the start block, not the block after it.
		BigInteger lastProcessedBlock = loadLastProcessedBlock();
		DefaultBlockParameter startParam = (lastProcessedBlock == null)
				? defaultStartParam
				: new DefaultBlockParameterNumber(lastProcessedBlock);

		logger.info("Starting event listening on IDecryptionOracle at {} (from block {}).",
				decryptionOracleContractAddress, startParam.getValue());

		// Topic 0 of a non-anonymous event log is the Keccak hash of the event signature, built
		// from the name and parameter types, so these strings identify the three event kinds.
		final String topic0Decrypt = EventEncoder.encode(DECRYPTION_REQUESTED);
		final String topic0Verify  = EventEncoder.encode(VERIFICATION_REQUESTED);
		final String topic0Generate  = EventEncoder.encode(GENERATION_REQUESTED);

		// The callback runs for each log of the contract address from startParam on; errors in the
		// stream go to handleError instead.
		handle = web3JListener.listenToLogs(decryptionOracleContractAddress, startParam,
				log -> {
					// Logs without topics can't be matched to an event and are skipped, and their
					// block is not recorded either.
					if (log.getTopics() == null || log.getTopics().isEmpty()) return;
					final String topic0 = log.getTopics().get(0);
					// Compared ignoring case, so hex digits written in upper or lower case still
					// match.
					if (topic0Decrypt.equalsIgnoreCase(topic0)) {
						onDecryptionRequested(log);
					} else if (topic0Verify.equalsIgnoreCase(topic0)) {
						onVerificationRequested(log);
					} else if (topic0Generate.equalsIgnoreCase(topic0)) {
						onEncryptedHashedKeyGenerationRequested(log);
					}
					// else: ignore other logs
					final BigInteger bn = log.getBlockNumber();
					// The block is stored after every log, whether routed or ignored. Handlers
					// catch their own exceptions, so a request whose handling failed still
					// advances the stored position.
					if (bn != null) {
						storeLastProcessedBlock(bn);
					}
				},
				this::handleError);

		// ---------------------------------------------------------------------
		// Sanity check: compare signer from TxManager with on-chain `oracle()`
		// ---------------------------------------------------------------------
		try {
			// Reads the contract's parameterless oracle() view via eth_call at the latest block,
			// to compare the address it names with the address this service signs with.
			Function fn = new Function(
				"oracle",
				List.of(),
				List.of(new TypeReference<Address>() {})
			);
			String data = FunctionEncoder.encode(fn);
			EthCall call = web3j.ethCall(
					Transaction.createEthCallTransaction(null, decryptionOracleContractAddress, data),
					DefaultBlockParameterName.LATEST
			).send();

			// An empty result decodes to an empty list, so get(0) throws and the check ends in the
			// warning below; the subscription registered above stays active either way.
			List<Type> decoded = FunctionReturnDecoder.decode(call.getValue(), fn.getOutputParameters());
			String onChainOracle = ((Address) decoded.get(0)).getValue();
			// This is null when the transaction manager is not a RawTransactionManager, which the
			// check below treats as a mismatch.
			String signer = signerFromTxManager();

			logger.info("DecryptionOracleContract             : {}", decryptionOracleContractAddress);
			logger.info("Signer (service EOA)                 : {}", signer);
			logger.info("On-chain value of (external) oracle  : {}", onChainOracle);

			// Case-insensitive so checksummed and lower-case forms of one address match; a
			// mismatch is only logged and does not stop startup.
			if (signer == null || !signer.equalsIgnoreCase(onChainOracle)) {
				logger.error("Signer {} does not match on-chain stored value of oracle {}. Fulfillments will likely fail.", signer, onChainOracle);
			}
		} catch (Exception e) {
			// Any failure of the check, including a node error, is logged as a warning and startup
			// continues.
			logger.warn("Could not read oracle() at startup.", e);
		}

		// Set last, so isRunning reports false until the subscription exists and the check has
		// run.
		running = true;
	}

	/**
	 * Stop listening for events emitted by the on-chain smart contract.
	 */
	@Override
	public void stop() {
		// The handle is null before start() and after an earlier stop(), so stop() may be called
		// repeatedly.
		if (handle != null) {
			handle.close();
			// Cleared so that a later start() registers a fresh subscription.
			handle = null;
		}
		running = false;
	}

	// ---------------------------------------------------------------------
	// Event handlers
	// ---------------------------------------------------------------------

	/**
	 * Handle event {@code DecryptionRequested}:
	 *
	 * <pre>
	 * function fulfillDecryption(
	 * 		uint256 requestId,
	 * 		bytes calldata decryptedKey
	 * 	) external nonReentrant onlyOnChainOracle
	 * </pre>
	 *
	 * @param log Log of the {@code DecryptionRequested} event.
	 */
	private void onDecryptionRequested(final Log log) {
		// One try block covers the whole handler, so no exception reaches the log callback; on
		// failure the request gets no fulfilment transaction.
		try {
			// --- Typed decoding ---
			EventValues eventValues = Contract.staticExtractEventParameters(DECRYPTION_REQUESTED, log);

			// Indexed values come back in the declared order of indexed parameters (sender,
			// callbackContract, requestId). Non-indexed ones do likewise (consumerId,
			// encryptedKey, transaction), so indexed position 1 is the callback contract.
			Address sender  = (Address)eventValues.getIndexedValues().get(0);
			Address callbackAddr = (Address) eventValues.getIndexedValues().get(1);
			Uint256 requestId = (Uint256)eventValues.getIndexedValues().get(2);

			List<Type> nonIndexedValues = eventValues.getNonIndexedValues();
			Uint256 consumerId = (Uint256) nonIndexedValues.get(0);
			DynamicBytes encKey = (DynamicBytes) nonIndexedValues.get(1);
			DynamicBytes transaction = (DynamicBytes) nonIndexedValues.get(2);

			logger.info("Request {}: DecryptionRequested: sender={}, consumerId={}, callback={}, transaction={}, encryptedKey={}",
					requestId.getValue(),
					sender.getValue(), consumerId.getValue(), callbackAddr.getValue(), Util.getHex(transaction.getValue()), Util.getHexTrimmed(encKey.getValue()));

			// Decryption (returns Optional with bytes or empty if not approved)
			Optional<byte[]> decryptedKey = decryptionOracle.decryptIfVerified(encKey.getValue(), callbackAddr.getValue(), transaction.getValue());
			// An empty result still leads to a fulfillDecryption call with zero-length bytes as
			// the key, so a denied request also gets an answer.
			if(decryptedKey.isPresent()) {
				logger.info("Request {}: DecryptionOracle: key={}. XML: {}", requestId.getValue(), Util.getHexTrimmed(decryptedKey.get()),
						new String(decryptedKey.get(), StandardCharsets.UTF_8));
			} else {
				logger.warn("Request {}: DecryptionOracle: Decryption denied.", requestId.getValue());
			}

			// Build the oracle call: fulfillDecryption(requestId, decryptedKey)
			Function fn = new Function(
					"fulfillDecryption",
					Arrays.asList(new Uint256(requestId.getValue()), new DynamicBytes(decryptedKey.orElse(new byte[0]))),
					List.of()
			);
			String data = FunctionEncoder.encode(fn);

			// Returns the node's response to submitting the transaction; a hash here means it was
			// accepted, not that it was mined.
			EthSendTransaction tx = sendTx("fulfillDecryption", data);

			// A rejection by the node arrives as an error in the response rather than as an
			// exception, and is only logged.
			if (tx.hasError()) {
				logger.error("Request {}: fulfillDecryption failed: {}", requestId.getValue(), tx.getError().getMessage());
			} else {
				logger.info("Request {}: fulfillDecryption tx sent: {} (consumerId={}, oracleContract={})",
						requestId.getValue(), tx.getTransactionHash(), consumerId.getValue(), decryptionOracleContractAddress);
			}
		} catch (Exception e) {
			logger.error("Error handling DecryptionRequested log.", e);
		}
	}

	/**
	 * Handle the event {@code VerificationRequested}:
	 *
	 * <pre>
	 * function fulfillVerification(
	 * 		uint256 requestId,
	 * 		bytes calldata encryptedKey,
	 * 		bytes calldata hashedKey,
	 * 		address contractAddr,
	 * 		bytes calldata transaction
	 * 	) external nonReentrant onlyOnChainOracle
	 * </pre>
	 *
	 * @param log Log of the {@code VerificationRequested} event.
	 */
	private void onVerificationRequested(final Log log) {
		// Same decode, act and reply steps as the decryption handler, but the event has no
		// transaction field: its non-indexed values are consumerId and encryptedKey only.
		try {
			EventValues eventValues = Contract.staticExtractEventParameters(VERIFICATION_REQUESTED, log);

			Address sender = (Address) eventValues.getIndexedValues().get(0);
			Address callbackAddr = (Address) eventValues.getIndexedValues().get(1);
			Uint256 requestId = (Uint256) eventValues.getIndexedValues().get(2);

			List<Type> nonIndexedValues = eventValues.getNonIndexedValues();
			Uint256 consumerId = (Uint256) nonIndexedValues.get(0);
			DynamicBytes encKey = (DynamicBytes) nonIndexedValues.get(1);

			// Verification
			logger.info("Request {}: VerificationRequested: sender={}, consumerId={}, callback={}",
					requestId.getValue(),
					sender.getValue(), consumerId.getValue(), callbackAddr.getValue());
			logger.info("Request {}: VerificationRequested: encryptedKey={}",
					requestId.getValue(), Util.getHexTrimmed(encKey.getValue()));

			// The contract address and transaction sent back come from the verification result,
			// not from the event; the encrypted key is returned unchanged.
			KeyVerification keyVerification = decryptionOracle.verify(encKey.getValue());

			logger.info("Request {}: DecryptionOracle: hashedKey={}",
					requestId.getValue(), Util.getHexTrimmed(keyVerification.getHashedKey()));

			// Build the oracle call: fulfillVerification(requestId, enc, hash, contract, tx)
			Function fn = new Function(
					"fulfillVerification",
					Arrays.asList(
							new Uint256(requestId.getValue()),
							new DynamicBytes(encKey.getValue()),
							new DynamicBytes(keyVerification.getHashedKey()),
							new Address(keyVerification.getContract()),
							new DynamicBytes(keyVerification.getTransaction())
					),
					List.of()
			);
			String data = FunctionEncoder.encode(fn);
			EthSendTransaction tx = sendTx("fulfillVerification", data);

			if (tx.hasError()) {
				logger.error("Request {}: fulfillVerification failed: {}", requestId.getValue(), tx.getError().getMessage());
			} else {
				logger.info("Request {}: fulfillVerification tx sent: {} (consumerId={}, oracleContract={})",
						requestId.getValue(), tx.getTransactionHash(), consumerId.getValue(), decryptionOracleContractAddress);
			}
		} catch (Exception e) {
			logger.error("Error handling VerificationRequested log.", e);
		}
	}

	/**
	 * Handle event {@code EncryptedHashedKeyGenerationRequested}:
	 *
	 * <pre>
	 * function fulfillEncryptedHashedKeyGeneration(
	 * 		uint256 requestId,
	 * 		bytes calldata encryptedKey,
	 * 		bytes calldata hashedKey,
	 * 		address receiverContract,
	 * 		bytes calldata transaction
	 * 	) external nonReentrant onlyOnChainOracle
	 * </pre>
	 *
	 * @param log Log of the {@code EncryptedHashedKeyGenerationRequested} event.
	 */
	private void onEncryptedHashedKeyGenerationRequested(final Log log) {
		// The non-indexed values are consumerId, receiverContract and transaction; the request
		// carries no key, so both keys come from the oracle.
		try {
			EventValues eventValues = Contract.staticExtractEventParameters(GENERATION_REQUESTED, log);

			Address sender = (Address) eventValues.getIndexedValues().get(0);
			Address callbackAddr = (Address) eventValues.getIndexedValues().get(1);
			Uint256 requestId = (Uint256) eventValues.getIndexedValues().get(2);

			List<Type> nonIndexedValues = eventValues.getNonIndexedValues();
			Uint256 consumerId = (Uint256) nonIndexedValues.get(0);
			Address receiverContract = (Address) nonIndexedValues.get(1);
			DynamicBytes transaction = (DynamicBytes) nonIndexedValues.get(2);

			logger.info("Request {}: EncryptedHashedKeyGenerationRequested: sender={}, consumerId={}, callback={}, receiverContract={}, transaction={}",
					requestId.getValue(),
					sender.getValue(), consumerId.getValue(), callbackAddr.getValue(), receiverContract.getValue(), Util.getHex(transaction.getValue()));

			// The receiver contract and transaction are echoed back unchanged in the fulfilment,
			// next to the two generated keys.
			EncryptedHashedKey encryptedHashedKey = decryptionOracle.generateEncryptedHashedKey(receiverContract.getValue(), transaction.getValue());

			logger.info("Request {}: DecryptionOracle: encryptedKey={}, hashedKey={}",
					requestId.getValue(), Util.getHexTrimmed(encryptedHashedKey.getEncryptedKey()), Util.getHex(encryptedHashedKey.getHashedKey()));

			// Build the oracle call: fulfillEncryptedHashedKeyGeneration(requestId, enc, hash, receiverContract, tx)
			Function fn = new Function(
					"fulfillEncryptedHashedKeyGeneration",
					Arrays.asList(
							new Uint256(requestId.getValue()),
							new DynamicBytes(encryptedHashedKey.getEncryptedKey()),
							new DynamicBytes(encryptedHashedKey.getHashedKey()),
							new Address(receiverContract.getValue()),
							new DynamicBytes(transaction.getValue())
					),
					List.of()
			);
			String data = FunctionEncoder.encode(fn);
			EthSendTransaction tx = sendTx("fulfillEncryptedHashedKeyGeneration", data);

			if (tx.hasError()) {
				logger.error("Request {}: fulfillEncryptedHashedKeyGeneration failed: {}", requestId.getValue(), tx.getError().getMessage());
			} else {
				logger.info("Request {}: fulfillEncryptedHashedKeyGeneration tx sent: {} (consumerId={}, oracleContract={})",
						requestId.getValue(), tx.getTransactionHash(), consumerId.getValue(), decryptionOracleContractAddress);
			}
		} catch (Exception e) {
			logger.error("Error handling EncryptedHashedKeyGenerationRequested log.", e);
		}
	}

	/**
	 * Handle an error reported by the log stream.
	 *
	 * @param t Throwable
	 */
	private void handleError(final Throwable t) {
		// Only logs; nothing here restarts or closes the subscription.
		logger.error("Error in DecryptionOracleEventListener stream.", t);
		Throwable root = t;
		while (root.getCause() != null) root = root.getCause();
		// Broken means the root is a WebsocketNotConnectedException, or an IOException whose
		// message contains "connection was closed" in any letter case.
		boolean websocketBroken = root instanceof WebsocketNotConnectedException ||
				(root instanceof IOException && root.getMessage() != null &&
						root.getMessage().toLowerCase().contains("connection was closed"));
		if (websocketBroken) {
			logger.error("WebSocket connection to RPC node is broken. WebSocketService onClose should terminate the JVM.");
		}
	}

	// ---------------------------------------------------------------------
	// Helpers
	// ---------------------------------------------------------------------

	/**
	 * Parses the from-block literal ("latest", "earliest" or a block number).
	 *
	 * @param literal Literal.
	 * @return Block parameter.
	 */
	private static DefaultBlockParameter parseFromBlockLiteral(final String literal) {
		// Case-insensitive and ignores surrounding spaces: " Latest " gives LATEST, "10577000"
		// gives block 10577000, and a word such as "pending" fails in the BigInteger parse.
		final String v = literal.trim().toLowerCase();
		if ("latest".equals(v)) return DefaultBlockParameterName.LATEST;
		if ("earliest".equals(v)) return DefaultBlockParameterName.EARLIEST;
		// Parses the trimmed original rather than v; for a string of digits the two are identical.
		return new DefaultBlockParameterNumber(new BigInteger(literal.trim()));
	}

	/**
	 * Helper to send EIP-1559 or fallback to legacy
	 *
	 * @param function Function.
	 * @param data Input data.
	 * @return Transaction result.
	 *
	 * @throws IOException If there is a problem.
	 */
	private EthSendTransaction sendTx(final String function, final String data) throws IOException {
		// EIP-1559 is used only if the gas provider is a ContractEIP1559GasProvider, the manager
		// is a RawTransactionManager, and the provider reports EIP-1559 enabled. Otherwise a
		// legacy transaction with a single gas price is sent.
		if (gasProvider instanceof ContractEIP1559GasProvider eip &&
				txManager instanceof RawTransactionManager rtm &&
				eip.isEIP1559Enabled()) {
			// The function name lets the provider give per-function fees and gas limits; no ether
			// is attached, as the value is zero.
			return rtm.sendEIP1559Transaction(
					eip.getChainId(),
					eip.getMaxPriorityFeePerGas(function),
					eip.getMaxFeePerGas(function),
					gasProvider.getGasLimit(function),
					decryptionOracleContractAddress,
					data,
					BigInteger.ZERO
			);
		}
		return txManager.sendTransaction(
				gasProvider.getGasPrice(function),
				gasProvider.getGasLimit(function),
				decryptionOracleContractAddress,
				data,
				BigInteger.ZERO
		);
	}

	/**
	 * Only a RawTransactionManager exposes a sender address here; for any other manager null is
	 * returned.
	 */
	private String signerFromTxManager() {
		if (txManager instanceof RawTransactionManager rtm) {
			return rtm.getFromAddress();
		}
		return null;
	}

	/**
	 * Load last processed block from file.
	 *
	 * @return Block number.
	 */
	private BigInteger loadLastProcessedBlock() {
		try {
			// A missing or unreadable file means no saved position, and start() then uses the
			// configured default block.
			if (!Files.isReadable(stateFile)) return null;
			String s = Files.readString(stateFile).trim();
			// An empty file also means no saved position; non-numeric content throws and ends in
			// the catch below with the same result.
			if (s.isEmpty()) return null;
			return new BigInteger(s);
		} catch (Exception e) {
			logger.warn("Could not read last processed block from {} \u2013 starting at LATEST", stateFile, e);
			return null;
		}
	}

	/**
	 * Store last processed block into file.
	 *
	 * @param blockNumber Block number to store.
	 */
	private void storeLastProcessedBlock(final BigInteger blockNumber) {
		try {
			// Parent directories are created on each write, so the state directory need not exist
			// beforehand; a bare file name has no parent.
			Path parent = stateFile.getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			// Overwrites the file with the decimal block number, e.g. "10577123", the form
			// loadLastProcessedBlock parses; a failed write is logged and event handling
			// continues.
			Files.writeString(stateFile, blockNumber.toString());
		} catch (Exception e) {
			logger.error("Failed to store last processed block to {}", stateFile, e);
		}
	}
}
