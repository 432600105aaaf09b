package iaik.pki.config;

import iaik.logging.TransactionId;
import iaik.pki.PKIConfiguration;

import java.io.InputStream;

/**
 * Reads a PKI configuration of one format (e.g. "xml" or "plain") from a stream.
 */
public interface ConfigLoader {

    /**
     * Returns the format this loader reads, the key under which {@link ConfigurationFactory}
     * registers it.
     *
     * @return the type of this loader, e.g. "xml" or "plain"
     */
    public String getType();

    /**
     * Reads a PKI configuration from the given stream.
     *
     * @param tid the transaction id for logging, may be <code>null</code>
     * @param is the stream to read the configuration from
     * @return the configuration read
     * @throws ParserException if the configuration cannot be read
     */
    public PKIConfiguration getPKIConfiguration(TransactionId tid, InputStream is) throws ParserException;
}
