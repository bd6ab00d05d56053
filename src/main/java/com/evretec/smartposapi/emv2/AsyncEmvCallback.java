package com.evretec.smartposapi.emv2;

import evretec.middleware.emvl2lib.EmvAidCandidate;

/**
 * Every callback except processResult receives an EmvL2 handler. All methods return void, so an
 * implementation answers only through that handler. processResult carries the final result and
 * takes no handler, so nothing is answered back from it.
 */
public interface AsyncEmvCallback {

    /**
     * 应用选择回调函数，带给应用选择项
     *
     * @param candidate   候选列表
     * @param num         候选列表中有效数量
     * @param aidSelectHandler
     */
    public void aidSelect(EmvAidCandidate[] candidate, int num, EmvL2.AidSelectHandler aidSelectHandler);

    /**
     * 公钥确认回调函数
     *
     * @param certType       公钥类型
     * @param certSerialNum  公钥值
     * @param certConfirmHandler
     */
    public void certConfirm(int certType, byte[] certSerialNum, EmvL2.CertConfirmHandler certConfirmHandler);

    /**
     * 信息显示回调函数
     *
     * @param messageIndex        信息索引
     * @param status              信息状态
     * @param holdTimeValue       持续时间
     * @param lcdMsgHandler
     */
    public void lcdMsg(byte[] messageIndex, byte[] status, boolean isChangeLine, int holdTimeValue, EmvL2.LcdMsgHandler lcdMsgHandler);

    /**
     * 请求输入联机PIN的回调函数
     *
     * @param pinTryCount  还可以试错的次数
     * @param pinMode      指的传入输入PIN明/密文标志和模式
     * @param getPinHandler
     */
    public void getPin(int pinTryCount, int pinMode, EmvL2.GetPinHandler getPinHandler);

    /**
     * 账户类型选择回调函数
     *
     * @param accountTypeSelectHandler
     */
    public void accountTypeSelect(EmvL2.AccountTypeSelectHandler accountTypeSelectHandler);

    /**
     * 持卡人确认账号回调函数
     *
     * @param panInfo 持卡人确认的账号
     * @param panConfirmHandler
     */
    public void panCofirm(byte[] panInfo, EmvL2.PanConfirmHandler panConfirmHandler);

    /**
     * 交易流程完成回调函数
     *
     * @param processResult  最终交易结果
     */
    public void processResult(int processResult);

    /**
     * 联机触发时发卡行认证数据回调函数
     *
     * @param Issuer    发卡行认证数据内容
     * @param issuerReferenceHandler
     */
    public void issuerReference(byte[] Issuer, EmvL2.IssuerReferenceHandler issuerReferenceHandler);

    /**
     * 终端风险管理回调函数
     *
     * @param cardTrackInfo       卡磁道内容
     * @param termRiskTrackLength 内容长度
     * @param termRiskManageHandler
     */
    public void termRiskManager(byte[] cardTrackInfo, int termRiskTrackLength, EmvL2.TermRiskManageHandler termRiskManageHandler);

    /**
     * 确认交易类型回调函数
     *
     * @param showInfolist         信息列表
     * @param showInfolistCounts   信息列表中有效数量
     * @param confirmTransTypeHandler
     */
    public void confirmTransType(byte[] showInfolist, int showInfolistCounts, EmvL2.ConfirmTransTypeHandler confirmTransTypeHandler);

    /**
     * 确认电子现金信息回调函数
     *
     * @param confirmEcHandler
     */
    public void confirmEC(EmvL2.ConfirmEcHandler confirmEcHandler);
}
