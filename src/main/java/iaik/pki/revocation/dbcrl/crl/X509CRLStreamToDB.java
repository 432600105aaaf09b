package iaik.pki.revocation.dbcrl.crl;

import iaik.asn1.CodingException;
import iaik.asn1.CountingDerInputStream;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.stream.X509CRLStream;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRLException;

/**
 * DER decoder for a Stream providing an X.509 CRL, which maps all entries from the CRL to the
 * database.
 * 
 *
 */
public class X509CRLStreamToDB extends X509CRLStream {

    /**
     * To get the offset, when the in stream of the CRL has not already moved.
     */
    private CountingDerInputStream in_;

    /**
     * To store the entries of this CRL to the DB.
     */
    private DBEntrysCRLListener crlListener_;

    /**
     * Creates a X509CRLStream object. The given instance will be notified as soon as
     * there's new data available from the decoder stream.
     * 
     * @param listener
     *            the listener to be notified as soon as there's new data
     *            available.
     */
    public X509CRLStreamToDB(final DBEntrysCRLListener listener) {
        super(listener);
        // Kept with its own type so the offset setter and the entry callback can be called
        // directly.
        crlListener_ = listener;
    }

    /**
     * Parses the revoked certificates of the CRL and passes each of them to
     * the listener.
     * 
     * @param decoderStream
     *            the decoder stream to read the CRL data from.
     * @exception IOException
     *                when an I/O error occurs.
     * @exception CRLException
     *                when some parsing error occurs.
     */
    public void parseRevokedCertificates(final DerInputStream decoderStream)
            throws IOException, CRLException {

        int entryStartPos;
        int entryEndPos;
        RevokedCertificate revokedCertificate;

        try {
            // -1 means no further tag, which ends the list of revoked certificates.
            while (decoderStream.nextTag() != -1) {

                /*
                 * entryStartPos has to be calculated, because the entryStartPos needs
                 * to get the position for the
                 * RevocationCertificate. Every CRLtoDb entry can lead to an SQL statement.
                 */

                entryStartPos = in_.getPos();

                // Decoding moves in_ past the whole entry, so the position read next marks its
                // end.
                revokedCertificate =
                    new RevokedCertificate(DerCoder.decode(decoderStream));

                entryEndPos = in_.getPos();
                // Must come before revokedCertificate(), which copies offset and size into the
                // entry it stores.
                crlListener_.setFileOffsetAndSize(entryStartPos,
                        entryEndPos + 1 - entryStartPos);

                // Errors from the listener, such as DB failures, arrive as CRLException and end
                // parsing.
                crlListener_.revokedCertificate(revokedCertificate);
            }
        } catch (CodingException e) {
            throw new CRLException(
                    "Problem decoding a revoked Certificate from the Stream",
                    e.getCause());
        } catch (X509ExtensionException e) {
            throw new CRLException(
                    "Problem getting the Extensions of a revoked Certificate",
                    e.getCause());
        }
    }

    /**
     * Parses the CRL from an input stream. By the time this method returns, all
     * listeners will have been notified.
     * 
     * @param crlStream
     *            the byte stream from an encoded CRL.
     * @exception IOException
     *                when an I/O error occurs.
     * @exception CRLException
     *                when a parsing error occurs.
     */
    @Override
    public void parse(final InputStream crlStream) throws IOException,
            CRLException {

        // Wraps the stream before parsing, so positions count from the first byte of crlStream.
        // parseRevokedCertificates relies on in_, which is only set here.
        in_ = new CountingDerInputStream(crlStream);

        super.parse(in_);
    }
}
