/*
 * Gives apps one entry point to the payment terminal's secure processor. Most public methods pass
 * their arguments to the TerminalCommand singleton and return its result unchanged. The beep
 * methods turn a mode into a count, frequency, duration and interval, then send it either to the
 * terminal or, when a Context is given, to Beeper. The rest runs a firmware update on the K21
 * chip: oneStepUpdateK21 buffers the image, then retries updateK21APPorSys. Each attempt
 * power-cycles the chip over GPIO, checks for the loader and streams the image through updateApp.
 * The instance fields onUpdateK21, updating, updateResult and mGpio carry state between those
 * steps and the update callback.
 */
package com.evretec.smartposapi.terminal;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.evretec.command.Transfer;
import com.evretec.command.TransferPort;
import com.evretec.command.status.TerminalCommand;
import com.evretec.exception.SDKException;
import com.evretec.k21gpio.K21GpioController;
import com.evretec.smartposapi.device.Beeper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * The {@code TerminalManager} class is responsible for managing the
 * terminal.
 *
 */
public class TerminalManager {
    /**
     * 是否发出蜂鸣声.
     */
    private static boolean isBeep = false;


    private final String TAG = TerminalManager.class.getSimpleName();

    /**
     * Created on the first getInstance call and returned by every later call, so all callers share
     * the update state fields below.
     */
    private static TerminalManager self = null;

    /**
     * Both beep overloads map these five values to presets; any other mode makes them return
     * without sending anything.
     */
    public static final int BEEP_MODE_NORMAL = 0x00;

    public static final int BEEP_MODE_SUCCESS = 0x01;

    public static final int BEEP_MODE_FAILURE = 0x02;

    public static final int BEEP_MODE_INTERVAL = 0x03;

    public static final int BEEP_MODE_ERROR = 0x04;

    /**
     * Each color is a separate bit; indicatorLight passes the color and one of the operation codes
     * below to setSetting unchanged.
     */
    public static final byte INDICATOR_LIGHT_COLOR_BULE = 0x01;

    public static final byte INDICATOR_LIGHT_COLOR_GREEN = 0x02;

    public static final byte INDICATOR_LIGHT_COLOR_YELLOW = 0x04;

    public static final byte INDICATOR_LIGHT_COLOR_RED = 0x08;

    public static final byte INDICATOR_LIGHT_OPERATION_CLOSE = 0x00;

    public static final byte INDICATOR_LIGHT_OPERATION_OPEN = 0x01;

    public static final byte INDICATOR_LIGHT_OPERATION_TWINKLE = 0x02;

    /**
     * Selectors for readStringParam and setStringParam; setProductCmd refuses PRODUCT_SN, so the
     * serial number can only be read here.
     */
    public static final byte PRODUCT_RFU = 0x08;

    public static final byte PRODUCT_SN = 0x01;

    public static final byte PRODUCT_PN = 0x02;

    public static final byte PRODUCT_CSN = 0x04;

    public static final byte PRODUCT_KSN = 0x10;

    public static final byte PRODUCT_KSN1 = 0x20;

    public static final byte PRODUCT_KSN2 = 0x40;

    public static final byte PRODUCT_KSN3 = (byte) 0x80;

    public static final int MODEOPEN = 0x01;

    public static final int MODECLOSE = 0x02;

    public static final int CLOSESAFEMODE = 0X00;

    public static final int OPENSAFEMODE = 0X01;

    /**
     * Safe mode state returned by {@link #getSafeMode()}.
     */
    public static final String SAFEMODE_NO_SECURITY_ATTACK = "No security attack";

    /**
     * Safe mode state returned by {@link #getSafeMode()}.
     */
    public static final String SAFEMODE_HARDWARE_SECURITY_ATTACK = "Hardware security attack";

    /**
     * Safe mode state returned by {@link #getSafeMode()}.
     */
    public static final String SAFEMODE_SECURITY_REGISTER_ERROR_ATTACK = "Security register value error";

