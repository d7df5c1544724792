import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.file.*;
import java.util.List;
import java.util.concurrent.*;
import org.eclipse.lsp4j.*;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage;
import org.eclipse.lsp4j.services.LanguageServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Keeps ixsara/* messages: lsp4j calls a client with null for an empty list. */
class IxsaraServerTest {
	/**
	 * Filled on the client launcher's listening thread and drained by next; the blocking queue
	 * lets the test thread wait for each notification.
	 */
	BlockingQueue<NotificationMessage> got = new LinkedBlockingQueue<>();

	LanguageServer open(Path root) throws Exception {
		PipedInputStream sIn = new PipedInputStream(), cIn = new PipedInputStream();
		// Each output pipe feeds the other side's input: the client writes into sIn, which the
		// server reads, and the server writes into cIn, which the client reads.
		OutputStream cOut = new PipedOutputStream(sIn), sOut = new PipedOutputStream(cIn);
		var server = new IxsaraServer();
		var sl = Launcher.createLauncher(server, LJLanguageClient.class, sIn, sOut);
		server.connect(sl.getRemoteProxy());
		sl.startListening();
		// The client's local service is a proxy that answers every call with null; only the
		// message wrapper's recording matters.
		var cl = new Launcher.Builder<LanguageServer>().setRemoteInterface(LanguageServer.class).setInput(cIn)
				.setOutput(cOut).setLocalService(Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] { LJLanguageClient.class }, (p, m, a) -> null))
				.wrapMessages(c -> m -> {
					// The notification is queued before being passed on, so it is kept whatever
					// the proxy does with it.
					if (m instanceof NotificationMessage n && n.getMethod().startsWith("ixsara/")) got.add(n);
					c.consume(m);
				}).create();
		cl.startListening();
		var s = cl.getRemoteProxy();
		var init = new InitializeParams();
		init.setRootUri(root.toUri().toString());
		s.initialize(init).get(60, SECONDS);
		s.initialized(new InitializedParams());
		s.getTextDocumentService().didOpen(new DidOpenTextDocumentParams(
				new TextDocumentItem(root.resolve("A.java").toUri().toString(), "java", 1, "")));
		return s;
	}

	Object next(String method) throws Exception {
		// poll gives null after 60 seconds without a message, so a notification that never arrives
		// fails here.
		var n = got.poll(60, SECONDS);
		assertEquals(method, n.getMethod());
		return n.getParams();
	}

	@Test
	void verifies(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("A.java"), "class A { void f() { int x = 1; } }");
		LanguageServer s = open(dir);
		// A file whose only body is an unrefined local yields an empty diagnostics list, followed
		// by a context that lists x.
		assertEquals(List.of(), next("ixsara/diagnostics"));
		assertTrue(next("ixsara/context").toString().contains("name=x,"));
		assertNull(s.shutdown().get(60, SECONDS));
	}

	@Test
	void failsOnMissingRoot(@TempDir Path dir) throws Exception {
		open(dir.resolve("missing"));
		// A root that does not exist produces an ixsara/failure notification with no params.
		assertNull(next("ixsara/failure"));
	}
}
