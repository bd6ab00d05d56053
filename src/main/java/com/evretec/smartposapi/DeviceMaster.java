/*
 * Reports the state of terminal peripherals through a single lazily created instance. Callers pass
 * one of the device constants to getDeviceState, which hands off to a private check for that
 * device. The check builds a DeviceState holding a two-character code ("00" means normal) and a
 * message, and getDeviceState then records the constant on it. init must run first: it stores the
 * Context that the SD card check needs (without it that check returns null) and starts binding the
 * Transfer service. The printer check queries CmdPrinter, and the RAM and storage queries come
 * from TerminalCommand.
 */
package com.evretec.smartposapi;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import com.evretec.command.Transfer;
import com.evretec.command.printer.CmdPrinter;
import com.evretec.command.status.TerminalCommand;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.printer.PrintRespCode;
import com.evretec.utils.SdcardUtil;

import java.util.ArrayList;
import java.util.List;

public class DeviceMaster {

	public static final int RFCARDREADER = 0X31;
	
	public static final int ICCARDREADER_SLOT1 = 0X21;
	
	// Call it Slot2 
	public static final int ICCARDREADER_SLOT2 = 0X22;
	
	public static final int SAMCARDREADER_SLOT1 = 0X41;
	public static final int SAMCARDREADER_SLOT2 = 0X42;
	public static final int PRINTER = 0X11;
	public static final int PINPAD = 0X51;
	public static final int CAMERA_FRONT = 0X61;
	public static final int CAMERA_REAR = 0X62;
	public static final int SDCARD = 0X71;
	private static DeviceMaster self = null;
	/**
	 * Uses DeviceState's simple name, so log lines from this class carry the tag "DeviceState".
	 */
	private final String TAG = DeviceState.class.getSimpleName();
	private DeviceMaster() {
	}
	private Context mContext = null;
	public static DeviceMaster getInstance()
	{
		// The object is created at most once under the class lock, and the private constructor
		// makes this method the only way to obtain it.
		if (self == null) {
			synchronized (DeviceMaster.class) {
				if (self == null) {
					self = new DeviceMaster();
				}
			}
		}
		return self;
	}

	/**
	 * return 
	 * V1.0.1
	 */
	public String getApiVersionName() {
		// Returns a fixed string, whereas the version code below is read from BuildConfig.
		return "V1.0.1";
	}

	/**
	 * return 
	 * 1
	 */
	public int getApiVersionCode() {
		return BuildConfig.VERSION_CODE;
	}
	/**
	 * 初始化API 在参数API之前调用
	 * @param context
	 * @return true
	 */
	public boolean init(Context context) {
		mContext = context;
		// Returns true regardless of the bind outcome; the stored context is what later lets
		// getSdcardState produce a result.
		Transfer.getInstance().bindService(context);
		return true;
	}
	/**
	 * 得到全部的设备状态
	 * @return
	 */
	public List<DeviceState> getAllDeviceStates()
	{
		// Fills ten entries in a fixed order; the SD card entry is null when init has not been
		// called.
		List<DeviceState> stateList = new ArrayList<DeviceState>();
		stateList.add(DeviceMaster.getInstance().getDeviceState(DeviceMaster.SDCARD));
		stateList.add(DeviceMaster.getInstance().getDeviceState(DeviceMaster.PINPAD));
		stateList.add(DeviceMaster.getInstance().getDeviceState(DeviceMaster.CAMERA_FRONT));
		stateList.add(DeviceMaster.getInstance().getDeviceState(DeviceMaster.CAMERA_REAR));
		stateList.add(DeviceMaster.getInstance().getDeviceState(DeviceMaster.PRINTER));
		stateList.add(DeviceMaster.getInstance().getDeviceState(DeviceMaster.ICCARDREADER_SLOT1));
		stateList.add(DeviceMaster.getInstance().getDeviceState(DeviceMaster.ICCARDREADER_SLOT2));
		stateList.add(DeviceMaster.getInstance().getDeviceState(DeviceMaster.RFCARDREADER));
		stateList.add(DeviceMaster.getInstance().getDeviceState(DeviceMaster.SAMCARDREADER_SLOT1));
		stateList.add(DeviceMaster.getInstance().getDeviceState(DeviceMaster.SAMCARDREADER_SLOT2));
		
		return stateList;
	}
	/**
	 * 获取设备状态，见DeviceState，判断是否异常，通过code码
	 * @param stateType 设备,见 DeviceMaster常量
	 */
	public DeviceState getDeviceState(int stateType) {
		// A stateType matching no case leaves state null, so null is returned and no type is
		// recorded.
		DeviceState state = null;
		switch (stateType) {
			case SDCARD:
				state = getSdcardState();
				break;
			case PINPAD:
				state = getPinpadState();
				break;
			case CAMERA_FRONT:
				state = getCameraFrontState();
				break;
				
			case CAMERA_REAR:
				state = getCameraRearState();
				break;
			case PRINTER:
				state = getPrinterState();
				break;
			case ICCARDREADER_SLOT1:
				state = getIcCardReaderState(1);
				break;
				
			case ICCARDREADER_SLOT2:
				state = getIcCardReaderState(2);
				break;
			case RFCARDREADER:
				state = getRfCardReaderState();
				break;
			case SAMCARDREADER_SLOT1:
				state = getSamCard1ReaderState();
				break;
			case SAMCARDREADER_SLOT2:
				state = getSamCard2ReaderState();
				break;
		}
		if (state !=null) 
			{
				state.setStateType(stateType);
			}
		return state;
	}
	/**
	 * 得到第二个SAM卡状态
	 * @return
	 */
	private DeviceState getSamCard2ReaderState() {
		// This check and the SAM slot 1, pinpad and RF checks report a fixed "00" without querying
		// any hardware.
		DeviceState state = new DeviceState();
		state.setStateCode("00");
		state.setStateMsg("设备正常");
		return state;
	}
	private DeviceState getSamCard1ReaderState() {
		DeviceState state = new DeviceState();
		state.setStateCode("00");
		state.setStateMsg("设备正常");
		return state;
	}
	private DeviceState getPinpadState() {
		DeviceState state = new DeviceState();
		state.setStateCode("00");
		state.setStateMsg("设备正常");
		return state;
	}
	private DeviceState getRfCardReaderState() {
		DeviceState state = new DeviceState();
		state.setStateCode("00");
		state.setStateMsg("设备正常");
		return state;
	}
	/**
	 * 得到iccard状态
	 * @param num 识别卡读卡槽
	 * @return
	 */
	private DeviceState getIcCardReaderState(int num) {
		// Only slot 1 reports normal; any other slot number gets "80" through chained setters that
		// return the DeviceState itself.
		if(num == 1)
		{
			DeviceState state = new DeviceState();
			state.setStateCode("00");
			state.setStateMsg("设备正常");
			return state;
		}
		
		return new DeviceState().setStateCode("80").setStateMsg("设备异常");
	}

