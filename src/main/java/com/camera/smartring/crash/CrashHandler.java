/*
 * Installs itself as the process-wide default uncaught-exception handler and keeps the handler
 * that was there before. Each crash writes one timestamped file under the log path, then the same
 * thread and throwable go on to that earlier handler.
 */
package com.camera.smartring.crash;

import android.content.Context;
import android.util.Log;

import com.camera.smartring.utils.Tools;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Default uncaught-exception handler. It writes the time and stack trace of an uncaught exception
 * to a file in Tools.getLogPath(), then hands the exception on to the handler that was there
 * before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler sInstance = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return sInstance;
	}

	public void init(Context context) {
		// Without this check a second init would store this handler as its own predecessor, and
		// uncaughtException would then call itself without end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Date now = new Date();
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now);
		// The milliseconds in the name keep two crashes in the same second from sharing one file.
		String name = "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now) + ".log";
		try {
			new File(Tools.getLogPath()).mkdirs();
			PrintWriter writer = new PrintWriter(new FileWriter(Tools.getLogPath() + name));
			writer.println(time + " thread " + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			// A failed write is only logged, so the earlier handler below still gets the
			// exception.
			Log.e("CrashHandler", "crash log not written", e);
		}
		// Null when no handler existed before init; the exception then stops here.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
