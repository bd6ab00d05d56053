/*
 * Implements the device operations the update code needs: reading the terminal serial number,
 * rebooting through a shell helper, and installing an APK through the hidden package manager
 * binder. installApk starts an asynchronous install, then polls two volatile flags that the inner
 * PackageInstallObserver sets from the install callback. The calling thread therefore blocks until
 * the system reports a result. The flags are instance fields, so all calls on one instance share
 * them.
 */
package com.evretec.smartposapi.systemupdate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver2;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.evretec.smartposapi.DeviceMaster;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.StringUtil;
import com.evretec.utils.shell.ShellCmdHelper;

import java.io.File;
import java.lang.reflect.Method;

public class BaseSysDevImpl implements IBaseSysDev {
	
	/**
	 * getTmSerialNum treats either of these placeholder serials like an empty reading and queries
	 * the terminal again.
	 */
	public static final String defaultSn = "00000000000000";
	public static final String errorSn = "000000";
	
	private volatile boolean installPending = true;
	private volatile boolean installFlag = false;
	private ShellCmdHelper shellCmdHelper = ShellCmdHelper.getInstance();
	private TerminalManager terminalManager =TerminalManager.getInstance();
	
	private String snNum ="";
	@Override
	public String getTmSerialNum(Context context){

		try {
			// The cached number is reused unless it is empty or a placeholder. Otherwise
			// DeviceMaster is initialised and the serial is read up to twice. Only an empty result
			// is replaced by defaultSn below, so an errorSn reply is returned as it stands.
			if(StringUtil.isEmpty(snNum)||defaultSn.equals(snNum)||errorSn.equals(snNum)){
				DeviceMaster.getInstance().init(context);
				snNum = terminalManager.getProductCmd(TerminalManager.PRODUCT_SN);
				Log.e("XXX", "snNum----:"+snNum);
				if(StringUtil.isEmpty(snNum)||defaultSn.equals(snNum)||errorSn.equals(snNum)){
					DeviceMaster.getInstance().init(context);
					snNum = terminalManager.getProductCmd(TerminalManager.PRODUCT_SN);
					Log.e("XXX", "snNum:"+snNum);
				}
			}else{
				Log.e("XXX", snNum);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}		
		if(StringUtil.isEmpty(snNum)){
			snNum=defaultSn;
		}
		return (snNum);
	}
	
	
	
	@Override
	public String getBandNum(){
		return "12345678";
		
	}
	
	@Override
	public boolean reboot(){
		return shellCmdHelper.reboot();
	}
	
	@Override
	public boolean installApk(final Context context, String path) {
		File apkFile = new File(path);
		// Reset before the install so that the wait below ends only after a callback has cleared
		// it.
		installPending = true;
		try {
			if (!apkFile.exists()) {
				return false;
			}
			IPackageManager pm = null;
			Class<?> serviceManager = Class
					.forName("android.os.ServiceManager");
			Method getService = serviceManager.getMethod("getService",
					String.class);
			IBinder packageBinder = (IBinder) getService.invoke(null, "package");
			pm = IPackageManager.Stub.asInterface(packageBinder);

			PackageInstallObserver pobs = new PackageInstallObserver();

			// The first public constructor is taken, with NO_UID as its fourth argument and null
			// for the rest. If the class, field or six-argument installPackage is absent on the
			// running platform, the exception path returns false.
			Class<?> vpClass = Class.forName("android.content.pm.VerificationParams"); // Android 6's, hidden
			Object vp = vpClass.getConstructors()[0].newInstance(null, null, null,
					vpClass.getField("NO_UID").get(null), null);
			IPackageManager.class.getMethod("installPackage", String.class, IPackageInstallObserver2.class,
					int.class, String.class, vpClass, String.class).invoke(pm, path, pobs,
					PackageManager.INSTALL_REPLACE_EXISTING, null, vp, null);
			// 等待安装回调结束
			while (installPending) {
				// Polls every 10 ms. The loop has no other exit, so the call returns only once
				// onPackageInstalled clears installPending.
				Thread.sleep(10);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return installFlag;
	}

	private class PackageInstallObserver extends IPackageInstallObserver2.Stub {

		@Override
		public void onUserActionRequired(Intent intent) throws RemoteException {
		
		}

		@Override
		public void onPackageInstalled(String basePackageName, int state, String msg,
				Bundle extras) throws RemoteException {

			Log.i("mmmm", basePackageName+" instanll "+state);
			// Every state other than INSTALL_SUCCEEDED counts as a failure.
			if (state == PackageManager.INSTALL_SUCCEEDED) {
				installFlag = true;
			} else {
				installFlag = false;
			}
			// Cleared after installFlag is written, so the waiting thread that sees this volatile
			// write also sees the final flag value.
			installPending = false;
		}
	}
}
