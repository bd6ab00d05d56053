/*
 * Controls power to the K21 and one GPIO pin (the "safety switch") by checking the device model,
 * read from Build.MODEL, and sending each request either to native calls in the k21power library
 * or, for HI96, to the sysfs files under /sys/class/gpio. Each public operation compares the model
 * against a fixed set of names, ignoring case, and any unmatched model takes the final else
 * branch. HI96 uses pin 28 through the file helpers at the bottom of the class, while every other
 * model uses native address 3. The file helpers return -1 (or an empty string) whenever any
 * exception occurs, instead of throwing.
 */
package com.evretec.k21gpio;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * GpioController
 */
public class K21GpioController {
	static
	{
		// The native library must be loaded before any native method runs; doing it in the static
		// initializer loads it once, when the class is initialized, and a missing library makes
		// that initialization fail.
		System.loadLibrary("k21power");  
	}
	//K21驱动,通过控制gpio管脚
	private native int X990K21PowerOn(int onoff);
	public native int X990SetGpioValue(int addr, int value);
	private native int X990GetGpioValue(int addr);
	private native int X990GetGpioDir(int addr);
	public native int X990SetGpioDir(int addr, int dir, int value);

	//HI96测试
	private native int HI96K21PowerOn(int onoff);
	public native int HI96GetTPRST();
	public native int HI96GetTPINT();
	public native int HI96GetInputValue();
	public native int ChargeLedOnOff(int onoff);
	public native int UsbOTGEn(int onoff);

	//P990 Test
	public native int P990K21PowerOn(int onoff);
	public native int P990K21Download(int onoff);

	public native int P990KeyAppSwitch(int onoff);
	public native int P990KeyHome(int onoff);
	public native int P990KeyBack(int onoff);
	public native int P990KeyFunc(int onoff);
	public native int P990KeyCamera(int onoff);
	public native int P990KeyVolup(int onoff);
	public native int P990KeyScan(int onoff);

	/**
	 * Read once per instance when it is constructed; every method below compares this value
	 * without regard to case.
	 */
	private String model = Build.MODEL;

	//打开K21
	public int K21PowerOn()
	{
		if(model.equalsIgnoreCase("HI96"))
		{
			int ret = HI96K21PowerOn(1);
			// The HI96 native call reports success as 1, so this maps 1 to 0 and any other result
			// to -1; the other branches return the native result unchanged.
			if(ret != 1)
			{
				ret = -1;
			}
			else
			{
				ret = 0;
			}
			return ret;
		}
		else if(model.equalsIgnoreCase("X990"))
		{
			return X990K21PowerOn(1);
		}
		else if(model.equalsIgnoreCase("A9") || model.equalsIgnoreCase("i80"))
		{
			// A9 and i80 switch power by writing 1 to GPIO address 0x5f instead of using the
			// dedicated power call; power-off writes 0 to the same address.
			return X990SetGpioValue(0x5f, 1);
		}
		else if(model.equalsIgnoreCase("P990-XD"))
		{
			return P990K21PowerOn(1);
		}
		else if(model.equalsIgnoreCase("X970"))
		{//X970 上电时不做操作
			return 0;
		}
		else
		{//其它的
			return X990K21PowerOn(1);
		}
	}

	//关闭K21
	public int K21PowerOff()
	{
		if(model.equalsIgnoreCase("HI96"))
		{
			int ret = HI96K21PowerOn(0);
			if(ret != 1)
			{
				ret = -1;
			}
			else
			{
				ret = 0;
			}
			return ret;
		}
		else if(model.equalsIgnoreCase("X990"))
		{
			return X990K21PowerOn(0);
		}
		else if(model.equalsIgnoreCase("A9") || model.equalsIgnoreCase("i80"))
		{
			return X990SetGpioValue(0x5f, 0);
		}
		else if(model.equalsIgnoreCase("P990-XD"))
		{
			return P990K21PowerOn(0);
		}
		else if(model.equalsIgnoreCase("X970"))
		{
			// For X970, power-off switches off, waits 100 ms, then switches on again and returns
			// the power-on result, so the K21 is power-cycled rather than left off.
			X990K21PowerOn(0);
			SystemClock.sleep(100);
			return X990K21PowerOn(1);
		}
		else
		{
			return X990K21PowerOn(0);
		}
	}

	//读取GPIO
	public int getSafeValue()
	{
		if(model.equalsIgnoreCase("HI96"))
		{
			// The X990/i80/A9 branch and the else branch make the same call, so every non-HI96
			// model reads native address 3.
			return HI96GetGpioValue(28);
		}
		else if(model.equalsIgnoreCase("X990") || model.equalsIgnoreCase("i80") || model.equalsIgnoreCase("A9"))
		{
			return X990GetGpioValue(3);
		}
		else
		{
			return X990GetGpioValue(3);
		}
	}

