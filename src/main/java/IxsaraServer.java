import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeTextDocumentParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.DidCloseTextDocumentParams;
import org.eclipse.lsp4j.DidOpenTextDocumentParams;
import org.eclipse.lsp4j.DidSaveTextDocumentParams;
import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.InitializeResult;
import org.eclipse.lsp4j.SaveOptions;
import org.eclipse.lsp4j.ServerCapabilities;
import org.eclipse.lsp4j.TextDocumentIdentifier;
import org.eclipse.lsp4j.TextDocumentSyncKind;
import org.eclipse.lsp4j.TextDocumentSyncOptions;
import org.eclipse.lsp4j.jsonrpc.Launcher;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;
import org.eclipse.lsp4j.services.LanguageClient;
import org.eclipse.lsp4j.services.LanguageClientAware;
import org.eclipse.lsp4j.services.LanguageServer;
import org.eclipse.lsp4j.services.TextDocumentService;
import org.eclipse.lsp4j.services.WorkspaceService;

import ixsara.Verifier;
import ixsara.diagnostics.LJDiagnostic;
import ixsara.fsm.StateMachine;
import utils.ContextHistoryConverter;
import utils.DiagnosticConverter;

/**
 * The language server: verifies the workspace whenever a file is opened or saved. It lives in the default package
 * because LJLanguageClient and LJDiagnostics do, and a named package cannot import them.
 */
public class IxsaraServer implements LanguageServer, LanguageClientAware, TextDocumentService, WorkspaceService {
	/** One run at a time, off the message thread: runs share static state (display names), and requests keep flowing. */
	private final ExecutorService runs = Executors.newSingleThreadExecutor(r -> {
		// Named so it stands out in thread dumps. As a daemon, a run still in progress never keeps
		// the JVM alive once listening ends.
		Thread t = new Thread(r, "ixsara-verifier");
		t.setDaemon(true);
		return t;
	});
	private LJLanguageClient client;
	private Path root;
	/**
	 * Written on the run thread after each run. The fsm request is queued on the same executor, so
	 * it sees every run queued before it.
	 */
	private volatile Verifier.Result latest;

	public static void main(String[] args) throws Exception {
		// Standard output carries only LSP messages, so anything else printed (Spoon, Z3, our logs) goes to stderr.
		PrintStream lsp = System.out;
		// Redirected before anything else prints, so a stray println cannot corrupt the LSP
		// stream. The original stream is kept in lsp for the launcher.
		System.setOut(System.err);
		IxsaraServer server = new IxsaraServer();
		Launcher<LJLanguageClient> launcher = Launcher.createLauncher(server, LJLanguageClient.class, System.in, lsp);
		server.connect(launcher.getRemoteProxy());
		// Blocks until the client closes the input stream, then exits.
		launcher.startListening().get();
		System.exit(0);
	}

	@Override
	public void connect(LanguageClient client) {
		// The cast holds because the launcher was created with LJLanguageClient.class, so its
		// remote proxy implements that interface.
		this.client = (LJLanguageClient) client;
	}

	@Override
	@SuppressWarnings("deprecation")
	public CompletableFuture<InitializeResult> initialize(InitializeParams params) {
		// The root is taken from rootUri first, then the first workspace folder, then rootPath. If
		// none is given, root stays null and each run uses the opened file's directory.
		if (params.getRootUri() != null)
			root = Path.of(URI.create(params.getRootUri()));
		else if (params.getWorkspaceFolders() != null && !params.getWorkspaceFolders().isEmpty())
			root = Path.of(URI.create(params.getWorkspaceFolders().get(0).getUri()));
		else if (params.getRootPath() != null)
			root = Path.of(params.getRootPath());
		TextDocumentSyncOptions sync = new TextDocumentSyncOptions();
		sync.setOpenClose(true);
		// Changes are ignored and runs read the files from disk, so unsaved edits are verified
		// only once saved.
		sync.setChange(TextDocumentSyncKind.Full);
		// No text is sent on save, since the run reads the saved files itself.
		sync.setSave(new SaveOptions(false));
		ServerCapabilities capabilities = new ServerCapabilities();
		capabilities.setTextDocumentSync(sync);
		return CompletableFuture.completedFuture(new InitializeResult(capabilities));
	}

	@Override
	public CompletableFuture<Object> shutdown() {
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public void exit() {
		System.exit(0);
	}

	@Override
	public TextDocumentService getTextDocumentService() {
		return this;
	}

	@Override
	public WorkspaceService getWorkspaceService() {
		return this;
	}

	@Override
	public void didOpen(DidOpenTextDocumentParams params) {
		verify(params.getTextDocument().getUri());
	}

	@Override
	public void didSave(DidSaveTextDocumentParams params) {
		verify(params.getTextDocument().getUri());
	}

	private void verify(String uri) {
		Path path = root != null ? root : Path.of(URI.create(uri)).getParent();
		// Runs are queued in order, one at a time. Each one verifies the whole root, not just the
		// given file.
		runs.execute(() -> {
			try {
				Verifier.Result r = Verifier.verify(path);
				latest = r;
				// Errors come before warnings in the single list sent.
				LJDiagnostics found = new LJDiagnostics(r.errors(), r.warnings());
				List<Object> dtos = new ArrayList<>();
				found.errors().forEach(e -> dtos.add(DiagnosticConverter.convertToDTO(e)));
				found.warnings().forEach(w -> dtos.add(DiagnosticConverter.convertToDTO(w)));
				client.sendDiagnostics(dtos);
				// Context is sent only after a completed run. Neither catch branch sends any.
				client.sendContext(ContextHistoryConverter.convertToDTO(r.history()));
			} catch (LJDiagnostic d) {
				// A diagnostic that escaped the checker is still a result of the code, not a broken run.
				client.sendDiagnostics(List.of(DiagnosticConverter.convertToDTO(d)));
			} catch (Throwable t) {
				// Errors too (e.g. Z3's native library failing to load): the editor must learn that the run broke.
				t.printStackTrace();
				client.sendFailure();
			}
		});
	}

	/** The state machines of a document's classes, from the latest run. */
	@JsonRequest("ixsara/fsm")
	public CompletableFuture<List<StateMachine>> fsm(TextDocumentIdentifier document) {
		// Queued behind pending runs, so it answers from the newest of them. The path is made
		// absolute and normalized to match Verifier's keys. With no run yet or an unknown file,
		// the answer is an empty list.
		return CompletableFuture.supplyAsync(() -> latest == null ? List.of() : latest.machines().getOrDefault(
				Path.of(URI.create(document.getUri())).toAbsolutePath().normalize(), List.of()), runs);
	}

	@Override
	public void didChange(DidChangeTextDocumentParams params) {
	}

	@Override
	public void didClose(DidCloseTextDocumentParams params) {
	}

	@Override
	public void didChangeConfiguration(DidChangeConfigurationParams params) {
	}

	@Override
	public void didChangeWatchedFiles(DidChangeWatchedFilesParams params) {
	}
}