    /**
     * Safe mode state returned by {@link #getSafeMode()}.
     */
    public static final String SAFEMODE_FILE_CHECK_ATTACK = "File check error";

    /**
     * Safe mode state returned by {@link #getSafeMode()}.
     */
    public static final String SAFEMODE_UNKNOWN_STATE = "Unknown state";

    /**
     * Level bytes stored on the terminal through setAppClientVersion and read back by
     * getAppClientVersion.
     */
    public static final byte CLIENT_VERSION_DEFAULT = (byte) 0xFF;

    public static final byte CLIENT_VERSION_ICBC = 0x01;

    public static final byte CLIENT_VERSION_RCC = 0x02;

    public static final byte CLIENT_VERSION_LKL = 0x03;

    public static final byte CLIENT_VERSION_CCB = 0x04;

    private TerminalManager() {
    }

    /**
     * Lazily creates the single instance on first call; later calls return that same object.
     */
    public static TerminalManager getInstance() {
        if (null == self) {
            self = new TerminalManager();
        }
        return self;
    }

    /**
     * Reads the string parameter selected by PRODUCT_SN; getProductCmd(PRODUCT_SN) gives the same
     * result.
     */
    public String getSN() throws SDKException {
        return TerminalCommand.getInstance().readStringParam(PRODUCT_SN);
    }

    public byte[] getHardwareInfo() throws SDKException {
        return TerminalCommand.getInstance().readLLVARData();
    }

    public boolean setHardwareInfo(byte[] data) throws SDKException {
        return TerminalCommand.getInstance().sendLLVARData(data);
    }

    /**
     * mode is sent as the first setParams4 argument, the place where beep(int) puts its repeat
     * count.
     */
    public void beepCustom(int mode, int hz, int time, int interval) throws SDKException {
        TerminalCommand.getInstance().setParams4(mode, hz, time, interval);
    }

    /**
     * Maps a mode to a preset and sends it as setParams4(count, hz, time, interval); for example
     * BEEP_MODE_FAILURE sends 3, 2730, 200, 200. An unknown mode returns before any command is
     * sent.
     */
    public void beep(int mode) throws SDKException {
        int hz = 0;
        int time = 0;
        int interval = 0;
        int count = 0;
        switch (mode) {
            case BEEP_MODE_ERROR:
                count = 1;
                interval = 100;
                time = 3000;
                interval = 100;
                hz = 4000;
                break;

            case BEEP_MODE_NORMAL:
                count = 1;
                hz = 4800;
                time = 100;
                interval = 0;
                break;

            case BEEP_MODE_SUCCESS:
                count = 1;
                hz = 2730;
                time = 300;
                interval = 0;
                break;

            case BEEP_MODE_FAILURE:
                count = 3;
                hz = 2730;
                time = 200;
                interval = 200;
                break;

            case BEEP_MODE_INTERVAL:
                count = 2;
                hz = 2730;
                time = 200;
                interval = 200;
                break;

            default:
                return;
        }

        TerminalCommand.getInstance().setParams4(count, hz, time, interval);
    }

    /**
     * Beeper.startBeep takes the frequency before the mode, so the argument order here differs
     * from the order of this method's parameters.
     */
    public void beepCustom(Context content, int mode, int hz, int time, int interval) throws SDKException {
        Beeper.getInstance().startBeep(content, hz, mode, time, interval);
    }

    /**
     * Same presets as beep(int) but played through Beeper with the Context, at 3000 Hz for every
     * mode except BEEP_MODE_ERROR at 4000 Hz.
     */
    public void beep(android.content.Context content, int mode) throws SDKException {
        int hz = 0;
        int count = 0;
        int time = 0;
        int interval = 0;
        switch (mode) {
            case BEEP_MODE_ERROR:
                count = 1;
                time = 3000;
                interval = 100;
                hz = 4000;
                break;

            case BEEP_MODE_NORMAL:
                count = 1;
                hz = 3000;
                time = 100;
                interval = 0;
                break;

            case BEEP_MODE_SUCCESS:
                count = 1;
                hz = 3000;
                time = 300;
                interval = 0;
                break;

            case BEEP_MODE_FAILURE:
                count = 3;
                hz = 3000;
                time = 200;
                interval = 200;
                break;

            case BEEP_MODE_INTERVAL:
                count = 2;
                hz = 3000;
                time = 200;
                interval = 200;
                break;

            default:
                return;
        }
        Beeper.getInstance().startBeep(content, hz, count, time, interval);
    }

