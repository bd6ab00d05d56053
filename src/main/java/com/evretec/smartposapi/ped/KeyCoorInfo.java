package com.evretec.smartposapi.ped;

/**
 * One button of the caller's PIN keyboard, for {@link SafetyPed#initPed}: its id, its area on the
 * touch screen (top left x1/y1, bottom right x2/y2, in screen pixels) and its type.
 */
public class KeyCoorInfo {

	private final String keyId;
	private final int x1;
	private final int y1;
	private final int x2;
	private final int y2;
	private final int type;

	/**
	 * @param keyId the caller's id of the button, unique in the keyboard
	 * @param x1 left
	 * @param y1 top
	 * @param x2 right
	 * @param y2 bottom
	 * @param type 1 Enter, 2 Cancel, 3 backspace, 4 clear all, any other value a digit
	 */
	public KeyCoorInfo(String keyId, int x1, int y1, int x2, int y2, int type) {
		this.keyId = keyId;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.type = type;
	}

	/** @return the button's id */
	public String getKeyId() {
		return keyId;
	}

	/** @return left */
	public int getX1() {
		return x1;
	}

	/** @return top */
	public int getY1() {
		return y1;
	}

	/** @return right */
	public int getX2() {
		return x2;
	}

	/** @return bottom */
	public int getY2() {
		return y2;
	}

	/** @return the button's type */
	public int getType() {
		return type;
	}
}
