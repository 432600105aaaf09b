/* Stand-in for the outside toolkit class iaik.utils.ASN1InputStream: only the members this
   project calls (a plain input stream wrapper; the project reads it as bytes). */
package iaik.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream over ASN.1 data; passes the bytes of the wrapped stream through unchanged.
 */
public class ASN1InputStream extends FilterInputStream {

    /**
     * Wraps a stream.
     *
     * @param in the stream to read from
     * @throws IOException if in is null
     */
    public ASN1InputStream(InputStream in) throws IOException {
        super(in);
        if (in == null) {
            throw new IOException("Input stream must not be null.");
        }
    }
}
