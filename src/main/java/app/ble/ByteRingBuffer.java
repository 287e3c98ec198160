/*
 * Fixed-size circular byte queue; both methods lock the instance, copy as much as fits, and return
 * the number of bytes copied.
 */
package app.ble;

public class ByteRingBuffer {
    private byte buffer[];
    private int count = 0;
    private int readPos = 0;
    private int writePos = 0;

    public ByteRingBuffer(int size) {
        buffer = new byte[size];
    }

    public int read(byte buf[]) {
        int i, size;

        size = buf.length;
        synchronized (this) {
            if (count < size) {
                size = count;
            }
            for (i=0; i<size; i++) {
                buf[i] = buffer[readPos];
                // Wraps to index 0 after the last slot.
                readPos = (readPos + 1) % (buffer.length);
                count--;
            }
        }
        return size;
    }

    public int write(byte buf[]) {
        int i, size;

        size = buf.length;
        synchronized (this) {
            // Truncates to the free space. For example, a 4096-byte buffer holding 4000 bytes
            // takes only 96 of a 200-byte chunk and drops the rest.
            if ((buffer.length - count) < size) {
                size = buffer.length - count;
            }
            for (i=0; i<size; i++) {
                buffer[writePos] = buf[i];
                writePos = (writePos + 1) % (buffer.length);
                count++;
            }
        }
        return size;
    }
}
