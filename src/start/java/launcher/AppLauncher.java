package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import cn.com.quarolin.efangpartner.Manifest;
import cn.com.quarolin.videolock.ServerVideolock;

import com.camera.smartring.MainActivity;
import cn.com.quarolin.efangpartner.R;
import com.camera.smartring.SmartRingApplication;
import com.camera.smartring.service.SmartRingService;
import com.camera.smartring.utils.ByteOpUtils;
import com.camera.smartring.utils.SharedPreferencesUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric in a plain JVM and does the host's part, as the
 * device and the app's Qt side would. Usage: AppLauncher MOBILE PASSWORD, then type answer, open,
 * reject, hangup, back, opendoor DEVICE, netchange or quit.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppLauncher {
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private static ActivityController<MainActivity> callScreen;
	private static long clock;
	private static int startId;
	private static Toast shownToast;

	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("usage: AppLauncher MOBILE PASSWORD");
			System.exit(2);
		}
		System.setProperty("launcher.mobile", args[0]);
		System.setProperty("launcher.password", args[1]);
		System.exit(new JUnitCore().run(AppLauncher.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		SmartRingApplication app = startApp();
		microphone(n -> 0);
		// What the Qt side's login screen stores, then its login request.
		SharedPreferencesUtil.write(app, "username", System.getProperty("launcher.mobile"));
		SharedPreferencesUtil.write(app, "pwd", System.getProperty("launcher.password"));
		startService(new Intent(app, ServerVideolock.class));
		hostBroadcast(new Intent("action222").putExtra("name", 75));

		LinkedBlockingQueue<String> typed = new LinkedBlockingQueue<>();
		Thread console = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null; ) {
					typed.add(line.trim());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			typed.add("quit");
		}, "console");
		console.setDaemon(true);
		console.start();
		while (true) {
			String line = typed.poll();
			if (line == null) {
				runFor(10);
			} else if (line.equals("quit")) {
				break;
			} else if (!line.isEmpty()) {
				type(line);
			}
		}
	}

	/** Does what a person or the Qt side would for one typed line. */
	static void type(String line) {
		String[] words = line.split("\\s+");
		switch (words[0]) {
			case "answer":
				press(R.id.answer_photo);
				break;
			case "open":
				press(callScreen != null && callScreen.get().isAnswer ? R.id.answer_unlock_photo : R.id.unlock_photo);
				break;
			case "reject":
				press(R.id.reject_photo);
				break;
			case "hangup":
				press(R.id.answer_handup_photo);
				break;
			case "back":
				if (callScreen != null) {
					callScreen.get().onBackPressed();
				}
				break;
			case "opendoor":
				hostBroadcast(new Intent("action222").putExtra("name", 76)
						.putExtra("deviceid", words.length > 1 ? words[1] : ""));
				break;
			case "netchange":
				startService(new Intent(RuntimeEnvironment.getApplication(), SmartRingService.class));
				break;
			default:
				System.out.println("commands: answer, open, reject, hangup, back, opendoor DEVICE, netchange, quit");
		}
		pump();
	}

	private static void press(int id) {
		if (callScreen == null) {
			System.out.println("no call screen");
		} else {
			callScreen.get().findViewById(id).performClick();
		}
	}

	/** The device's part before the app starts, then the application from the manifest. */
	public static SmartRingApplication startApp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		services.clear();
		callScreen = null;
		shownToast = null;
		clock = System.currentTimeMillis();
		return (SmartRingApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * The device's microphone: reads block as a real one's do, 8000 16-bit samples a second, the
	 * n-th sample being sample.applyAsInt(n).
	 */
	public static void microphone(IntUnaryOperator sample) {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			final long started = System.nanoTime();
			long next;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				short[] samples = new short[size / 2];
				for (int i = 0; i < samples.length; i++) {
					samples[i] = (short) sample.applyAsInt((int) next++);
				}
				System.arraycopy(ByteOpUtils.shortArray2ByteArray(samples), 0, data, offset, samples.length * 2);
				long due = started + next * 1_000_000_000L / 8000 - System.nanoTime();
				if (due > 0) {
					try {
						Thread.sleep(due / 1_000_000, (int) (due % 1_000_000));
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				return size;
			}
		});
	}

	/** A broadcast from the app's Qt side, which holds the permission ServerVideolock asks for. */
	public static void hostBroadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent, Manifest.permission.JPUSH_MESSAGE);
		pump();
	}

	/** Starts a service as Android does: created once, then given each start. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T startService(Intent intent) {
		Class<? extends Service> type;
		try {
			type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type, intent).create();
			services.put(type, controller);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
		return (T) controller.get();
	}

	/** The running instance of a service, or null while it has not been started. */
	public static <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		return controller == null ? null : type.cast(controller.get());
	}

	/** The call screen the app opened last, while it is open. */
	public static MainActivity callScreen() {
		return callScreen == null ? null : callScreen.get();
	}

	/**
	 * Runs what is due on the main looper, creates the activities and services the app started,
	 * and destroys a call screen that finished.
	 */
	public static void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		boolean again = true;
		while (again) {
			again = false;
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				startService(intent);
				again = true;
			}
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				callScreen = Robolectric.buildActivity(MainActivity.class, intent).setup();
				again = true;
			}
			if (callScreen != null && callScreen.get().isFinishing()) {
				Activity finished = callScreen.pause().stop().destroy().get();
				System.out.println("call screen closed: " + finished);
				callScreen = null;
				again = true;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (ShadowToast.getLatestToast() != shownToast) {
			shownToast = ShadowToast.getLatestToast();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** Lets ms of wall-clock time pass, moving the paused clock on with it and pumping. */
	public static void runFor(long ms) {
		runUntil(() -> false, ms);
	}

	/** Runs as runFor until the condition holds; false if it did not within timeoutMs. */
	public static boolean runUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
			clock = now;
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (now >= end) {
				return false;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
