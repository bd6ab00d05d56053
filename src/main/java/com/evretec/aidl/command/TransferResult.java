package com.evretec.aidl.command;

import com.evretec.command.TransferResult2;

/**
 * AIDL形式的交易结果：与TransferResult2相同
 */
public class TransferResult extends TransferResult2 {
}
