/*
 * Stand-in for the app's server (string indirizzo), which can't be had here: a small HTTP server
 * on 127.0.0.1 that serves the files under a data folder (stubs/data: the XML the app reads,
 * images, a PDF) by their path, and records each request to androidtoken.do (the push
 * registrations of GestoreSottoscrizioni), answering "OK".
 * Run: java -cp target/classes stubserver.StubServer [port] [dataDir]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StubServer {
	public static final int PORTA = 18642;
	private final HttpServer server;
	private final File dati;
	/** The query strings of the registrations received, in order. */
	public final List<String> registrazioni = Collections.synchronizedList(new ArrayList<String>());

	public StubServer(int porta, File dati) throws IOException {
		this.dati = dati;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		server.createContext("/", this::rispondi);
	}

	public StubServer start() {
		server.start();
		return this;
	}

	private void rispondi(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] corpo;
		int stato = 200;
		if (path.endsWith("/androidtoken.do")) {
			registrazioni.add(ex.getRequestURI().getRawQuery());
			corpo = "OK".getBytes("UTF-8");
		} else {
			File f = new File(dati, path).getCanonicalFile();
			if (f.getPath().startsWith(dati.getCanonicalPath()) && f.isFile())
				corpo = Files.readAllBytes(f.toPath());
			else {
				stato = 404;
				corpo = "not found".getBytes("UTF-8");
			}
		}
		ex.sendResponseHeaders(stato, corpo.length);
		OutputStream out = ex.getResponseBody();
		out.write(corpo);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int porta = args.length > 0 ? Integer.parseInt(args[0]) : PORTA;
		File dati = new File(args.length > 1 ? args[1] : "stubs/data");
		new StubServer(porta, dati).start();
		System.out.println("stub server on http://127.0.0.1:" + porta + "/ serving " + dati.getAbsolutePath());
	}
}
