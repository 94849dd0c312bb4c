/*
 * Deploys the demo contracts to a local node and prints the settings the Spring side needs to
 * reach them. Both Solidity sources are compiled with a local solc before any transaction is sent,
 * so a compile error stops the run before gas is spent. The oracle contract is deployed next, with
 * the signer's address passed as both constructor arguments, and its address is checked for code.
 * The callback contract follows. The web3 client, the signing transaction manager and the receipt
 * poller are created once and shared by both deployments. The addresses and transaction hashes are
 * then written to a JSON file and printed as application properties.
 */
package net.mellelor.decryptionoracle.demo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import net.mellelor.decryptionoracle.demo.service.CallbackEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.datatypes.Address;
import org.web3j.crypto.Credentials;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.admin.Admin;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.response.EthGetCode;
import org.web3j.protocol.core.methods.response.TransactionReceipt;
import org.web3j.protocol.http.HttpService;
import org.web3j.tx.RawTransactionManager;
import org.web3j.tx.response.PollingTransactionReceiptProcessor;
import org.web3j.tx.response.TransactionReceiptProcessor;

public class DeployForDemo {

    /**
     * The logger takes CallbackEventListener's category, so its one message appears under that
     * name; all other progress goes to stdout.
     */
    private static final Logger logger = LoggerFactory.getLogger(CallbackEventListener.class);

    /* --------------------------------------------------------------------------
    - PLEASE EDIT FOR YOUR TEST ENVIRONMENT
    -------------------------------------------------------------------------- */
    static final String    RPC_URL     = "http://127.0.0.1:8545"; // your RPC / JSON-RPC endpoint
    /**
     * Gas price is given in wei: 1_000_000_000 wei is one gwei per gas unit. Together with
     * GAS_LIMIT, one transaction can cost at most 6_000_000 × 10^9 wei = 6 × 10^15 wei, or 0.006
     * ether.
     */
    static final BigInteger GAS_PRICE   = BigInteger.valueOf(1_000_000_000L); // gWei
    /**
     * Both deployments use this one limit; a contract creation that needs more gas reverts and
     * leaves no code at its address.
     */
    static final BigInteger GAS_LIMIT   = BigInteger.valueOf(6_000_000L);    // to be safe

    // PRIVATE KEY OF THE USER EXECUTING THIS SCRIPT FOR SIGNING (!)
    static final String    PRIVATE_KEY    = "0x881b184075d56f305f0f329f456fc50455eb416c9e945014ced6356501381fec";

    /** Source root containing the .sol file(s) */
    static final Path SOL_SRC_DIR = Paths.get("src/main/solidity");
    /** Where solc writes .abi/.bin */
    static final Path SOL_OUT_DIR = Paths.get("target/solc");
    /** Solidity file names */
    static final String ORACLE_SOL   = "DecryptionOracle.sol";
    /**
     * These names are resolved against SOL_SRC_DIR. The .bin files read back later take solc's
     * per-contract names, so each contract name must match the name used in the code that reads
     * it.
     */
    static final String CALLBACK_SOL = "DummyDecryptionOracleCallback.sol";

