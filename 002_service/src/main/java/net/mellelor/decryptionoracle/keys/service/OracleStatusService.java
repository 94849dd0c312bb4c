/*
 * Gathers a status snapshot of the oracle contract. readStatus reads the chain id, owner and
 * treasury addresses, three fees and nextRequestId through eth_call views. It also reads native
 * balances of the contract, the configured sender and the treasury, all at the latest block.
 * Amounts appear both as wei strings and as native-unit decimals in a nested map, and any failure
 * replaces the whole snapshot with a map holding only a status.
 */
package net.mellelor.decryptionoracle.keys.service;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.web3j.abi.FunctionEncoder;
import org.web3j.abi.FunctionReturnDecoder;
import org.web3j.abi.TypeReference;
import org.web3j.abi.datatypes.Address;
import org.web3j.abi.datatypes.Function;
import org.web3j.abi.datatypes.Type;
import org.web3j.abi.datatypes.Utf8String;
import org.web3j.abi.datatypes.generated.Uint256;
import org.web3j.protocol.Web3j;
import org.web3j.protocol.core.DefaultBlockParameterName;
import org.web3j.protocol.core.methods.request.Transaction;
import org.web3j.protocol.core.methods.response.EthCall;

/**
 * Created only when ethereum.listener.enabled is "true", the same condition as the event listener.
 */
@Service
@ConditionalOnProperty(name = "ethereum.listener.enabled", havingValue = "true")
public class OracleStatusService {

    private final Web3j web3;
    private final String oracleContractAddress;   // DecryptionOracleContract address
    /**
     * Taken from ethereum.sender.address; this class reports it as the oracle address without
     * reading the contract's oracle() value.
     */
    private final String oracleAddress;        // service EOA that fulfills (== on-chain `oracle`)

    public OracleStatusService(
            Web3j web3,
            @Value("${ethereum.contract}") String contractAddress,
            @Value("${ethereum.sender.address}") String oracleAddress) {
        this.web3 = web3;
        this.oracleContractAddress = contractAddress;
        this.oracleAddress = oracleAddress;
    }

    public Map<String, Object> readStatus() throws Exception {
        try {
            // Each read below is a separate request at LATEST, so values may come from different
            // blocks if one is mined in between.
            long chainId = web3.ethChainId().send().getChainId().longValue();

            String owner    = callViewAddress("owner");
            String treasury = callViewAddress("treasury");

            BigInteger feeDecrypt  = callViewUint("feeDecrypt");
            BigInteger feeVerify   = callViewUint("feeVerify");
            BigInteger feeGenerate = callViewUint("feeGenerate");

            BigInteger balContract = balanceOf(oracleContractAddress);
            BigInteger balOracle   = balanceOf(oracleAddress);

            // A zero or null treasury gets a balance of zero without a node query.
            BigInteger balTreasury = isZeroAddress(treasury) ? BigInteger.ZERO : balanceOf(treasury);

            // The value read is the contract's nextRequestId, reported under the key
            // lastRequestId.
            BigInteger lastRequestId = callViewUint("nextRequestId");

            // Wei amounts are strings so large values keep full precision; the Native fields are
            // the same amounts divided by 10^18 through formatNative.
            return Map.of(
            	"network", Map.of("chainId", chainId, "nativeSymbol", nativeSymbol(chainId)),
            	"addresses", Map.of("contract", oracleContractAddress, "oracle", oracleAddress, "owner", owner, "treasury", treasury),
            	"fees", Map.of("decryptWei", feeDecrypt.toString(),  "decryptNative", formatNative(feeDecrypt),
            	"verifyWei", feeVerify.toString(),  "verifyNative", formatNative(feeVerify),
            	"generateWei", feeGenerate.toString(),  "generateNative", formatNative(feeGenerate)),
            	"balances", Map.of("contractWei", balContract.toString(), "contractNative", formatNative(balContract),
            	"oracleWei", balOracle.toString(), "oracleNative", formatNative(balOracle),
            	"treasuryWei", balTreasury.toString(), "treasuryNative", formatNative(balTreasury)),
            	"requests", Map.of("lastRequestId", lastRequestId.toString()), "status", "ok"
            );
		} catch (Exception e) {
			// The exception message, or its class name when the message is null, becomes the
			// status, so "ok" appears only when every read succeeded.
			return Map.of("status", Objects.toString(e.getMessage(), e.getClass().getName()));
		}
    }

    // ---- eth_call view helpers ----

    private BigInteger callViewUint(String fn) throws Exception {
        Function f = new Function(fn, Collections.emptyList(), List.of(new TypeReference<Uint256>() {}));
        String data = FunctionEncoder.encode(f);
        EthCall res = web3.ethCall(
                Transaction.createEthCallTransaction(null, oracleContractAddress, data),
                DefaultBlockParameterName.LATEST
        ).send();
        List<Type> out = FunctionReturnDecoder.decode(res.getValue(), f.getOutputParameters());
        // An empty decode, as for a call that returns no data, reads as zero.
        return out.isEmpty() ? BigInteger.ZERO : (BigInteger) out.get(0).getValue();
    }

    private String callViewAddress(String fn) throws Exception {
        Function f = new Function(fn, Collections.emptyList(), List.of(new TypeReference<Address>() {}));
        String data = FunctionEncoder.encode(f);
        EthCall res = web3.ethCall(
                Transaction.createEthCallTransaction(null, oracleContractAddress, data),
                DefaultBlockParameterName.LATEST
        ).send();
        List<Type> out = FunctionReturnDecoder.decode(res.getValue(), f.getOutputParameters());
        // With no decodable result the zero address is returned, which readStatus treats as having
        // no treasury.
        return out.isEmpty() ? "0x0000000000000000000000000000000000000000" : ((Address) out.get(0)).getValue();
    }

    private String callViewString(String fn) throws Exception {
        Function f = new Function(fn, Collections.emptyList(), List.of(new TypeReference<Utf8String>() {}));
        String data = FunctionEncoder.encode(f);
        EthCall res = web3.ethCall(
                Transaction.createEthCallTransaction(null, oracleContractAddress, data),
                DefaultBlockParameterName.LATEST
        ).send();
        List<Type> out = FunctionReturnDecoder.decode(res.getValue(), f.getOutputParameters());
        return out.isEmpty() ? "" : (String) out.get(0).getValue();
    }

    private BigInteger balanceOf(String address) throws Exception {
        // Balance in wei at the latest block.
        return web3.ethGetBalance(address, DefaultBlockParameterName.LATEST).send().getBalance();
    }

    /**
     * 10^18 wei per native unit.
     */
    private static final BigDecimal WEI = new BigDecimal("1000000000000000000");

    private String formatNative(BigInteger wei) {
        // Dividing by a power of ten always terminates, so divide without a scale does not throw;
        // 1500000000000000000 wei becomes 1.5.
        BigDecimal v = new BigDecimal(wei).divide(WEI);
        // At most six decimals, trailing zeros dropped: 1.5 prints "1.5", 2 prints "2", 0.0000001
        // prints "0".
        DecimalFormat df = new DecimalFormat("0.######");
        return df.format(v);
    }

    private boolean isZeroAddress(String address) {
        // Null counts as zero, so a missing address also skips the balance query.
        return address == null || address.equalsIgnoreCase("0x0000000000000000000000000000000000000000");
    }

    private String nativeSymbol(long chainId) {
        // 137 = Polygon mainnet, 80002 = Polygon Amoy testnet
        if (chainId == 137L || chainId == 80002L) return "POL";
        // Any other chain id is labelled ETH.
        return "ETH";
    }
}
