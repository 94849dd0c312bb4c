/*
 * A Spring bean, created only when the test callback listener property is "true", that watches one
 * callback contract for four events and logs their decoded fields. start() opens one log
 * subscription per event through Web3JListener. Each subscription compares the log's first topic
 * with that event's signature hash and passes matching logs to a handler. Each handler ABI-decodes
 * the log data into typed values and logs them. stop() closes the handles, and the volatile
 * running flag reports this state to the container.
 */
package net.mellelor.decryptionoracle.demo.service;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.mellelor.decryptionoracle.decryption.keys.Util;
import net.mellelor.decryptionoracle.web3j.Web3JListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;
import org.web3j.abi.EventEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.Event;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.core.methods.response.Log;
import org.web3j.tx.TransactionManager;
import org.web3j.tx.gas.ContractGasProvider;

/**
 * The property condition is checked when the context is built. If it is absent or any other value,
 * no bean exists and none of the subscriptions below is opened.
 */
@Component
@ConditionalOnProperty(name = "ethereum.test.callback.listener.enabled", havingValue = "true")
public class CallbackEventListener implements SmartLifecycle {

    private static final Logger logger = LoggerFactory.getLogger(CallbackEventListener.class);

    // KeyReleased(sender, requestId, key)
    private static final Event KEY_RELEASED = new Event("KeyReleased",
            Arrays.asList(
                    TypeReference.create(Address.class),
                    TypeReference.create(Uint256.class),
                    TypeReference.create(DynamicBytes.class)));

    // DecryptionDenied(sender, requestId)
    private static final Event DECRYPTION_DENIED = new Event("DecryptionDenied",
            Arrays.asList(
                    TypeReference.create(Address.class),
                    TypeReference.create(Uint256.class)));

    // EncryptedKeyVerified(sender, requestId, encryptedKey, hashedKey, contract, transaction)
    private static final Event ENCRYPTED_KEY_VERIFIED = new Event("EncryptedKeyVerified",
            Arrays.asList(
                    TypeReference.create(Address.class),   // sender
                    TypeReference.create(Uint256.class),   // requestId
                    TypeReference.create(DynamicBytes.class), // encryptedKey
                    TypeReference.create(DynamicBytes.class), // hashedKey
                    TypeReference.create(Address.class),   // contract
                    TypeReference.create(DynamicBytes.class)  // transaction
            ));

    // EncryptedHashedKeyGenerated(sender, requestId, encryptedKey, hashedKey, contract, transaction)
    private static final Event ENCRYPTED_HASHED_KEY_GENERATED = new Event("EncryptedHashedKeyGenerated",
            Arrays.asList(
                    TypeReference.create(Address.class),   // sender
                    TypeReference.create(Uint256.class),   // requestId
                    TypeReference.create(DynamicBytes.class), // encryptedKey
                    TypeReference.create(DynamicBytes.class), // hashedKey
                    TypeReference.create(Address.class),   // contract
                    TypeReference.create(DynamicBytes.class)  // transaction
            ));


    /**
     * Opens the log subscriptions; each call returns a handle kept in one of the fields below.
     */
    private final Web3JListener core;
    private final TransactionManager txManager;
    private final ContractGasProvider gasProvider;

    private final String callbackContractAddress; // the IDecryptionOracleCallback instance
    /**
     * First block of every subscription, so events already on chain from that block onward are
     * delivered again on each start. The default is 1 when the property is unset.
     */
    private final BigInteger fromBlock;

    /**
     * These four handles are assigned in start() and closed and cleared in stop(); null means that
     * subscription is not open.
     */
    private Web3JListener.ListenerHandle handleKeyGenerated;
    private Web3JListener.ListenerHandle handleKeyVerified;
    private Web3JListener.ListenerHandle handleKeyReleased;
    private Web3JListener.ListenerHandle handleDecryptionDenied;

    /**
     * Volatile because isRunning() may be read by a container thread other than the one that
     * called start() or stop().
     */
    private volatile boolean running;

    public CallbackEventListener(
            Web3JListener core,
            TransactionManager txManager,
            ContractGasProvider gasProvider,
            @Value("${ethereum.test.callback.contract}") String contractAddress,
            @Value("${ethereum.test.callback.fromBlock:1}") BigInteger fromBlock) {
        // Any null argument fails bean creation here with a NullPointerException, before any
        // subscription exists.
        this.core = Objects.requireNonNull(core);
        this.txManager = Objects.requireNonNull(txManager);
        this.gasProvider = Objects.requireNonNull(gasProvider);
        this.callbackContractAddress = Objects.requireNonNull(contractAddress);
        this.fromBlock = Objects.requireNonNull(fromBlock);
    }

