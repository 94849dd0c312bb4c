// SPDX-License-Identifier: UNLICENSED
pragma solidity ^0.8.20;

/// Callbacks of the decryption oracle, called with the consumer's id of the request.
interface IDecryptionOracleCallback {
    function releaseKey(uint256 consumerId, bytes calldata decryptedKey) external;
    function encryptedKeyVerified(uint256 consumerId, bytes calldata encryptedKey, bytes calldata hashedKey, address contractAddr, bytes calldata transaction) external;
    function encryptedHashedKeyGenerated(uint256 consumerId, bytes calldata encryptedKey, bytes calldata hashedKey, address receiverContract, bytes calldata transaction) external;
}

/// On-chain side of the decryption oracle: takes paid requests, emits them as events for the
/// off-chain oracle, and hands its fulfilments on to the callback contracts.
contract DecryptionOracle {
    struct Request {
        uint256 consumerId;
        address callbackContract;
        bool pending;
    }

    address public owner;
    address public oracle;
    address public treasury;
    uint256 public feeDecrypt;
    uint256 public feeVerify;
    uint256 public feeGenerate;
    uint256 public nextRequestId;

    mapping(uint256 => Request) private requests;
    bool private locked;

    event DecryptionRequested(address indexed sender, uint256 consumerId, bytes encryptedKey, address indexed callbackContract, bytes transaction, uint256 indexed requestId);
    event VerificationRequested(address indexed sender, uint256 consumerId, bytes encryptedKey, address indexed callbackContract, uint256 indexed requestId);
    event EncryptedHashedKeyGenerationRequested(address indexed sender, uint256 consumerId, address indexed callbackContract, address receiverContract, bytes transaction, uint256 indexed requestId);

    modifier onlyOwner() {
        require(msg.sender == owner, "not owner");
        _;
    }

    modifier onlyOnChainOracle() {
        require(msg.sender == oracle, "not oracle");
        _;
    }

    modifier nonReentrant() {
        require(!locked, "reentrant call");
        locked = true;
        _;
        locked = false;
    }

    constructor(address oracle_, address treasury_) {
        owner = msg.sender;
        oracle = oracle_;
        treasury = treasury_;
    }

    // ---------------- requests ----------------

    function requestDecrypt(uint256 consumerId, bytes calldata encryptedKey, address callbackContract, bytes calldata transaction) external payable returns (uint256 requestId) {
        requestId = newRequest(feeDecrypt, consumerId, callbackContract);
        emit DecryptionRequested(msg.sender, consumerId, encryptedKey, callbackContract, transaction, requestId);
    }

    function requestVerification(uint256 consumerId, bytes calldata encryptedKey, address callbackContract) external payable returns (uint256 requestId) {
        requestId = newRequest(feeVerify, consumerId, callbackContract);
        emit VerificationRequested(msg.sender, consumerId, encryptedKey, callbackContract, requestId);
    }

    function requestEncryptedHashedKeyGeneration(uint256 consumerId, address callbackContract, address receiverContract, bytes calldata transaction) external payable returns (uint256 requestId) {
        requestId = newRequest(feeGenerate, consumerId, callbackContract);
        emit EncryptedHashedKeyGenerationRequested(msg.sender, consumerId, callbackContract, receiverContract, transaction, requestId);
    }

    function newRequest(uint256 fee, uint256 consumerId, address callbackContract) private returns (uint256 requestId) {
        require(msg.value >= fee, "fee too low");
        requestId = ++nextRequestId;
        requests[requestId] = Request(consumerId, callbackContract, true);
    }

    // ---------------- fulfilments ----------------

    function fulfillDecryption(uint256 requestId, bytes calldata decryptedKey) external nonReentrant onlyOnChainOracle {
        Request memory r = take(requestId);
        IDecryptionOracleCallback(r.callbackContract).releaseKey(r.consumerId, decryptedKey);
    }

    function fulfillVerification(uint256 requestId, bytes calldata encryptedKey, bytes calldata hashedKey, address contractAddr, bytes calldata transaction) external nonReentrant onlyOnChainOracle {
        Request memory r = take(requestId);
        IDecryptionOracleCallback(r.callbackContract).encryptedKeyVerified(r.consumerId, encryptedKey, hashedKey, contractAddr, transaction);
    }

    function fulfillEncryptedHashedKeyGeneration(uint256 requestId, bytes calldata encryptedKey, bytes calldata hashedKey, address receiverContract, bytes calldata transaction) external nonReentrant onlyOnChainOracle {
        Request memory r = take(requestId);
        IDecryptionOracleCallback(r.callbackContract).encryptedHashedKeyGenerated(r.consumerId, encryptedKey, hashedKey, receiverContract, transaction);
    }

    /// Marks a pending request done before its callback is called.
    function take(uint256 requestId) private returns (Request memory r) {
        r = requests[requestId];
        require(r.pending, "no pending request");
        requests[requestId].pending = false;
    }

    // ---------------- owner ----------------

    function setFees(uint256 feeDecrypt_, uint256 feeVerify_, uint256 feeGenerate_) external onlyOwner {
        feeDecrypt = feeDecrypt_;
        feeVerify = feeVerify_;
        feeGenerate = feeGenerate_;
    }

    function withdraw(uint256 amount, address to) external onlyOwner {
        (bool ok, ) = payable(to).call{value: amount}("");
        require(ok, "withdraw failed");
    }
}
