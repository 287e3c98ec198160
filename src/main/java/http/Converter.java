/*
 * Declares one method that returns an untyped Object from a CallContext.
 */
package http;

import execution.CallContext;

public interface Converter {
	Object convert(CallContext context);
}
