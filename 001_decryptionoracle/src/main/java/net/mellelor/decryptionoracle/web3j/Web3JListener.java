/*
 * Wraps web3j's log flowable: each call opens a filter on one contract address from a chosen block
 * up to the latest, passes every matching log to onLog and any failure to onError, and returns a
 * handle whose close disposes the Rx subscription.
 */
package net.mellelor.decryptionoracle.web3j;

import java.math.BigInteger;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameter;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.EthFilter;
import org.web3j.protocol.core.methods.response.Log;

import io.reactivex.disposables.Disposable;

/**
 * Subscribes to the logs of a contract: the past ones from a given block, then the new ones.
 */
@Component
public class Web3JListener
{
	/** Ends a subscription. */
	public interface ListenerHandle extends AutoCloseable
	{
		/**
		 * Redeclared without a throws clause, so a handle can sit in try-with-resources without
		 * catching Exception.
		 */
		@Override
		void close();
	}

	private final Web3j web3j;

	public Web3JListener(final Web3j web3j) {
		this.web3j = web3j;
	}

	public ListenerHandle listenToLogs(
			final String address,
			final DefaultBlockParameter fromBlock,
			final Consumer<Log> onLog,
			final Consumer<Throwable> onError
	) {
		final EthFilter filter = new EthFilter(fromBlock, DefaultBlockParameterName.LATEST, address);
		final Disposable subscription = web3j.ethLogFlowable(filter).subscribe(onLog::accept, onError::accept);
		return subscription::dispose;
	}

	public ListenerHandle listenToLogs(
			final String address,
			final BigInteger fromBlock,
			final Consumer<Log> onLog,
			final Consumer<Throwable> onError
	) {
		// Turns a plain block number, such as 1, into a block parameter and delegates.
		return listenToLogs(address, DefaultBlockParameter.valueOf(fromBlock), onLog, onError);
	}
}
