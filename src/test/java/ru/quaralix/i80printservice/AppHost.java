package ru.quaralix.i80printservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.evretec.SoSDKManager;
import com.evretec.pinservice.PinService;
import com.evretec.smartposapi.ped.Ped;
import com.evretec.smartposapi.systemupdate.util.FileOptUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays Android's part for the app under Robolectric, as the start and the tests need it: makes
 * the host's services available (the ROM's SoSDKService, the PIN service app to bind), builds MainActivity, creates the service it starts, delivers
 * broadcasts and collects the answers, and stops and restarts the service as the system would.
 */
public class AppHost {

	public static final String ACTION = "ru.quaralix.i80.action.";
	/** Where PrintService copies its font; made here when absent, removed by close(). */
	private static final File STORAGE = new File("/storage/emulated/0");

	public final Application app = RuntimeEnvironment.getApplication();
	/** Each answer as "ACTION_ANSWER=answer". */
	public final List<String> answers = new ArrayList<>();
	public ServiceController<PrintService> service;
	public MainActivity activity;
	/** What the service registered, dropped when it is destroyed, as Android drops what it leaked. */
	private final List<BroadcastReceiver> serviceReceivers = new ArrayList<>();
	private final File madeStorage;

	public AppHost() {
		madeStorage = STORAGE.isDirectory() ? null : topMade(STORAGE);
		STORAGE.mkdirs();
		shadowOf(app).setSystemService("SoSDKService", new SoSDKManager());
		bindPinService(app);
		IntentFilter answerFilter = new IntentFilter();
		for (String a : new String[]{"PRINT_STRING", "PRINT_BITMAP", "PRINT_FEED", "STATUS"}) {
			answerFilter.addAction(ACTION + a + "_ANSWER");
		}
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				answers.add(i.getAction().substring(ACTION.length()) + "=" + i.getStringExtra("answer"));
			}
		}, answerFilter, Context.RECEIVER_EXPORTED);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		startRequestedService();
	}

	/** Makes the PIN service app (a PinService created here) the one bound for Ped.ACTION. */
	public static void bindPinService(Application app) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(Ped.ACTION).setPackage("com.evretec.pinservice"),
				new ComponentName("com.evretec.pinservice", PinService.class.getName()),
				Robolectric.buildService(PinService.class).create().get().onBind(null));
	}

	private static File topMade(File dir) {
		while (!dir.getParentFile().exists()) {
			dir = dir.getParentFile();
		}
		return dir;
	}

	private void startRequestedService() {
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (PrintService.class.getName().equals(started.getComponent().getClassName())) {
				List<BroadcastReceiver> before = receivers();
				service = Robolectric.buildService(PrintService.class, started).create().startCommand(0, 1);
				serviceReceivers.addAll(receivers());
				serviceReceivers.removeAll(before);
			}
		}
	}

	private List<BroadcastReceiver> receivers() {
		List<BroadcastReceiver> list = new ArrayList<>();
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			list.add(w.getBroadcastReceiver());
		}
		return list;
	}

	/** Sends a broadcast to the app and runs the main looper until it is handled. */
	public void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		if (shadowOf(service.get()).isStoppedBySelf()) {
			service.destroy();
			for (BroadcastReceiver r : serviceReceivers) {
				app.unregisterReceiver(r);
			}
			serviceReceivers.clear();
			shadowOf(Looper.getMainLooper()).idle();
			startRequestedService();
		}
	}

	/** Sends ru.quaralix.i80.action.&lt;action&gt; with the extras given. */
	public void send(String action, String key, Object value) {
		Intent i = new Intent(ACTION + action);
		if (value instanceof String) {
			i.putExtra(key, (String) value);
		} else if (value instanceof byte[]) {
			i.putExtra(key, (byte[]) value);
		}
		send(i);
	}

	/** Removes what the host made on this machine. */
	public void close() {
		if (madeStorage != null) {
			FileOptUtil.deleteDir(madeStorage);
		}
	}
}
