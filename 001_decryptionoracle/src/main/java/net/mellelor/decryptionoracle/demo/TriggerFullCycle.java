/*
 * Starts one decryption round trip with a single transaction to the callback contract's runTest.
 * It passes the oracle address, a time-based request id, the callback address and the transaction
 * bytes. No encrypted key is fetched from the REST endpoint, so the key material has to be
 * produced further down the chain of calls. The callbackAddr, oracleAddr, txMgr and rp fields are
 * inherited from OnChainCallBase and must be ready before run is called.
 */
package net.mellelor.decryptionoracle.demo;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import net.mellelor.decryptionoracle.demo.base.OnChainCallBase;

import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.core.methods.response.TransactionReceipt;

public class TriggerFullCycle extends OnChainCallBase {
    /* --------------------------------------------------------------------------
    - PLEASE EDIT FOR YOUR TEST ENVIRONMENT
    -------------------------------------------------------------------------- */
    static final BigInteger GAS_PRICE   = BigInteger.valueOf(1_000_000_000L); // gWei
    static final BigInteger GAS_LIMIT   = BigInteger.valueOf(6_000_000L);    // to be safe

    public static void main(String[] args) throws Exception {

        System.out.println("This programs demoes the usage of the decryption"
                + " oracle and its interaction with a DLT.");
        System.out.println("IMPORTANT: Required:");
        System.out.println("- running DLT node");
        System.out.println("- deployment of the decryption oracle contract " +
                "on the DLT (use Deployer)");
        System.out.println("- running decryption oracle (connected to " +
                "decryption oracle contract)");
        System.out.println("_".repeat(79));

        TriggerFullCycle demo  = new TriggerFullCycle();
        demo.run();
    }

    public void run() throws Exception {

        /* --------------------------------------------------------------------------
        - DEMO
        -------------------------------------------------------------------------- */

        // ----------------------------
        // Inputs for THIS example's call to the decryption oracle
        // ----------------------------

        /*
            Invoke runTest(oracle, requestId, callbackContract, transaction)
            on the callback contract, which hands the request over to the
            decryption oracle contract.
         */

        System.out.println("  Calling runTest on our helper contract.");
        System.out.println("  The decryption oracle on chain will take over!");

        // The request id is the current time in milliseconds, so calls in the same millisecond
        // would share an id.
        BigInteger id = BigInteger.valueOf(System.currentTimeMillis());
        final String contract = "eip155:1:"+callbackAddr;
        final byte[] transaction = "3141".getBytes(StandardCharsets.UTF_8);

        // The selector comes from runTest(address,uint256,address,bytes). The callback address is
        // passed both as the recipient and as an argument. The output list is empty because no
        // return value is read from a transaction.
        Function reqFn = new Function(
                "runTest",
                Arrays.asList(
                        new Address(oracleAddr),
                        new Uint256(id),
                        new Address(callbackAddr),
                        new DynamicBytes(transaction)
                ),
                Collections.emptyList()
        );
        String data = FunctionEncoder.encode(reqFn);

        String txHash = txMgr.sendTransaction(
                GAS_PRICE,
                GAS_LIMIT,
                /*to*/ callbackAddr,
                /*data*/ data,
                /*value*/ BigInteger.ZERO
        ).getTransactionHash();

        // Mining only means the contract accepted the call; the oracle's response arrives later,
        // which is why the message below points to the Spring logs.
        TransactionReceipt rcpt = rp.waitForTransactionReceipt(txHash);
        System.out.println("  runTest() mined: " + rcpt.getTransactionHash());
        System.out.println("=".repeat(79));
        System.out.println("Now watch your Spring logs for DecryptionRequested and the callback releaseKey().");

    }

    private static String strip0x(String s)  { return s!=null && s.startsWith("0x") ? s.substring(2) : s; }
}
