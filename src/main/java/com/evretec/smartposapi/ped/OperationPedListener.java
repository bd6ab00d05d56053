package com.evretec.smartposapi.ped;

/**
 * Receives PIN pad events: each key press, then a confirm, a cancel or an error.
 */
public interface OperationPedListener {

	/**
	 * PED键盘输入操作接口
	 * @param pinLength 密码长度
	 * @param keyCode 键值
	 */
	void onInput(int pinLength, int keyCode);

	/**
	 * PED键盘确认调用接口
	 * @param enterInput 输入的加密密码
	 * @param isNonePin 是否输入空密码
	 */
	void onConfirm(byte[] enterInput, boolean isNonePin);


	/**
	 * PED键盘取消调用接口
	 */
	void onCancel();

	/**
	 * PED键盘异常处理接口
	 * @param errorCode 错误码
	 */
	void onError(int errorCode);

}
