/*
 * Declares one method returning a Reply from a Node, a Request and a CallContext.
 */
package http;

import core.Node;
import core.Reply;
import core.Request;
import execution.CallContext;

public interface RequestFactory {
	Reply buildRequest(Node request, Request source, CallContext context);
}