    // -------------------- Lifecycle --------------------

    @Override public boolean isAutoStartup() { return true; }
    /**
     * Phase 0 puts this bean in the same start and stop group as beans that use the default
     * SmartLifecycle phase.
     */
    @Override public int getPhase() { return 0; }
    @Override public boolean isRunning() { return running; }

    @Override
    public void start() {
        // Makes a second start() a no-op, so duplicate subscriptions and overwritten handles do
        // not occur.
        if (running) return;

        logger.info("Starting event listening on IDecryptionOracleCallback at {} (from block {}).",
                callbackContractAddress, fromBlock);

        // EventEncoder hashes the canonical signature, here KeyReleased(address,uint256,bytes),
        // into the hex string that appears as topic 0 of matching logs.
        final String topic0KeyReleased = EventEncoder.encode(KEY_RELEASED);
        this.handleKeyReleased = core.listenToLogs(
                callbackContractAddress,
                fromBlock,
                log -> {
                    // Only the contract address and start block are passed to listenToLogs. This
                    // lambda therefore does its own filtering: logs with no topics cannot match
                    // and are dropped.
                    if (log.getTopics() == null || log.getTopics().isEmpty()) return;
                    // The comparison ignores case because the same hash can arrive from the node
                    // in a different hex case.
                    if (!topic0KeyReleased.equalsIgnoreCase(log.getTopics().get(0))) return;
                    onKeyReleased(log);
                },
                this::handleError
        );

        final String topic0DecryptionDenied = EventEncoder.encode(DECRYPTION_DENIED);
        this.handleDecryptionDenied = core.listenToLogs(
                callbackContractAddress,
                fromBlock,
                log -> {
                    if (log.getTopics() == null || log.getTopics().isEmpty()) return;
                    if (!topic0DecryptionDenied.equalsIgnoreCase(log.getTopics().get(0))) return;
                    onDecryptionDenied(log);
                },
                this::handleError
        );

        final String topic0EncryptedKeyVerified = EventEncoder.encode(ENCRYPTED_KEY_VERIFIED);
        this.handleKeyVerified = core.listenToLogs(
                callbackContractAddress,
                fromBlock,
                log -> {
                    if (log.getTopics() == null || log.getTopics().isEmpty()) return;
                    if (!topic0EncryptedKeyVerified.equalsIgnoreCase(log.getTopics().get(0))) return;
                    onKeyVerified(log);
                },
                this::handleError
        );

        final String topic0EncryptedHashedKeyGenerated = EventEncoder.encode(ENCRYPTED_HASHED_KEY_GENERATED);
        this.handleKeyGenerated = core.listenToLogs(
                callbackContractAddress,
                fromBlock,
                log -> {
                    if (log.getTopics() == null || log.getTopics().isEmpty()) return;
                    if (!topic0EncryptedHashedKeyGenerated.equalsIgnoreCase(log.getTopics().get(0))) return;
                    onKeyGenerated(log);
                },
                this::handleError
        );

        // Set only after all four listenToLogs calls return. If one of them throws, running stays
        // false, but the handles assigned before it remain and are still closed by stop().
        running = true;
    }

    @Override
    public void stop() {
        // Each handle is cleared after close, so a repeated stop() skips it and a later start()
        // can open it again.
        if (handleKeyReleased != null) { handleKeyReleased.close(); handleKeyReleased = null; }
        if (handleDecryptionDenied != null) { handleDecryptionDenied.close(); handleDecryptionDenied = null; }
        if (handleKeyVerified != null) { handleKeyVerified.close(); handleKeyVerified = null; }
        if (handleKeyGenerated != null) { handleKeyGenerated.close(); handleKeyGenerated = null; }
        running = false;
    }

    // -------------------- Handlers --------------------