    public boolean indicatorLight(byte color, byte operation) throws SDKException {
        return TerminalCommand.getInstance().setSetting(color, operation);
    }


    /**
     * Splits the length into 200 ms units and sends one setParams4(1, 3000, 100, 100) per unit on
     * a new thread; for example 1000 gives 5 commands, and any value under 200 gives none. The
     * method returns at once, without waiting for the thread.
     */
    public void startBeep(final long longOfTime) {
        final int count = (int) (longOfTime / 200);
        isBeep = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < count; i++) {
                    // isBeep is static and shared with stopBeep; it is checked before each
                    // command, so stopping takes effect only after the command in progress
                    // returns.
                    if (isBeep) {
                        try {
                            TerminalCommand.getInstance().setParams4(1, 3000, 100, 100);
                        } catch (SDKException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
                // Cleared after the loop so a finished run leaves the flag off even if stopBeep
                // was never called.
                isBeep = false;
            }
        }).start();


    }

    /**
     * Uses the same 200 ms division, e.g. 600 gives a count of 3, then plays at 2730 Hz with 100
     * ms tones and 100 ms gaps through Beeper.
     */
    public void startBeep(android.content.Context content, long longOfTime) {
        int count = (int) (longOfTime / 200);
        Log.d("", " context " + content + " hz 2730 count " + count + " time 100   interval 100");
        Beeper.getInstance().startBeep(content, 2730, count, 100L, 100L);
    }

    /**
     * Stops both paths: the flag ends the thread loop started by startBeep(long), and
     * Beeper.stopBeep handles the Context variant.
     */
    public void stopBeep() {
        isBeep = false;
        Beeper.getInstance().stopBeep();
    }

    /**
     * getVoltage selector 0x00 reads the button cell; lithiumBatteryVoltage uses 0x01 for the
     * lithium battery.
     */
    public String buttonBatteryVoltage() throws SDKException {
        return TerminalCommand.getInstance().getVoltage(0x00);
    }


    public String lithiumBatteryVoltage() throws SDKException {
        return TerminalCommand.getInstance().getVoltage(0x01);
    }

    public DeviceInfo getDeviceInfo() throws SDKException {
        Log.d("TerminalManager.class", "getDeviceInfo()-----------------------------");
        return TerminalCommand.getInstance().getDeviceInfo();
    }

    /**
     * Streams the image and reports progress, errors and the end result only through cb;
     * updateK21APPorSys waits on these callbacks.
     */
    public void updateApp(InputStream firmware, OnUpdateCallback cb) {
        TerminalCommand.getInstance().updateFirmwareExtended(firmware, cb);
    }

    public void downloadFile(String filename, InputStream file, OnUpdateCallback cb) {
        TerminalCommand.getInstance().updateNamedFile(filename, file, cb);
    }

    /**
     * Returns the counter read by getCounter; it starts no update itself.
     */
    public int updateSystem() throws SDKException {
        return TerminalCommand.getInstance().getCounter();
    }

    public boolean reset() throws SDKException {
        return TerminalCommand.getInstance().reboot();
    }

    public void cleanSafe() throws SDKException {
        TerminalCommand.getInstance().factoryReset();
    }

    public String getCheckNumber() throws SDKException {
        return TerminalCommand.getInstance().readRawHexData();
    }

    public String check(String checkNumber) throws SDKException {
        return TerminalCommand.getInstance().sendHexCommand(checkNumber);
    }

    public String lockOnline(byte[] imsi) throws SDKException {
        return TerminalCommand.getInstance().lockOnline(imsi);
    }

    public byte[] k21Encrypt(byte[] k21Rand) throws SDKException {
        return TerminalCommand.getInstance().encryptK21(k21Rand);
    }

    public Map<String, byte[]> getInfo1(String PINNumber, String IMSI) throws SDKException, IOException {
        return TerminalCommand.getInstance().getTerminalInfoMap(PINNumber, IMSI);
    }

    public String veriyUnLock(byte[] rand, byte[] imsiRand) throws SDKException, IOException {
        return TerminalCommand.getInstance().verifyUnlock(rand, imsiRand);
    }


    public String veriyUnLockForAlg(byte[] rand, byte[] source, byte alg) throws SDKException, IOException {
        return TerminalCommand.getInstance().verifyUnlockWithAlg(rand, source, alg);
    }

    public byte[] transmission(byte[] rand) throws SDKException, IOException {
        return TerminalCommand.getInstance().transmit(rand);
    }

    /**
     * For PRODUCT_SN, returns false without contacting the terminal; every other selector is
     * written with setStringParam.
     */
    public boolean setProductCmd(byte cmd, String param) throws SDKException {
        if (PRODUCT_SN != cmd) {
            return TerminalCommand.getInstance().setStringParam(cmd, param);
        }
        return false;
    }

    public String getProductCmd(byte cmd) throws SDKException {
        return TerminalCommand.getInstance().readStringParam(cmd);
    }

    public boolean changeRTS_Test() throws SDKException {
        return TerminalCommand.getInstance().isReady();
    }


    public boolean setAutoRunCheckself(int autoRunCheckself) throws SDKException {
        return TerminalCommand.getInstance().enableFeature(autoRunCheckself);
    }

    public boolean setAutoRunApp(int autoRunApp) throws SDKException {
        return TerminalCommand.getInstance().disableFeature(autoRunApp);
    }

    public boolean formatSystemFile() throws SDKException {
        return TerminalCommand.getInstance().clearFeatures();
    }

    /**
     * Maps codes 0 to 3 from getMode to the SAFEMODE_ constants; any other code, negative ones
     * included, gives SAFEMODE_UNKNOWN_STATE.
     */
    public String getSafeMode() throws SDKException {
        String safeMode = "";
        int model = TerminalCommand.getInstance().getMode();
        switch (model) {
            case 0:
                safeMode = SAFEMODE_NO_SECURITY_ATTACK;

                break;

            case 1:
                safeMode = SAFEMODE_HARDWARE_SECURITY_ATTACK;
                break;
            case 2:
                safeMode = SAFEMODE_SECURITY_REGISTER_ERROR_ATTACK;
                break;

            case 3:
                safeMode = SAFEMODE_FILE_CHECK_ATTACK;
                break;
            default:
                safeMode = SAFEMODE_UNKNOWN_STATE;
                break;
        }
        return safeMode;
    }


    /**
     * Set by updateK21APPorSys once the loader is confirmed, reset at the start of each attempt,
     * and cleared in oneStepUpdateK21's finally block.
     */
    private boolean onUpdateK21 = false;

    /**
     * True from the moment an attempt's loader check passes until the next attempt starts or
     * oneStepUpdateK21 returns.
     */
    public boolean isOnUpdateK21() {
        return onUpdateK21;
    }


    /**
     * Gives each update attempt a fresh stream over the same buffered bytes, because a stream
     * consumed by one attempt cannot be read again.
     */
    public final static InputStream byte2Input(byte[] input) {
        return new ByteArrayInputStream(input);
    }

    /**
     * Copies the stream in chunks of up to 100 bytes until read returns 0 or -1; the stream is
     * left open for the caller.
     */
    public final static byte[] input2byte(InputStream inputStream) throws IOException {
        ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
        byte[] buff = new byte[100];
        int rc = 0;
        while ((rc = inputStream.read(buff, 0, 100)) > 0) {
            swapStream.write(buff, 0, rc);
        }
        byte[] in2b = swapStream.toByteArray();
        return in2b;
    }


    /**
     * Returns false at once for a null stream. If buffering fails, field stays null, byte2Input
     * throws when ByteArrayInputStream reads the array length, and the catch below leaves result
     * false.
     */
    public boolean oneStepUpdateK21(InputStream inputStream) {
        // 1. 写模式
        // 2. 下载
        // 3. 读
        // 4. 返回标注
        boolean result = false;
        if (null != inputStream) {
            byte[] field = null;
            try {
                field = input2byte(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // Up to 15 attempts, indexed 0 to 14; the index is passed on so only attempt 14
                // restores normal mode after a failure. The loop stops at the first success.
                for (int i = 0; i < 15; i++) {
                    if (!updateK21APPorSys(byte2Input(field), i)) {
                        result = false;
                        Log.i(TAG, "update failed-- times  i:" + i);
                        continue;
                    } else {
                        result = true;
                        break;
                    }
                }
                Log.d(TAG, "update result:" + result);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on success, failure and exception alike, so isOnUpdateK21 reports false
                // once this method returns.
                onUpdateK21 = false;
            }
        }

        return result;
    }

    /**
     * Set to true before each transfer and cleared by onError or onEndUpdate; the polling loop in
     * updateK21APPorSys waits on it.
     */
    private boolean updating = true;

    private boolean updateResult = false;

    /**
     * Created on first use by enterIntoUpdateModel; exitUpdateModel uses it without a check, so it
     * has to run after enterIntoUpdateModel has been called once.
     */
    private K21GpioController mGpio = null;


    /**
     * Runs one attempt: enters update mode, confirms the loader, streams the image and waits for
     * the callback. After a good transfer it checks that the link comes back. Returns true only if
     * both the transfer and that check succeed; every other path returns false.
     */
    private boolean updateK21APPorSys(InputStream input, int count) {
        boolean result = false;
        onUpdateK21 = false;
        try {
            Log.d(TAG, "升级开始:" + System.currentTimeMillis());
            //写模式
            enterIntoUpdateModel();

            try {
                String firmware = TerminalManager.getInstance().getDeviceInfo().getFirmwareVersion();
                // A firmware version starting with "Boot." is taken as proof that the loader is
                // running. Any other version, or a failed query, ends the attempt before any data
                // is sent; the last attempt restores normal mode and baud rate first.
                if (!firmware.startsWith("Boot.")) {
                    Log.e("TerminalManager", "切换失败，没有进入蓝灯模式");
                    if (count == 14) exitUpdateModel();
                    return false;
                }
            } catch (SDKException e) {
                e.printStackTrace();
                Log.e("TerminalManager", "切换失败，没有进入蓝灯模式:");
                if (count == 14) exitUpdateModel();
                return false;
            }

            // Set only after the loader check passes, so an attempt that stops early leaves it
            // false.
            onUpdateK21 = true;

            // Reset before the transfer starts so the loop below waits for this attempt's callback
            // and not a value left by an earlier one.
            updating = true;
            updateResult = false;

            updateApp(input, new OnUpdateCallback() {
                @Override
                public void onProgress(int percentage) {
                    Log.d(TAG, "升级进度:" + percentage);
                }

                @Override
                public void onError(String code, String desc) {
                    Log.e(TAG, "升级应用出现错误");
                    updateResult = false;
                    updating = false;
                }

                @Override
                public void onEndUpdate(boolean success) {
                    // On success the callback restores normal mode itself, which is why the
                    // success branch below does not call exitUpdateModel.
                    if (success) {
                        exitUpdateModel();
                    }
                    updateResult = success;
                    updating = false;
                    Log.d(TAG, "文件传输结果:" + success);
                }
            });

            // Checks every 500 ms; the wait ends only when onError or onEndUpdate sets updating to
            // false.
            while (updating) {
                SystemClock.sleep(500);
                Log.d(TAG, "updating。。。。。。。。。。");
            }

            try {
                // A one-second pause after the transfer ends, before its result is acted on.
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            // A failed transfer restores normal mode only on the last attempt, since an earlier
            // failure is followed by a new attempt that re-enters update mode. The method then
            // returns false.
            if (!updateResult) {

                if (count == 14) {
                    exitUpdateModel();
                }
            } else {

                // Confirms the update by reconnecting at the normal baud rate; a transfer reported
                // as good still fails here if the link never becomes ready.
                updateResult = readK21Info();
                Log.d(TAG, "xx:" + updateResult);

                Log.d(TAG, "升级结束:" + System.currentTimeMillis());
                return updateResult;
            }


        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "更新K21发生异常", e);
        }
        return result;
    }

    /**
     * Switches the link to the normal baud rate, then power-cycles the chip with a new controller,
     * waiting one second after power-off and after power-on.
     */
    private void resetModel() {
        Transfer.getInstance().setNormalBaudrateModel();
        K21GpioController gpio = new K21GpioController();
        gpio.K21PowerOff();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        gpio.K21PowerOn();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries up to 10 times, one second apart, so it can take about 10 seconds; returns true at the
     * first ready link.
     */
    private boolean readK21Info() {
        boolean flag = false;
        for (int j = 0; j < 10; j++) {
            boolean result = getDeviceInfoTest();
            Log.d(TAG, "读取到K21信息:" + result + " j:" + j);
            if (result) {
                Log.d(TAG, "成功读取到k21信息");
                flag = true;
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return flag;
    }


    /**
     * Reconnects at the baud rate TransferPort reports and returns whether the link is ready,
     * without sending a device info command.
     */
    private boolean getDeviceInfoTest() {
        Transfer.getInstance().connect(TransferPort.getInstance().getBaudRate());
        return TransferPort.getInstance().isLinkReady();
    }


    /**
     * 进入到k21升级模式.
     */
    public void enterIntoUpdateModel() {
        // Sequence: power off, wait 1 s, power on, connect at 1500000 baud, then write the bytes
        // of "SUDO" ten times 20 ms apart, ignoring write errors. It ends with a 3 s wait, about
        // 4.2 s in total, before the firmware version is queried.
        if (null == mGpio) {
            mGpio = new K21GpioController();
        }
        mGpio.K21PowerOff();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mGpio.K21PowerOn();
        Transfer.getInstance().connect(1500000);
        byte[] field = null;
        for (int i = 0; i < 10; i++) {
            field = "SUDO".getBytes();
            try {
                Transfer.getInstance().write(field);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits 1 s, powers the chip off for 1 s, then waits 2 s after power-on before returning the
     * link to its normal baud rate.
     */
    public void exitUpdateModel() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        mGpio.K21PowerOff();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mGpio.K21PowerOn();

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Transfer.getInstance().setNormalBaudrateModel();
    }

    public byte getAppClientVersion() throws SDKException {
        return TerminalCommand.getInstance().getLevel();
    }

    /**
     * Unlike getAppClientVersion, this catches SDKException and returns false, so callers cannot
     * tell a refused level from a failed command.
     */
    public boolean setAppClientVersion(byte level) {
        try {
            return TerminalCommand.getInstance().setLevel(level);
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean setSystemTime(String times) throws SDKException {
        return TerminalCommand.getInstance().setDateTime(times);
    }

    public String getSystemTime() throws SDKException {
        return TerminalCommand.getInstance().getDateTime();
    }

    public String getSafeGpioValue() throws SDKException {
        return TerminalCommand.getInstance().getCheckCode();
    }

    /**
     * Returns the raw byte from getPowerMode; the string codes of getSafeMode are not applied
     * here.
     */
    public byte isSafeMode() throws SDKException {
        return TerminalCommand.getInstance().getPowerMode();
    }

    /**
     * Forwards baudrate to checkResult and returns its result; the link's own baud rate is not
     * changed here.
     */
    public boolean setBaudrate(int baudrate) throws SDKException {
        return TerminalCommand.getInstance().checkResult(baudrate);
    }

    public byte[] echo1(byte[] data) throws SDKException {
        return TerminalCommand.getInstance().exchangeData(data);
    }

    public byte[] echo2(byte data) throws SDKException {
        return TerminalCommand.getInstance().exchangeByte(data);
    }

}
