package com.pellaTia.apptc20;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubserver.StubServer;

/**
 * Starts the stub server once for all tests, on a copy of the stub data that a test may change,
 * and waits for the app's background work.
 */
public class AppTestSupport {
	public static StubServer server;
	public static File dati;

	public static synchronized StubServer server() throws Exception {
		if (server == null) {
			Path da = Paths.get(System.getProperty("stub.data", "stubs/data"));
			Path copia = Files.createTempDirectory("stub-data");
			try (Stream<Path> files = Files.walk(da)) {
				for (Path f : (Iterable<Path>) files::iterator)
					Files.copy(f, copia.resolve(da.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
			dati = copia.toFile();
			server = new StubServer(StubServer.PORTA, dati).start();
		}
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
