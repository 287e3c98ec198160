/*
 * A checked exception carrying a message, with or without an underlying cause.
 */
package core;

public class ExchangeException extends Exception {
	public ExchangeException(String message) {
		super(message);
	}

	public ExchangeException(String message, Throwable cause) {
		super(message, cause);
	}
}
