/*
 * Declares one no-argument method returning a Packet that may throw ExchangeException or
 * IOException.
 */
package io;

import core.ExchangeException;
import core.Packet;

import java.io.IOException;

public interface SourceFactory {
	Packet open() throws ExchangeException, IOException;
}
