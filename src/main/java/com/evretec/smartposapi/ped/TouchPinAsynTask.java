package com.evretec.smartposapi.ped;

import android.content.Context;

import java.util.List;

/**
 * The touch-screen PIN entry session of PedTouchPin: the same session as TouchPedAsynTask (see
 * there for the K21's touch state), ending in PedTouchPin's touch mode. The K21 reports the key
 * itself, so the button areas are not needed to tell the keys apart.
 */
@Deprecated
public class TouchPinAsynTask extends TouchPedAsynTask {

	/**
	 * A session with a 3DES key and the PIN entered on the touch screen (keys type 4, DES type 1).
	 *
	 * @param context the caller's context
	 * @param keyIndex the PIN key's index
	 * @param pinAlgMode the PIN block format (Ped.ALGORITHMTYPE_*)
	 * @param pan the card number
	 * @param encrypted whether the PIN stays in the K21 and only its block is reported
	 * @param keyCoords the button areas of the layout
	 * @param listener receives the events
	 */
	public TouchPinAsynTask(Context context, int keyIndex, int pinAlgMode, String pan, boolean encrypted,
			List<PedTouchPin.KeyCoord> keyCoords, OperationPedListener listener) {
		this(context, keyIndex, pinAlgMode, Ped.INPUT_PIN_TYPE_SCREEN, Ped.DES_TYPE_3DES, pan, null, encrypted, keyCoords, listener);
	}

	/**
	 * @param context the caller's context
	 * @param keyIndex the PIN key's index
	 * @param pinAlgMode the PIN block format (Ped.ALGORITHMTYPE_*)
	 * @param keysType where the key and PIN are (Ped.INPUT_PIN_TYPE_*)
	 * @param desType the cipher of the PIN block
	 * @param pan the card number
	 * @param random data for the random-filled or CBC formats, or null
	 * @param encrypted whether the PIN stays in the K21 and only its block is reported
	 * @param keyCoords the button areas of the layout
	 * @param listener receives the events
	 */
	public TouchPinAsynTask(Context context, int keyIndex, int pinAlgMode, int keysType, byte desType, String pan,
			byte[] random, boolean encrypted, List<PedTouchPin.KeyCoord> keyCoords, OperationPedListener listener) {
		super(context, keyIndex, desType, keysType, (byte) pinAlgMode, pan, random, encrypted, listener);
	}

	/**
	 * Leaves PedTouchPin's touch mode.
	 */
	@Override
	protected void leaveTouchMode() {
		PedTouchPin.setTouchPinModel(context, false);
	}
}
