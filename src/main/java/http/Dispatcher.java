/*
 * Declares a boolean check, prepare and finish steps that take a Handshake, and two methods
 * returning a raw Queue and a raw Map that may throw FormatException; drainQueue also takes a Map
 * argument.
 */
package http;

import core.Node;
import core.Reply;
import exchange.FormatException;
import exchange.Handshake;
import execution.CallContext;

import java.util.Map;
import java.util.Queue;

public interface Dispatcher {
	boolean canHandle(Node request, Reply target, CallContext context);
	void prepare(Node request, Handshake body, CallContext context);
	void finish(Node request, Handshake body, CallContext context);
	Queue drainQueue(Map requestRegistry, Node request, Reply target, CallContext context) throws FormatException;
	Map parseHeaders(Node request, Reply target, CallContext context) throws FormatException;
}
