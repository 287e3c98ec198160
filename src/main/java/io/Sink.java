/*
 * Declares one method that accepts a Packet and may throw IOException.
 */
package io;

import core.Packet;

import java.io.IOException;

public interface Sink {
	void write(Packet source) throws IOException;
}
