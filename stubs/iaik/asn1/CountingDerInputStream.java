/* Stand-in for the outside toolkit class iaik.asn1.CountingDerInputStream: only the members this
   project calls, written by hand (counts the bytes consumed, no read-ahead). */
package iaik.asn1;

import java.io.InputStream;

/**
 * A DER input stream that reports how many bytes it has consumed from the underlying stream.
 */
public class CountingDerInputStream extends DerInputStream {

    /**
     * Creates a counting stream over the given stream.
     *
     * @param in the underlying stream
     */
    public CountingDerInputStream(InputStream in) {
        super(in);
    }

    /**
     * Returns the number of bytes consumed from the underlying stream so far; a tag byte read by
     * {@link #nextTag()} counts once, when nextTag() reads it.
     *
     * @return the position in the underlying stream
     */
    public int getPos() {
        return getBytesRead();
    }
}
