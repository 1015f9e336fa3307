/*
 * Robolectric tests of application start-up, each started through AppLauncher so the application
 * from the manifest comes up as it does under the launcher. One test checks the folders and the
 * image loader that start-up creates. The other puts a recording handler in place, runs
 * CrashHandler.init over it, crashes a thread, and checks both the log file and the handed-on
 * call.
 */
package com.camera.smartring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.camera.smartring.crash.CrashHandler;
import com.camera.smartring.utils.Tools;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import launcher.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {

	/** The application from the manifest makes its folders and its image loader. */
	@Test
	public void startMakesFoldersAndImageLoader() {
		AppLauncher.startApp();
		// Start-up work can finish after startApp returns, so the looper is pumped for up to 5
		// seconds until both the loader and the video folder exist.
		assertTrue(AppLauncher.runUntil(() -> ImageLoader.getInstance().isInited()
				&& new File(Tools.getVideoPath()).isDirectory(), 5000));
		for (String folder : new String[]{"cache", "log", "video"}) {
			assertTrue(folder, new File(Tools.getRootPath(), folder).isDirectory());
		}
	}

	/** An uncaught exception lands in a log file and reaches the earlier handler. */
	@Test
	public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
		AtomicReference<Throwable> earlier = new AtomicReference<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// This lambda becomes the handler CrashHandler keeps as its predecessor, so it records
		// whatever is handed on.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> earlier.set(e));
		try {
			// A second application start in the same process starts the handler again.
			CrashHandler.getInstance().init(AppLauncher.startApp());
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("door stuck");
			});
			crashing.start();
			// The uncaught handlers run on the crashing thread before it ends, so after join the
			// log file and the recorded throwable both exist.
			crashing.join();
			assertEquals("door stuck", earlier.get().getMessage());
			File[] logs = new File(Tools.getLogPath()).listFiles();
			// Exactly one file, so the log folder must hold no other crash log in this run.
			assertEquals(1, logs.length);
			String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
			assertTrue(log, log.contains("IllegalStateException: door stuck"));
			// The stack trace names the lambda's class, which is declared in this test.
			assertTrue(log, log.contains("AppStartTest"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
