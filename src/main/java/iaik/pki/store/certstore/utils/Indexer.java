package iaik.pki.store.certstore.utils;

import iaik.logging.Log;
import iaik.logging.LogFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Base class for indexing purposes. 
 * 
 *
 */
public class Indexer {
	
    /**
     * Delimiter.
     */
    protected static final String DELIMITER = "";
	
	/**
	 * Algorithm used to compute the hash code.
	 */
	protected static final String DIGEST_ALGORITHM = "SHA-1";
	
	/**
	 * Log.
	 */
	protected static Log log_ = LogFactory.getLog("pki");
	
	/**
	 * MessageDigest used to generate the index.
	 */
	protected MessageDigest md_;

    /**
     * Constructor.
     */
    protected Indexer() {
        // Every Java platform must provide SHA-1, so this should not fail. If it did, md_ would
        // stay null and only a fatal log entry would be written.
        try {
            md_ = MessageDigest.getInstance(DIGEST_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            // won't happen
            log_.fatal(null, "Can't instantiate digest algorithm for index computation:1", e);
        }
    }   

}
