/*
 * Replaces the node, the log subscription and the transaction manager with mocks, captures the log
 * consumer the listener registers on each start, and feeds it hand-built logs. Each test checks
 * the call data sent to the oracle contract: a decryption released or refused, a verification
 * answered, a key generated for a receiver, and the block a restart resumes from.
 */
package net.mellelor.decryptionoracle.keys.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.mellelor.decryptionoracle.decryption.DecryptionOracle;
import net.mellelor.decryptionoracle.decryption.keys.KeyVerification;
import net.mellelor.decryptionoracle.web3j.Web3JListener;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.util.ReflectionTestUtils;
import org.web3j.abi.EventEncoder;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeEncoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.Utils;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.Event;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.crypto.Hash;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameter;
import org.web3j.protocol.core.methods.response.EthSendTransaction;
import org.web3j.protocol.core.methods.response.Log;
import org.web3j.tx.TransactionManager;

/**
 * The listener as the application wires it, with the real key service, on logs built from the
 * listener's own event definitions; the fulfilments it sends are decoded.
 */
@SpringBootTest(properties = {
		"ethereum.listener.enabled=true",
		"ethereum.contract=" + DecryptionOracleEventListenerTest.ORACLE,
		"ethereum.fromBlock=1",
		"ethereum.stateFile=" + DecryptionOracleEventListenerTest.STATE_FILE})
class DecryptionOracleEventListenerTest {

	// Lower-case and matched exactly, both as the subscribed address and as the transaction
	// target, so the listener passes the configured address on unchanged.
	static final String ORACLE = "0x42699a7612a82f1d9c36148af9c77354759b210b";
	static final String STATE_FILE = "target/listener-test-lastBlock";
	private static final String CALLBACK = "0xa50a51c09a5c451c52bb714527e1974b686d8e77";
	private static final byte[] TRANSACTION = "3141".getBytes(StandardCharsets.UTF_8);

	// Mocks replace these beans in the context, so no node is contacted and every sent transaction
	// is captured.
	@MockitoBean private Web3j web3j;
	@MockitoBean private Web3JListener web3JListener;
	@MockitoBean private TransactionManager txManager;
	@Autowired private DecryptionOracle decryptionOracle;
	@Autowired private DecryptionOracleEventListener listener;

	private Consumer<Log> onLog;

	/** Restarts the listener, so that this test gets its log consumer. */
	@BeforeEach
	@SuppressWarnings("unchecked")
	void restart() throws Exception {
		// Stubbed before the restart so each fulfilment gets a send result carrying a transaction
		// hash.
		final EthSendTransaction sent = new EthSendTransaction();
		sent.setResult("0x01");
		when(txManager.sendTransaction(any(), any(), any(), any(), any())).thenReturn(sent);
		listener.stop();
		listener.start();
		final ArgumentCaptor<Consumer<Log>> consumer = ArgumentCaptor.forClass(Consumer.class);
		// atLeastOnce because the application's own start may also have subscribed; getValue
		// returns the last consumer captured, the one from this restart.
		verify(web3JListener, atLeastOnce()).listenToLogs(eq(ORACLE), any(DefaultBlockParameter.class), consumer.capture(), any());
		onLog = consumer.getValue();
	}

	@Test
	void decryptionRequestedReleasesTheKeyOnlyToItsOwnContract() throws Exception {
		// Bound to the CAIP-10 form of CALLBACK with upper-case hex digits; releasing it to the
		// lower-case CALLBACK tests the prefix-stripping, case-insensitive match.
		final byte[] encryptedKey = decryptionOracle.generateEncryptedHashedKey("eip155:1:" + CALLBACK.toUpperCase().replace("0X", "0x"), TRANSACTION).getEncryptedKey();
		final byte[] otherKey = decryptionOracle.generateEncryptedHashedKey("eip155:1:0x000", TRANSACTION).getEncryptedKey();

		onLog.accept(log("DECRYPTION_REQUESTED", 10, new Address(CALLBACK), new Uint256(7), new DynamicBytes(encryptedKey),
				new Address(CALLBACK), new DynamicBytes(TRANSACTION), new Uint256(3)));
		onLog.accept(log("DECRYPTION_REQUESTED", 11, new Address(CALLBACK), new Uint256(8), new DynamicBytes(otherKey),
				new Address(CALLBACK), new DynamicBytes(TRANSACTION), new Uint256(4)));

		// The refused request still gets a fulfillDecryption, with empty bytes; the trailing
		// Uint256 of each log (3, 4) comes back as the first argument, and order and count must
		// match.
		assertEquals(List.of(
				fulfilment("fulfillDecryption", new Uint256(3), new DynamicBytes(decryptionOracle.decrypt(encryptedKey))),
				fulfilment("fulfillDecryption", new Uint256(4), new DynamicBytes(new byte[0]))),
				sentData(2));
	}

