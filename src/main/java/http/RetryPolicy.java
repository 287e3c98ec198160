/*
 * Declares a yes-or-no decision from an IOException, an int count and a CallContext.
 */
package http;

import execution.CallContext;

import java.io.IOException;

public interface RetryPolicy {
	boolean shouldRetry(IOException exception, int retryCount, CallContext context);
}
