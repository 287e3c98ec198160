/*
 * Subclass of ExchangeException whose only constructor passes its message straight up.
 */
package http;

import core.ExchangeException;

public class ConfigException extends ExchangeException {
	public ConfigException(String message) {
		super(message);
	}
}
