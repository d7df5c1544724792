/*
 * Extends the LSP client with three custom one-way JSON-RPC notifications under the ixsara
 * namespace: diagnostics, a failure signal with no payload, and a context history.
 */
import dtos.context.ContextHistoryDTO;

import java.util.List;

import org.eclipse.lsp4j.jsonrpc.services.JsonNotification;
import org.eclipse.lsp4j.services.LanguageClient;

public interface LJLanguageClient extends LanguageClient {

	@JsonNotification("ixsara/diagnostics")
	void sendDiagnostics(List<Object> diagnostics);

	@JsonNotification("ixsara/failure")
	void sendFailure();

	@JsonNotification("ixsara/context")
	void sendContext(ContextHistoryDTO context);

}