	@Test
	void verificationRequestedSendsHashContractAndTransaction() throws Exception {
		// Generated for the plain address; the real verify supplies the hash the fulfilment must
		// carry.
		final byte[] encryptedKey = decryptionOracle.generateEncryptedHashedKey(CALLBACK, TRANSACTION).getEncryptedKey();
		final KeyVerification verification = decryptionOracle.verify(encryptedKey);

		onLog.accept(log("VERIFICATION_REQUESTED", 12, new Address(CALLBACK), new Uint256(7), new DynamicBytes(encryptedKey),
				new Address(CALLBACK), new Uint256(5)));

		// The fulfilment echoes the encrypted key and adds its hash, contract and transaction
		// after request id 5.
		assertEquals(List.of(fulfilment("fulfillVerification", new Uint256(5), new DynamicBytes(encryptedKey),
				new DynamicBytes(verification.getHashedKey()), new Address(CALLBACK), new DynamicBytes(TRANSACTION))),
				sentData(1));
	}

	@Test
	@SuppressWarnings("rawtypes")
	void generationRequestedSendsAKeyForTheReceiverContract() throws Exception {
		// Lower-case because the decoded Address argument below is compared to it as a string.
		final String receiver = "0x627306090abab3a6e1400e9345bc60c78a8bef57";
		onLog.accept(log("GENERATION_REQUESTED", 13, new Address(CALLBACK), new Uint256(7), new Address(CALLBACK),
				new Address(receiver), new DynamicBytes(TRANSACTION), new Uint256(6)));

		final String data = sentData(1).get(0);
		final List<TypeReference<?>> parameters = List.of(new TypeReference<Uint256>() {}, new TypeReference<DynamicBytes>() {},
				new TypeReference<DynamicBytes>() {}, new TypeReference<Address>() {}, new TypeReference<DynamicBytes>() {});
		// The first 10 characters are "0x" and the 4-byte function selector, the start of the
		// keccak hash of the signature.
		assertEquals(Hash.sha3String("fulfillEncryptedHashedKeyGeneration(uint256,bytes,bytes,address,bytes)").substring(0, 10),
				data.substring(0, 10));
		// The rest is the ABI-encoded argument list, which decodes like a return tuple of the same
		// types.
		final List<Type> sent = FunctionReturnDecoder.decode(data.substring(10), Utils.convert(parameters));
		// The sent key is opened with the real oracle to read back the contract and transaction it
		// was generated for.
		final KeyVerification verification = decryptionOracle.verify((byte[]) sent.get(1).getValue());

		assertEquals(BigInteger.valueOf(6), sent.get(0).getValue());
		assertArrayEquals(verification.getHashedKey(), (byte[]) sent.get(2).getValue());
		assertEquals(receiver, verification.getContract());
		assertEquals(receiver, sent.get(3).getValue());
		assertArrayEquals(TRANSACTION, verification.getTransaction());
		assertArrayEquals(TRANSACTION, (byte[]) sent.get(4).getValue());
	}

	@Test
	@SuppressWarnings("unchecked")
	void aNewStartResumesFromTheBlockOfTheLastHandledLog() throws Exception {
		onLog.accept(log("VERIFICATION_REQUESTED", 4242, new Address(CALLBACK), new Uint256(7),
				new DynamicBytes(new byte[] {1, 2, 3}), new Address(CALLBACK), new Uint256(5)));
		// The block is recorded even though these bytes are no key from the oracle.
		assertEquals("4242", Files.readString(Path.of(STATE_FILE)));

		listener.stop();
		listener.start();

		final ArgumentCaptor<DefaultBlockParameter> from = ArgumentCaptor.forClass(DefaultBlockParameter.class);
		verify(web3JListener, atLeastOnce()).listenToLogs(eq(ORACLE), from.capture(), any(Consumer.class), any());
		// The restart resumes from the recorded block itself: 4242 is 0x1092 (4096 + 9·16 + 2),
		// not the next block.
		assertEquals("0x1092", from.getValue().getValue());
	}

	/** A log of one of the listener's events, with values in the event's order. */
	@SuppressWarnings("rawtypes")
	private static Log log(final String eventName, final long block, final Type... values) {
		// Reads the listener's private static Event field, so changes to its event definitions
		// carry over to these logs.
		final Event event = (Event) ReflectionTestUtils.getField(DecryptionOracleEventListener.class, eventName);
		final List<String> topics = new ArrayList<>(List.of(EventEncoder.encode(event)));
		final List<Type> data = new ArrayList<>();
		for (int i = 0; i < values.length; i++) {
			if (event.getParameters().get(i).isIndexed()) {
				// Indexed values go into topics ABI-encoded, the rest into the data part, in the
				// event's parameter order.
				topics.add("0x" + TypeEncoder.encode(values[i]));
			} else {
				data.add(values[i]);
			}
		}
		final Log log = new Log();
		log.setTopics(topics);
		// encodeConstructor ABI-encodes the values without a function selector, which is the
		// layout of log data.
		log.setData("0x" + FunctionEncoder.encodeConstructor(data));
		log.setBlockNumber("0x" + Long.toHexString(block));
		return log;
	}

	@SuppressWarnings("rawtypes")
	private static String fulfilment(final String name, final Type... values) {
		// Call data with selector and ABI-encoded arguments, as the listener is expected to send
		// it.
		return FunctionEncoder.encode(new Function(name, Arrays.asList(values), List.of()));
	}

	private List<String> sentData(final int count) throws Exception {
		final ArgumentCaptor<String> data = ArgumentCaptor.forClass(String.class);
		// Exactly count sends to the oracle with zero value; gas price and limit are not checked.
		verify(txManager, times(count)).sendTransaction(any(), any(), eq(ORACLE), data.capture(), eq(BigInteger.ZERO));
		return data.getAllValues();
	}
}
