package iaik.pki.config;

import iaik.logging.TransactionId;
import iaik.pki.PKIProfile;

import java.io.InputStream;

/**
 * Reads a PKI profile of one format (e.g. "xml" or "plain") from a stream.
 */
public interface ProfileLoader {

    /**
     * Returns the format this loader reads, the key under which {@link ConfigurationFactory}
     * registers it.
     *
     * @return the type of this loader, e.g. "xml" or "plain"
     */
    public String getType();

    /**
     * Reads a PKI profile from the given stream.
     *
     * @param tid the transaction id for logging, may be <code>null</code>
     * @param is the stream to read the profile from
     * @return the profile read
     * @throws ParserException if the profile cannot be read
     */
    public PKIProfile getPKIProfile(TransactionId tid, InputStream is) throws ParserException;
}
