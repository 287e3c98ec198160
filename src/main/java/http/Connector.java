/*
 * Declares a boolean check and a method that return results for the same Request, Reply and
 * CallContext arguments; the second returns a UriRequest and may throw ExchangeException.
 */
package http;

import core.ExchangeException;
import core.Reply;
import core.Request;
import execution.CallContext;
import methods.UriRequest;

public interface Connector {
	boolean canConnect(Request request, Reply target, CallContext context);
	UriRequest connect(Request request, Reply target, CallContext context) throws ExchangeException;
}
