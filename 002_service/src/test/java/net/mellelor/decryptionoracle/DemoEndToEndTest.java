/*
 * Drives the whole system: deploys the demo contracts, starts the service on them with both
 * listeners on and a fresh state file, runs the demo triggers, then waits for and checks the
 * resulting events, contract state, oracle balance and the status endpoint. The chain is queried
 * through the service's own Web3j bean, and event signatures are read from the listeners' private
 * Event fields by reflection, so the test follows their definitions.
 */
package net.mellelor.decryptionoracle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.mellelor.decryptionoracle.demo.DeployForDemo;
import net.mellelor.decryptionoracle.demo.TriggerFromChainDecryption;
import net.mellelor.decryptionoracle.demo.TriggerFullCycle;
import net.mellelor.decryptionoracle.demo.TriggerFullCyclePayable;
import net.mellelor.decryptionoracle.demo.service.CallbackEventListener;
import net.mellelor.decryptionoracle.keys.service.DecryptionOracleEventListener;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.web3j.abi.EventEncoder;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Event;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.EthFilter;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthLog;
import org.web3j.protocol.core.methods.response.Log;

/**
 * The demo jobs as a user runs them, against the dev chain (stubs/chain) and the service started
 * with the properties DeployForDemo prints; runs with 001_decryptionoracle as working directory.
 */
class DemoEndToEndTest {

	/**
	 * Where the started service stores its last handled block.
	 */
	private static final Path STATE_FILE = Path.of("target", "e2e-lastBlock");

	@Test
	void demosAreAnsweredByTheServiceOnChain() throws Exception {
		DeployForDemo.main(new String[0]);
		// Read relative to the working directory; it supplies the oracle and callback addresses
		// the service is pointed at.
		final JsonNode deployment = new ObjectMapper().readTree(Files.readString(Path.of("deployments", "besu-1337.json")));
		final String oracle = deployment.get("oracle").asText();
		final String callback = deployment.get("callback").asText();
		// Deleted first so the service starts from ethereum.fromBlock=1 instead of resuming from a
		// block stored by an earlier run.
		Files.deleteIfExists(STATE_FILE);

		// Closing the context at the end of the try stops the service and its listeners.
		try (ConfigurableApplicationContext service = SpringApplication.run(DecryptionOracleApplication.class,
				"--ethereum.contract=" + oracle, "--ethereum.fromBlock=1", "--ethereum.listener.enabled=true",
				"--ethereum.test.callback.contract=" + callback, "--ethereum.test.callback.fromBlock=1",
				"--ethereum.test.callback.listener.enabled=true", "--ethereum.stateFile=" + STATE_FILE)) {
			final Web3j web3j = service.getBean(Web3j.class);

			new TriggerFullCycle().run();
			new TriggerFromChainDecryption().run();

			// The full cycle: generated, verified, released; from chain: one released, one denied.
			final Map<String, Integer> expected = Map.of("ENCRYPTED_HASHED_KEY_GENERATED", 1, "ENCRYPTED_KEY_VERIFIED", 1,
					"KEY_RELEASED", 2, "DECRYPTION_DENIED", 1);
			Map<String, Integer> events = Map.of();
			// Polls once a second for up to 90 seconds until the counts equal expected exactly;
			// callbackEvents leaves out names with no logs, so an event that has not appeared yet
			// keeps the maps unequal.
			for (long end = System.currentTimeMillis() + 90_000; !events.equals(expected) && System.currentTimeMillis() < end; Thread.sleep(1_000)) {
				events = callbackEvents(web3j, callback, expected.keySet());
			}
			assertEquals(expected, events);

			new TriggerFullCyclePayable().run();

			final List<Log> requests = logs(web3j, oracle, (Event) ReflectionTestUtils.getField(DecryptionOracleEventListener.class, "DECRYPTION_REQUESTED"));
			// Topic 0 is the event signature and topic 2 the second indexed parameter, a
			// 66-character hex word; dropping "0x" and 24 zero digits leaves the 40-digit address.
			final String recorder = "0x" + requests.get(requests.size() - 1).getTopics().get(2).substring(26);
			// The recorder's state is read through eth_call view calls that take no arguments.
			assertEquals(BigInteger.valueOf(777), view(web3j, recorder, "lastConsumerId", new TypeReference<Uint256>() {}));
			assertEquals("K-example", view(web3j, recorder, "lastKey", new TypeReference<Utf8String>() {}));
			assertEquals(BigInteger.ONE, view(web3j, recorder, "releases", new TypeReference<Uint256>() {}));
			// No wei may remain on the oracle contract after the payable cycle.
			assertEquals(BigInteger.ZERO, web3j.ethGetBalance(oracle, DefaultBlockParameterName.LATEST).send().getBalance());

			final String status = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:8080/oracle/status")).build(),
					HttpResponse.BodyHandlers.ofString()).body();
			final JsonNode json = new ObjectMapper().readTree(status);
			// The whole body is the failure message, so a non-ok answer shows its details.
			assertEquals("ok", json.get("status").asText(), status);
			assertEquals("100000000000000", json.get("fees").get("decryptWei").asText());
		}
	}

	/** Counts the callback contract's events by the names CallbackEventListener defines them under. */
	private static Map<String, Integer> callbackEvents(final Web3j web3j, final String callback, final Iterable<String> names) throws IOException {
		// Map equality is by content, so this sorted TreeMap compares equal to the Map.of in the
		// test.
		final Map<String, Integer> counts = new TreeMap<>();
		for (String name : names) {
			final int count = logs(web3j, callback, (Event) ReflectionTestUtils.getField(CallbackEventListener.class, name)).size();
			if (count > 0) counts.put(name, count);
		}
		return counts;
	}

	private static List<Log> logs(final Web3j web3j, final String contract, final Event event) throws IOException {
		// All blocks from EARLIEST to LATEST, one address, with topic 0 fixed to the event's
		// signature hash.
		final EthFilter filter = new EthFilter(DefaultBlockParameterName.EARLIEST, DefaultBlockParameterName.LATEST, contract);
		filter.addSingleTopic(EventEncoder.encode(event));
		// ethGetLogs returns results that must be unwrapped from LogObject to Log.
		return web3j.ethGetLogs(filter).send().getLogs().stream().map(log -> (Log) ((EthLog.LogObject) log).get()).toList();
	}

	private static Object view(final Web3j web3j, final String contract, final String name, final TypeReference<?> type) throws IOException {
		final Function function = new Function(name, List.of(), List.of(type));
		final String value = web3j.ethCall(Transaction.createEthCallTransaction(null, contract, FunctionEncoder.encode(function)),
				DefaultBlockParameterName.LATEST).send().getValue();
		// The hex return value is decoded by the single output type, and its first value is
		// returned.
		return FunctionReturnDecoder.decode(value, function.getOutputParameters()).get(0).getValue();
	}
}
