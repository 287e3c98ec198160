/*
 * Declares a boolean check on a Reply and CallContext, and a method returning a java.net.URI that
 * may throw ExchangeException.
 */
package http;

import core.ExchangeException;
import core.Reply;
import execution.CallContext;

import java.net.URI;

public interface UriResolver {
	boolean canResolve(Reply target, CallContext context);
	URI resolveUri(Reply target, CallContext context) throws ExchangeException;
}
