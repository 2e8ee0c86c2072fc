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

	/** Replaces text in a file of the server's data; returns what it held before. */
	public static String cambia(String file, String da, String a) throws Exception {
		Path p = new File(dati, file).toPath();
		String prima = new String(Files.readAllBytes(p), "UTF-8");
		Files.write(p, prima.replace(da, a).getBytes("UTF-8"));
		return prima;
	}

	public static void rimetti(String file, String prima) throws Exception {
		Files.write(new File(dati, file).toPath(), prima.getBytes("UTF-8"));
	}

	/** As at a new start of the process: a new watcher of changed data, bound to this test's application. */
	public static void nuovaCentrale() throws Exception {
		java.lang.reflect.Field istanza = com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati.class.getDeclaredField("instance");
		istanza.setAccessible(true);
		istanza.set(null, null);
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
