/*
 * Declares one boolean method that reports an open state.
 */
package io;

public interface Openable {
	boolean isOpen();
}
