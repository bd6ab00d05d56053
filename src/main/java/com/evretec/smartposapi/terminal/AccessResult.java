package com.evretec.smartposapi.terminal;

/**
 * 证书存取结果（安全认证）：状态与证书数据
 */
public class AccessResult extends OperationResult {
}
