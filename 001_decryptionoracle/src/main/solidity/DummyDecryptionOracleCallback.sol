// SPDX-License-Identifier: UNLICENSED
pragma solidity ^0.8.20;

/// The requests of the decryption oracle that this contract makes.
interface IDecryptionOracle {
    function requestDecrypt(uint256 consumerId, bytes calldata encryptedKey, address callbackContract, bytes calldata transaction) external payable returns (uint256);
    function requestVerification(uint256 consumerId, bytes calldata encryptedKey, address callbackContract) external payable returns (uint256);
    function requestEncryptedHashedKeyGeneration(uint256 consumerId, address callbackContract, address receiverContract, bytes calldata transaction) external payable returns (uint256);
}

/// Callback contract for the demos: makes requests to the oracle for itself and runs the full
/// cycle (generation, verification, decryption) on in its callbacks, emitting an event for each.
contract DummyDecryptionOracleCallback {
    event KeyReleased(address sender, uint256 requestId, bytes key);
    event DecryptionDenied(address sender, uint256 requestId);
    event EncryptedKeyVerified(address sender, uint256 requestId, bytes encryptedKey, bytes hashedKey, address contractAddr, bytes transaction);
    event EncryptedHashedKeyGenerated(address sender, uint256 requestId, bytes encryptedKey, bytes hashedKey, address contractAddr, bytes transaction);

    function requestDecrypt(address oracle, uint256 id, bytes calldata encryptedKey, bytes calldata transaction) external {
        IDecryptionOracle(oracle).requestDecrypt(id, encryptedKey, address(this), transaction);
    }

    function runTest(address oracle, uint256 id, address callbackContract, bytes calldata transaction) external {
        IDecryptionOracle(oracle).requestEncryptedHashedKeyGeneration(id, address(this), callbackContract, transaction);
    }

    function encryptedHashedKeyGenerated(uint256 consumerId, bytes calldata encryptedKey, bytes calldata hashedKey, address receiverContract, bytes calldata transaction) external {
        emit EncryptedHashedKeyGenerated(msg.sender, consumerId, encryptedKey, hashedKey, receiverContract, transaction);
        IDecryptionOracle(msg.sender).requestVerification(consumerId, encryptedKey, address(this));
    }

    function encryptedKeyVerified(uint256 consumerId, bytes calldata encryptedKey, bytes calldata hashedKey, address contractAddr, bytes calldata transaction) external {
        emit EncryptedKeyVerified(msg.sender, consumerId, encryptedKey, hashedKey, contractAddr, transaction);
        IDecryptionOracle(msg.sender).requestDecrypt(consumerId, encryptedKey, address(this), transaction);
    }

    function releaseKey(uint256 consumerId, bytes calldata decryptedKey) external {
        if (decryptedKey.length == 0) {
            emit DecryptionDenied(msg.sender, consumerId);
        } else {
            emit KeyReleased(msg.sender, consumerId, decryptedKey);
        }
    }
}
