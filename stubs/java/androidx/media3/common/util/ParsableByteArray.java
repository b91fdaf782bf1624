/*
 * Stand-in for androidx.media3 (media3-common): not served by Maven Central here. A byte array read
 * from a moving position, up to a limit.
 */
package androidx.media3.common.util;

import java.nio.charset.Charset;

public final class ParsableByteArray {
    public byte[] data;
    public int position;
    public int limit;

    public ParsableByteArray(int limit) {
        this.data = new byte[limit];
        this.limit = limit;
    }

    public ParsableByteArray(byte[] data) {
        this.data = data;
        this.limit = data.length;
    }

    public int bytesLeft() {
        return limit - position;
    }

    public void setPosition(int position) {
        if (position < 0 || position > limit) throw new IllegalArgumentException("position " + position + " outside 0.." + limit);
        this.position = position;
    }

    public void skipBytes(int bytes) {
        setPosition(position + bytes);
    }

    public int readUnsignedByte() {
        if (position >= limit) throw new IndexOutOfBoundsException("no byte left");
        return data[position++] & 0xFF;
    }

    public String readString(int length, Charset charset) {
        if (length > bytesLeft()) throw new IndexOutOfBoundsException(length + " bytes asked, " + bytesLeft() + " left");
        String text = new String(data, position, length, charset);
        position += length;
        return text;
    }
}
