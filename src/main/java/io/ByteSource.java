/*
 * Declares an input with single and ranged reads returning int, a TextBuffer read, a boolean
 * byteCount check and a StreamMetrics accessor.
 */
package io;

import buffer.TextBuffer;

import java.io.IOException;

public interface ByteSource {
	StreamMetrics getSource();
	boolean requireBytes(int byteCount) throws IOException;
	int readFrom(TextBuffer source) throws IOException;
	int read() throws IOException;
	int read(byte[] buffer, int offset, int length) throws IOException;
}