	/**
	 * 得到前置摄像头状态
	 * @return
	 */
	private DeviceState getCameraFrontState() {
		DeviceState state = new DeviceState();
		// The front camera counts as present only when more than one camera exists, while the rear
		// camera below needs at least one; with exactly one camera, rear is "00" and front is
		// "80".
		if (Camera.getNumberOfCameras()>1) {
			
			state.setStateCode("00");
			state.setStateMsg("设备正常");
		}else {
			state.setStateCode("80");
			state.setStateMsg("设备异常");
		}
		return state;
	}


	private DeviceState getCameraRearState() {
		
			DeviceState state = new DeviceState();
			if (Camera.getNumberOfCameras()==0) {
				state.setStateCode("80");
				state.setStateMsg("设备异常");
			}else {
				
				state.setStateCode("00");
				state.setStateMsg("设备正常");
			}
			return state;
		
	}

	/**
	 * 得到sd卡状态
	 * @return
	 */
	private DeviceState getSdcardState(){
		if (mContext != null) {
			DeviceState state = new DeviceState();
			long sdAvailableSize = SdcardUtil.getSDAvailableSizeNumber(mContext);
			// Integer division turns bytes into whole MiB, for example 350 MiB gives "00", 200 MiB
			// gives "51" and 99 MiB gives "81".
			int m = (int) (sdAvailableSize / (1024L*1024L));
			Log.d(TAG, "getSDAvailableSizeNumber = "+sdAvailableSize);
			Log.d(TAG, "m = "+m);
			if(m >= 300){
				state.setStateCode("00");
				state.setStateMsg("设备正常");
			}else if(m>= 100){
				state.setStateCode("51");
				state.setStateMsg("SD卡剩余空间不足");
			}else{
				state.setStateCode("81");
				state.setStateMsg("SD卡剩余空间已满");
			}
			return state;
		
		} else {
			return null;
		}
	}


	private DeviceState getPrinterState() {
		PrintRespCode code;
		DeviceState state = new DeviceState();
		// Starts as "80" so that an SDKException, or a status code not listed in the switch,
		// leaves the printer reported as abnormal.
		state.setStateCode("80");
		state.setStateMsg("设备异常");
		try {
			code = CmdPrinter.getInstance().getPrinterStatus();
			switch (code) {
				case Print_Success:
					state.setStateCode("00");
					state.setStateMsg("设备正常");
					break;
				case Printre_TooHot:  //过热
					state.setStateCode("43");
					state.setStateMsg("打印机过热");
					break;
				case Printer_PaperLack://缺纸
					state.setStateCode("41");
					state.setStateMsg("打印机缺纸");
					break;
				case Printer_Vol_TooLow://低电压
					state.setStateCode("44");
					state.setStateMsg("打印机低电压");
					break;
				default:
					break;
			}
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return state;
	}

	/**
	 * 获取RAM 状态
	 * @return
	 */
	public String get_RAM_status(){
		// Passes back TerminalCommand's string unchanged, with no parsing or status code.
		return TerminalCommand.getInstance().getRamSize();
	}

	/**
	 * 获取外置存储状态： sdcard状态
	 * @return
	 */
	public String get_storage_space(){
		return TerminalCommand.getInstance().getStorageSize();
	}
}
