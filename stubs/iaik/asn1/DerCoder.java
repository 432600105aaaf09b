/* Stand-in for the outside toolkit class iaik.asn1.DerCoder: only the members this project
   calls, backed by Bouncy Castle. */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * Decodes DER values from streams.
 */
public class DerCoder {

    private DerCoder() {
    }

    /**
     * Reads exactly one DER value (tag, length and contents) from the stream, starting at its
     * current position, and decodes it. Nothing after the value is read.
     *
     * @param in the stream
     * @return the decoded value
     * @throws CodingException if the bytes are no valid DER value
     * @throws IOException if reading fails or the stream ends inside the value
     */
    public static ASN1Object decode(InputStream in) throws CodingException, IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int tag = readByte(in);
        header.write(tag);
        if ((tag & 0x1f) == 0x1f) {
            // high tag number form: base-128 digits, the last one without bit 8
            int b;
            do {
                b = readByte(in);
                header.write(b);
            } while ((b & 0x80) != 0);
        }
        int first = readByte(in);
        header.write(first);
        long length;
        if (first < 0x80) {
            length = first;
        } else if (first == 0x80) {
            throw new CodingException("Indefinite length is not allowed in DER.");
        } else {
            int count = first & 0x7f;
            if (count > 4) {
                throw new CodingException("Length field too long: " + count + " bytes.");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                int b = readByte(in);
                header.write(b);
                length = (length << 8) | b;
            }
        }
        if (length > Integer.MAX_VALUE - 16) {
            throw new CodingException("Value too long: " + length + " bytes.");
        }
        byte[] contents = in.readNBytes((int) length);
        if (contents.length != length) {
            throw new EOFException("Stream ended inside a DER value.");
        }
        header.write(contents);
        try {
            return new ASN1Object(ASN1Primitive.fromByteArray(header.toByteArray()));
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            throw new CodingException("Invalid DER value: " + e.getMessage(), e);
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("Stream ended inside a DER value.");
        }
        return b;
    }
}