    public static void main(String[] args) throws Exception {

        // Both clients talk to the same endpoint; Admin is used here only to read the chain id.
        Web3j web3 = Web3j.build(new HttpService(RPC_URL));
        Admin admin = Admin.build(new HttpService(RPC_URL));
        String clientVer = web3.web3ClientVersion().send().getWeb3ClientVersion();
        // The chain id is used twice: to sign transactions and to name the deployment file.
        long chainId = admin.ethChainId().send().getChainId().longValue();
        System.out.println("Connected to: " + clientVer + " chainId=" + chainId);

        // ---------- signer ----------
        Credentials creds = Credentials.create(PRIVATE_KEY);
        // Transactions are signed locally with creds and sent raw, so the node does not need to
        // hold the account.
        RawTransactionManager txMgr =
                new RawTransactionManager(web3, creds, chainId);

        // Poll every 2s, up to 120 attempts
        TransactionReceiptProcessor rp =
                new PollingTransactionReceiptProcessor(web3, 2_000, 120);

        // The operator and the treasury are both the signing account, so the printed sender key
        // also controls both oracle roles.
        String oracleOperatorAddress = creds.getAddress();
        String treasuryAddress       = creds.getAddress();
        System.out.println("Oracle operator (constructor arg): " + oracleOperatorAddress);
        System.out.println("Treasury        (constructor arg): " + treasuryAddress);


        // ---------- 1) Compile the contracts ----------
        compileWithSolc(ORACLE_SOL);
        compileWithSolc(CALLBACK_SOL);

        // trim drops solc's trailing newline, which would otherwise end up inside the hex data of
        // the creation transaction.
        String oracleBinRaw = Files.readString(SOL_OUT_DIR.resolve("DecryptionOracle.bin")).trim();

        // 2) Encode oracle constructor (address,address) and append

        String ctorArgs = FunctionEncoder.encodeConstructor(
                Arrays.asList(new Address(oracleOperatorAddress), new Address(treasuryAddress))
        );

        // Creation data is the bytecode followed by the ABI-encoded arguments. Each address is
        // padded to a 32-byte word, so two addresses add 128 hex characters after the bytecode.
        String oracleCreateData = hexConcat(oracleBinRaw, ctorArgs);

        // A null recipient makes this a contract creation; the new address is only known from the
        // receipt.
        String txHashOracle =
                txMgr.sendTransaction(
                        GAS_PRICE,
                        GAS_LIMIT,
                        /*to*/  null,              // null => contract creation
                        /*data*/oracleCreateData,
                        /*value*/ BigInteger.ZERO
                ).getTransactionHash();

        // Polling blocks for up to 120 tries 2 s apart, about 240 s, before giving up.
        TransactionReceipt oracleRcpt = rp.waitForTransactionReceipt(txHashOracle);
        String oracleAddr = oracleRcpt.getContractAddress();
        System.out.println("DecryptionOracle deployed @ " + oracleAddr);
        logger.info("DecryptionOracleContract deployed at {}", oracleAddr);

        // Quick sanity check: code not empty
        EthGetCode code = web3.ethGetCode(oracleAddr, DefaultBlockParameterName.LATEST).send();
        // A node answers "0x" for an address without code, which is what a reverted or out-of-gas
        // constructor leaves behind.
        if ("0x".equalsIgnoreCase(code.getCode())) {
            throw new IllegalStateException("No code at oracle address (check solc --evm-version=paris and Besu config).");
        }

        // ---------- 3) Deploy DummyDecryptionOracleCallback ----------
        String cbBin = Files.readString(SOL_OUT_DIR.resolve("DummyDecryptionOracleCallback.bin")).trim();
        // The callback contract takes no constructor arguments, so its bytecode only needs the 0x
        // prefix.
        String txHashCb =
                txMgr.sendTransaction(
                        GAS_PRICE, GAS_LIMIT, /*to*/ null, /*data*/ ensure0x(cbBin), /*value*/ BigInteger.ZERO
                ).getTransactionHash();

        TransactionReceipt cbRcpt = rp.waitForTransactionReceipt(txHashCb);
        String cbAddr = cbRcpt.getContractAddress();
        System.out.println("DummyCallback deployed @ " + cbAddr);

        // ---------- 4) Persist deployment JSON for tests ----------
        Path deployJson = Paths.get("deployments", "besu-" + chainId + ".json");
        // The path is relative to the working directory. Rerunning on the same chain overwrites
        // the earlier file.
        Files.createDirectories(deployJson.getParent());
        ObjectMapper om = new ObjectMapper();
        ObjectNode root = om.createObjectNode();
        root.put("chainId",        chainId);
        root.put("oracle",         oracleAddr);
        root.put("callback",       cbAddr);
        root.put("oracleTx",       txHashOracle);
        root.put("callbackTx",     txHashCb);
        root.put("oracleOperator", oracleOperatorAddress);
        root.put("treasury",       treasuryAddress);

        om.writerWithDefaultPrettyPrinter().writeValue(deployJson.toFile(), root);
        System.out.println("Saved deployment to " + deployJson.toAbsolutePath());

        // ---------- 5) Print .properties for Spring ----------
        System.out.println("_".repeat(79));
        // The block below can be pasted into application.properties as printed. The oracle address
        // goes under ethereum.contract and the callback address under the test.callback keys.
        System.out.println("\nSet these properties in application.properties for local test" +
                " - then (re-)" +
                "start the event listener:\n");
        System.out.println("ethereum.rpcUrl=" + RPC_URL);
        System.out.println("ethereum.chainId=" + chainId);
        System.out.println("ethereum.sender.privateKey=" + PRIVATE_KEY);
        System.out.println();
        System.out.println("ethereum.tx.enabled=true");
        System.out.println("ethereum.contract=" + oracleAddr);
        System.out.println("ethereum.fromBlock=1");
        System.out.println();
        System.out.println("ethereum.listener.enabled=true");
        System.out.println();
        System.out.println("ethereum.test.callback.tx.enabled=true");
        System.out.println("ethereum.test.callback.contract=" + cbAddr);
        System.out.println("ethereum.test.callback.fromBlock=1");
        System.out.println("ethereum.test.callback.listener.enabled=true");
    }

    // Compile one .sol using local solc binary
    private static void compileWithSolc(String solFile) throws Exception {
        // --evm-version paris fixes the target instruction set. --overwrite lets repeated runs
        // replace the .abi and .bin files in SOL_OUT_DIR, and -o writes one file pair per
        // contract.
        ProcessBuilder pb = new ProcessBuilder(
                "solc",
                "--optimize",
                "--evm-version", "paris",
                "--abi", "--bin",
                "-o", SOL_OUT_DIR.toString(),
                "--overwrite",
                SOL_SRC_DIR.resolve(solFile).toString()
        );
        // inheritIO sends solc's messages to this console, which is where the "see logs above"
        // error refers to.
        pb.inheritIO();
        Process p = pb.start();
        // The process is killed if it is still running after 60 s, so a hung compiler cannot stall
        // the deployment.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new RuntimeException("solc timed out");
        }
        // A non-zero exit code means compilation failed, and the outputs from this run are not
        // trusted.
        if (p.exitValue() != 0) {
            throw new RuntimeException("solc failed for " + solFile + " (see logs above)");
        }
    }

    // Utilities
    private static String ensure0x(String hex) { return hex.startsWith("0x") ? hex : "0x" + hex; }
    /**
     * Only a lowercase "0x" prefix is recognised; anything else is passed through unchanged.
     */
    private static String strip0x(String hex)  { return hex.startsWith("0x") ? hex.substring(2) : hex; }
    /**
     * Example: bin "6080" and arguments "0xabcd" give "0x6080abcd". The prefix is stripped from
     * both parts so that exactly one prefix ends up at the front.
     */
    private static String hexConcat(String bin, String encodedConstructor) {
        String b = strip0x(bin);
        // A null argument string means no constructor arguments, so the result is just the
        // prefixed bytecode.
        String a = encodedConstructor == null ? "" : strip0x(encodedConstructor);
        return "0x" + b + a;
    }
}
