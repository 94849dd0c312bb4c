// SPDX-License-Identifier: UNLICENSED
pragma solidity ^0.8.20;

/// Callback contract for TriggerFullCyclePayable: records the released keys.
contract TestCallbackRecorder {
    uint256 public lastConsumerId;
    string public lastKey;
    uint256 public releases;
    uint256 public denials;

    function releaseKey(uint256 consumerId, bytes calldata decryptedKey) external {
        lastConsumerId = consumerId;
        if (decryptedKey.length == 0) {
            denials++;
        } else {
            lastKey = string(decryptedKey);
            releases++;
        }
    }
}
