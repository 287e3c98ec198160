/*
 * Declares an output with a single int write, a ranged byte-array write, String and TextBuffer
 * writes and flush, all throwing IOException, plus a StreamMetrics accessor.
 */
package io;

import buffer.TextBuffer;

import java.io.IOException;

public interface ByteSink {
	StreamMetrics getSink();
	void writeText(String text) throws IOException;
	void writeFrom(TextBuffer source) throws IOException;
	void flush() throws IOException;
	void write(int value) throws IOException;
	void write(byte[] data, int offset, int length) throws IOException;
}
