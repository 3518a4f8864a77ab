// Stand-in for the bundled avetana OBEX stack's operation, handing on to javax.obex.Operation.
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.obex.Operation;

public final class AvetanaOperation {
	private final Operation operation;

	AvetanaOperation(Operation operation) {
		this.operation = operation;
	}

	public final OutputStream openOutputStream() throws IOException {
		return operation.openOutputStream();
	}

	public final void close() throws IOException {
		operation.close();
	}
}
