package com.pellaTia.apptc20;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the stub server once for all tests, and waits for the app's background work. */
public class AppTestSupport {
	public static StubServer server;

	public static synchronized StubServer server() throws Exception {
		if (server == null)
			server = new StubServer(StubServer.PORTA, new File(System.getProperty("stub.data", "stubs/data"))).start();
		return server;
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void aspetta(BooleanSupplier condizione) throws InterruptedException {
		long fine = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean ok;
			try {
				ok = condizione.getAsBoolean();
			} catch (RuntimeException e) {
				ok = false;
			}
			if (ok)
				return;
			if (System.currentTimeMillis() > fine)
				throw new AssertionError("condition not reached");
			Thread.sleep(20);
		}
	}
}