	//安全开关设置
	public int safetyUpdateSystem(int onoff)
	{
		if(model.equalsIgnoreCase("HI96"))
		{
			return HI96SetGpioValue(28, onoff);
		}
		else if(model.equalsIgnoreCase("X990") || model.equalsIgnoreCase("i80") || model.equalsIgnoreCase("A9"))
		{
			return X990SetGpioValue(3, onoff);
		}
		else
		{
			return X990SetGpioValue(3, onoff);
		}
	}
	//设置安全开关为输入
	public int setGpioDirectionIn()
	{
		if(model.equalsIgnoreCase("HI96"))
		{
			return HI96SetGpioDirection(28, "in");
		}
		else if(model.equalsIgnoreCase("X990") || model.equalsIgnoreCase("i80") || model.equalsIgnoreCase("A9"))
		{
			// For native addresses, direction 0 with value 1 selects input, and the output case
			// below uses direction 1 with value 0.
			return X990SetGpioDir(3, 0, 1);
		}
		else
		{
			return X990SetGpioDir(3, 0, 1);
		}
	}
	//设置安全开关为输出
	public int setGpioDirectionOut()
	{
		if(model.equalsIgnoreCase("HI96"))
		{
			return HI96SetGpioDirection(28, "out");
		}
		else if(model.equalsIgnoreCase("X990") || model.equalsIgnoreCase("i80") || model.equalsIgnoreCase("A9"))
		{
			return X990SetGpioDir(3, 1, 0); //输出0
		}
		else
		{
			return X990SetGpioDir(3, 1, 0); //输出0
		}
	}
	//读取安全开关IO的方向
	public int getGpioDirection()
	{
		if(model.equalsIgnoreCase("HI96"))
		{
			// Anything other than "in" (the file's line, without its newline) counts as output (1),
			// including the empty string returned when the read fails.
			return "in".equalsIgnoreCase(HI96getGpioDirection(28).trim()) ? 0 : 1;
		}
		else if(model.equalsIgnoreCase("X990"))
		{
			return X990GetGpioDir(3);
		}
		else
		{
			return X990GetGpioDir(3);
		}
	}

	

	public int HI96GetGpioValue(int gpionum)
	{
		int ret = -1;
		try{
			// Only the first byte of the value file is read, so a single digit is parsed; a byte
			// that is not a digit makes Integer.valueOf throw, and the catch leaves the result at
			// -1.
			FileInputStream is = new FileInputStream("/sys/class/gpio/gpio" + gpionum + "/value");
			byte[] res = new byte[1];
			is.read(res);
			String result = new String(res, "UTF-8");
			Log.d("", "res = " + result);
			is.close();
			ret = Integer.valueOf(result);
		}catch(Exception e){
			e.printStackTrace();
		}

		return ret;
	}
	private int HI96SetGpioValue(int gpionum, int value)
	{
		int ret = -1;
		try{

			FileOutputStream os = new FileOutputStream("/sys/class/gpio/gpio" + gpionum + "/value");

			// Writes the decimal text of value, for example 1 becomes the single byte "1".
			os.write((value+"").getBytes());
			os.flush();

			Log.d("", "write = " + value);

			os.close();
			ret = 0;
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}

	public int HI96SetGpioDirection(int gpionum, String direction)
	{
		int ret = -1;
		try{
			FileOutputStream direc = new FileOutputStream("/sys/class/gpio/gpio" + gpionum + "/direction");

			// The string is written exactly as given, for example "in" or "out", as the sysfs
			// direction file expects.
			direc.write(direction.getBytes());
			direc.flush();

			Log.d("", "write = " + direction);

			direc.close();
			ret = 0;
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
	private String HI96getGpioDirection(int gpionum)
	{
		String result = "";
		try{
			FileInputStream direc = new FileInputStream("/sys/class/gpio/gpio" + gpionum + "/direction");

	        byte[] buffer = new byte[1024];
	        // A single read of up to 1024 bytes, after which exactly len bytes are copied; if the
	        // file is empty, read returns -1, new byte[-1] throws, and the method returns the
	        // empty string.
	        int len = direc.read(buffer);
	        byte[] bytes=new byte[len];
	        System.arraycopy(buffer, 0, bytes, 0, len);
	        result = new String(bytes, "UTF-8");
	        Log.d("", "res = " + result);
	        direc.close();
		}catch(Exception e){
			e.printStackTrace();
		}
        return result;
	}
}