    private void onKeyReleased(Log log) {
        try {
            // Every parameter of KEY_RELEASED is declared without the indexed flag, so
            // getNonIndexedParameters returns all three. The data field therefore holds sender, id
            // and key in that order, which the indices below rely on.
            List<Type> decoded = FunctionReturnDecoder.decode(log.getData(), KEY_RELEASED.getNonIndexedParameters());
            Address sender = (Address) decoded.get(0);
            Uint256 id = (Uint256) decoded.get(1);
            DynamicBytes key = (DynamicBytes) decoded.get(2);

            // Only the id is converted to a number; the sender is logged as the address string and
            // the key as hex.
            logger.info("KeyReleased: sender={}, id={}, key={}",
                    sender.getValue(), id.getValue(), Util.getHexTrimmed(key.getValue()));

        } catch (Exception e) {
            // Any decode or cast failure is logged and swallowed here. It never reaches
            // handleError, and the subscription keeps delivering later logs.
            logger.error("Error handling DecryptionRequested log.", e);
        }
    }

    private void onDecryptionDenied(Log log) {
        try {
            // Two static fields, so the data is two 32-byte words: sender, then id.
            List<Type> decoded = FunctionReturnDecoder.decode(log.getData(),
                    DECRYPTION_DENIED.getNonIndexedParameters());
            Address sender = (Address) decoded.get(0);
            Uint256 id = (Uint256) decoded.get(1);

            logger.info("DecryptionDenied: sender={}, id={}", sender.getValue(), id.getValue());

        } catch (Exception e) {
            logger.error("Error handling DecryptionRequested log.", e);
        }
    }

    /**
     * The four DynamicBytes fields are stored in the data as offsets into a tail section. The
     * decoder follows those offsets, so the list order matches the declaration order, not the byte
     * layout.
     */
    private void onKeyVerified(Log log) {
        try {
            List<Type> decoded = FunctionReturnDecoder.decode(log.getData(),
                    ENCRYPTED_KEY_VERIFIED.getNonIndexedParameters());

            Address sender = (Address) decoded.get(0);
            Uint256 id = (Uint256) decoded.get(1);
            DynamicBytes encryptedKey = (DynamicBytes) decoded.get(2);
            DynamicBytes hashedKey = (DynamicBytes) decoded.get(3);
            Address contract = (Address) decoded.get(4);
            DynamicBytes transaction = (DynamicBytes) decoded.get(5);

            // encryptedKey goes through getHexTrimmed, while hashedKey and transaction go through
            // getHex, so their printed forms may differ.
            logger.info("KeyVerified: sender={}, id={}, encryptedKey={}, hashedKey={}, contract={}, transaction={}",
                    sender.getValue(),
                    id.getValue(),
                    Util.getHexTrimmed(encryptedKey.getValue()),
                    Util.getHex(hashedKey.getValue()),
                    contract.getValue(),
                    Util.getHex(transaction.getValue()));

        } catch (Exception e) {
            logger.error("Error handling DecryptionRequested log.", e);
        }
    }

    /**
     * Uses the same six-field layout as onKeyVerified. Only the event signature, and so topic 0,
     * tells the two events apart.
     */
    private void onKeyGenerated(Log log) {
        try {
            List<Type> decoded = FunctionReturnDecoder.decode(log.getData(),
                    ENCRYPTED_HASHED_KEY_GENERATED.getNonIndexedParameters());

            Address sender = (Address) decoded.get(0);
            Uint256 id = (Uint256) decoded.get(1);
            DynamicBytes encryptedKey = (DynamicBytes) decoded.get(2);
            DynamicBytes hashedKey = (DynamicBytes) decoded.get(3);
            Address contract = (Address) decoded.get(4);
            DynamicBytes transaction = (DynamicBytes) decoded.get(5);

            // Logs the same fields in the same form as onKeyVerified, under a KeyGenerated label.
            logger.info("KeyGenerated: sender={}, id={}, encryptedKey={}, hashedKey={}, contract={}, transaction={}",
                    sender.getValue(),
                    id.getValue(),
                    Util.getHexTrimmed(encryptedKey.getValue()),
                    Util.getHex(hashedKey.getValue()),
                    contract.getValue(),
                    Util.getHex(transaction.getValue()));

        } catch (Exception e) {
            logger.error("Error handling DecryptionRequested log.", e);
        }
    }

    /**
     * Given to every subscription as its error callback, so a failure in any of the four streams
     * ends up here. It only logs: running stays true, and the handle is neither closed nor
     * reopened.
     */
    private void handleError(Throwable t) {
        logger.error("Error in CallbackEventListener stream.", t);
    }
}
