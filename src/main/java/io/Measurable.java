/*
 * Declares one method that returns an int length.
 */
package io;

public interface Measurable {
	int length();
}
