/*
 * Subclass of ExchangeException with two constructors: one takes a message, the other a message
 * and a cause.
 */
package http;

import core.ExchangeException;

public class ProtocolException extends ExchangeException {
	public ProtocolException(String message) {
		super(message);
	}
	
	public ProtocolException(String message, Throwable cause) {
		super(message, cause);
	}
}
