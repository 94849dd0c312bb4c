/*
 * Runs two decryption requests end to end. For each request it first obtains an RSA-encrypted key
 * for a contract identifier from the oracle's REST endpoint. It then sends that key to the
 * callback contract's requestDecrypt, which passes it on to the on-chain oracle. The first key is
 * bound to the callback contract's own identifier. The second is bound to a different identifier
 * but is submitted through the same callback contract. The fields callbackAddr, oracleAddr, txMgr
 * and rp come from OnChainCallBase, so that base must be set up before run is called.
 */
package net.mellelor.decryptionoracle.demo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import net.mellelor.decryptionoracle.demo.base.OnChainCallBase;

import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.DynamicBytes;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.core.methods.response.TransactionReceipt;

public class TriggerFromChainDecryption extends OnChainCallBase {


    /* --------------------------------------------------------------------------
    - PLEASE EDIT FOR YOUR TEST ENVIRONMENT
    -------------------------------------------------------------------------- */
    static final String    RPC_URL     = "http://127.0.0.1:8545"; // your RPC / JSON-RPC endpoint
    static final BigInteger GAS_PRICE   = BigInteger.valueOf(1_000_000_000L); // gWei
    static final BigInteger GAS_LIMIT   = BigInteger.valueOf(6_000_000L);    // to be safe

    // PRIVATE KEY OF THE USER EXECUTING THIS SCRIPT FOR SIGNING (!)
    static final String    PRIVATE_KEY    = "YOUR_PRIVATE_KEY";

    /**
     * Names the file DeployForDemo writes when the chain id is 1337.
     */
    static final Path DEPLOY_JSON = Path.of("deployments", "besu-1337.json");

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

        TriggerFromChainDecryption demo  = new TriggerFromChainDecryption();
        demo.run();
    }

    public void run() throws Exception {

        // The identifier is "eip155:1:" followed by the callback address. The chain reference is
        // always 1 here, whatever chain the node reports.
        final String contract = "eip155:1:"+callbackAddr;
        // "3141" in UTF-8 is the four bytes 0x33 0x31 0x34 0x31. The same bytes are used when
        // generating the key and when requesting decryption.
        final byte[] transaction = "3141".getBytes(StandardCharsets.UTF_8);

        byte[] encryptedKeyForContract =
                encryptedKeyForContract(contract, transaction);

        runDecryptionForContract(encryptedKeyForContract, transaction);

        // Should fail since this key is generated for another contract
        // than the one requesting the decryption
        final String otherContract = "eip155:1:0x000";

        // Only the key generation changes for this call; the transaction is still sent to
        // callbackAddr with the same transaction bytes.
        runDecryptionForContract(encryptedKeyForContract(otherContract, transaction), transaction);

        System.out.println("=".repeat(79));
        System.out.println("Now watch your Spring logs for DecryptionRequested and the callback releaseKey().");
    }

    /**
     * Jackson writes the byte array as a Base64 string, so "3141" travels as "MzE0MQ==" in the
     * JSON body.
     */
    record GenerationRequest(String contract, byte[] transaction) {}


    private byte[] encryptedKeyForContract(String contract, byte[] transaction) throws IOException, InterruptedException {
        System.out.println("Asking the decryption oracles ReST endpoint for an encrypted key.");
        final GenerationRequest dto = new GenerationRequest(contract, transaction);

        String json = new ObjectMapper().writeValueAsString(dto);

        // The endpoint is fixed to localhost:8080 and does not depend on RPC_URL.
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://localhost:8080/rsa/generate-encrypted-hashed-key"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build();

        HttpResponse<String> resp = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
        // The status code is printed but not checked; a non-JSON body makes readTree below throw.
        System.out.println(resp.statusCode() + " " + resp.body());

        ObjectMapper om = new ObjectMapper();
        JsonNode gen = om.readTree(resp.body());

        // binaryValue decodes the Base64 text back into bytes. A missing field makes get return
        // null, and the call then throws NullPointerException.
        byte[] encryptedKey = gen.get("encryptedKey").binaryValue();
        byte[] hashedKey    = gen.get("hashedKey").binaryValue();

        System.out.println("  encryptedKey: " + Arrays.toString(encryptedKey));
        System.out.println("  hashedKey   : " + Arrays.toString(hashedKey));
        System.out.println("_".repeat(79));

        // Only the encrypted key is passed on; the hash is printed for comparison with the oracle
        // logs.
        return encryptedKey;
    }


    public void runDecryptionForContract(byte[] encryptedKey, byte[] transaction) throws Exception {

        /* --------------------------------------------------------------------------
        - DEMO
        -------------------------------------------------------------------------- */

        // ----------------------------
        // Inputs for THIS example's call to the decryption oracle
        // ----------------------------

        /*
            Invoke requestDecrypt(oracle, requestId, encryptedKey, transaction)
            on the callback contract, which hands the request over to the
            decryption oracle contract.
         */

        System.out.println("  Calling requestDecrypt on our helper contract with " +
                "the encrypted key.");
        System.out.println("  receiverContract: " + callbackAddr);
        System.out.println("  The decryption oracle on chain will take over!");

        // The request id is the current time in milliseconds, so two requests within the same
        // millisecond would share an id.
        BigInteger id = BigInteger.valueOf(System.currentTimeMillis());

        // The encoded call is the 4-byte selector of requestDecrypt(address,uint256,bytes,bytes)
        // followed by the ABI-encoded arguments. The output list is empty because a transaction's
        // return value is not read back.
        Function reqFn = new Function(
                "requestDecrypt",
                Arrays.asList(new Address(oracleAddr), new Uint256(id), new DynamicBytes(encryptedKey), new DynamicBytes(transaction)),
                Collections.emptyList()
        );
        String data = FunctionEncoder.encode(reqFn);

        // The transaction goes to the callback contract, not to the oracle; the callback contract
        // forwards the request to the oracle address passed in the call.
        String txHash = txMgr.sendTransaction(
                GAS_PRICE,
                GAS_LIMIT,
                /*to*/ callbackAddr,
                /*data*/ data,
                /*value*/ BigInteger.ZERO
        ).getTransactionHash();

        // The receipt only shows that the request was mined. The oracle's decryption and the
        // releaseKey callback happen later, outside this process.
        TransactionReceipt rcpt = rp.waitForTransactionReceipt(txHash);
        System.out.println("  requestDecrypt() mined: " + rcpt.getTransactionHash());
        System.out.println("_".repeat(79));
    }

    private static String strip0x(String s)  { return s!=null && s.startsWith("0x") ? s.substring(2) : s; }
}
