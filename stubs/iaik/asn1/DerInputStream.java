/* Stand-in for the outside toolkit class iaik.asn1.DerInputStream: only the members this project
   calls, written by hand (a DER reader that never reads ahead, so byte positions stay exact). */
package iaik.asn1;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads DER encoded data from an underlying stream, optionally limited to the content of one
 * constructed value. It reads no byte before it is asked for and counts the bytes it takes from
 * the underlying stream.
 */
public class DerInputStream extends InputStream {

    /** The stream the bytes come from. */
    private final InputStream in_;

    /** Bytes still to be read from in_, or -1 if unlimited. */
    private long remaining_;

    /** The byte read by nextTag() and not yet handed out, or -1. */
    private int pushedBack_ = -1;

    /** Number of bytes taken from in_ so far. */
    private int pos_;

    /**
     * Creates a stream that reads from the given stream up to its end.
     *
     * @param in the underlying stream
     */
    public DerInputStream(InputStream in) {
        this(in, -1);
    }

    /**
     * Creates a stream that reads at most length bytes from the given stream, e.g. the contents
     * of a constructed value whose header was already read.
     *
     * @param in the underlying stream
     * @param length the number of bytes this stream serves, or -1 for no limit
     */
    public DerInputStream(InputStream in, long length) {
        if (in == null) {
            throw new NullPointerException("Input stream must not be null.");
        }
        in_ = in;
        remaining_ = length;
    }

    /**
     * Returns the tag byte of the next value and consumes it from the underlying stream, while
     * keeping it to be read again by the next read (so a decoder can read the whole value).
     *
     * @return the next tag byte, or -1 at the end of the stream (or of the limited content)
     * @throws IOException if reading fails
     */
    public int nextTag() throws IOException {
        if (pushedBack_ == -1) {
            pushedBack_ = readUnderlying();
        }
        return pushedBack_;
    }

    /**
     * Returns the number of bytes taken from the underlying stream so far.
     *
     * @return the byte count
     */
    protected int getBytesRead() {
        return pos_;
    }

    /**
     * Reads one byte.
     *
     * @return the byte, or -1 at the end
     * @throws IOException if reading fails
     */
    public int read() throws IOException {
        if (pushedBack_ != -1) {
            int b = pushedBack_;
            pushedBack_ = -1;
            return b;
        }
        return readUnderlying();
    }

    /**
     * Reads up to len bytes.
     *
     * @param b the buffer
     * @param off the start offset in b
     * @param len the maximum number of bytes to read
     * @return the number of bytes read, or -1 at the end
     * @throws IOException if reading fails
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n = 0;
        if (pushedBack_ != -1) {
            b[off] = (byte) pushedBack_;
            pushedBack_ = -1;
            n = 1;
            off++;
            len--;
            if (len == 0) {
                return n;
            }
        }
        if (remaining_ == 0) {
            return n == 0 ? -1 : n;
        }
        if (remaining_ > 0 && len > remaining_) {
            len = (int) remaining_;
        }
        int r = in_.read(b, off, len);
        if (r < 0) {
            return n == 0 ? -1 : n;
        }
        consumed(r);
        return n + r;
    }

    private int readUnderlying() throws IOException {
        if (remaining_ == 0) {
            return -1;
        }
        int b = in_.read();
        if (b >= 0) {
            consumed(1);
        }
        return b;
    }

    private void consumed(int n) {
        pos_ += n;
        if (remaining_ > 0) {
            remaining_ -= n;
        }
    }
}
