package iaik.pki.revocation.dbcrl.config;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * <tt>DefaultDBCrlConfig</tt> is used for abstracting the ConfigurationEntry for the
 * <tt>DBCRLCertStore</tt>.
 * 
 * 
 */
public class DefaultDBCrlConfig extends DBCrlConfig {

    /**
     * Map which holds information for the download scheduler mapped to the distribution
     * point URIs.
     */
    private Map<String, DBCrlConfigEntry> crlDBInfo_ = new Hashtable<String, DBCrlConfigEntry>();

    private String dbUrl_;

    private String crlRootDirectory_;

    /**
     * Constructor getting a Map which holds <tt>DBCrlConfigEntries</tt> mapped to their
     * distribution point URIs.
     * 
     * @param crlDBInfos the information to the download.
     * @param dbURL the URL to the database.
     * 
     * @param crlRootDirectory
     *            the root directory for all crls in the database.
     */
    public DefaultDBCrlConfig(final Map<String, DBCrlConfigEntry> crlDBInfos,
            final String dbURL, final String crlRootDirectory) {

        // The caller's map is kept, not copied, so later changes by the caller are seen here.
        crlDBInfo_ = crlDBInfos;
        dbUrl_ = dbURL;

        // Replaces the "./crls/" default set by the superclass and creates the directory. Throws
        // IllegalArgumentException if it cannot be created.
        this.setCrlRootDirectory(crlRootDirectory);
    }

    /**
     * Adds a new entry to the crlDBInfo_.
     * 
     * @param distributionPointUri
     *            primary distribution point for the CRL.
     * @param configEntry
     *            the config entry for this CRL.
     */
    public void addDBCRLCOnfigEntry(final String distributionPointUri,
            final DBCrlConfigEntry configEntry) {

        if (crlDBInfo_ == null) {
            // Only reached when the constructor was given a null map.
            crlDBInfo_ = new HashMap<String, DBCrlConfigEntry>();
        }

        // An existing entry for the same URI is replaced.
        crlDBInfo_.put(distributionPointUri, configEntry);
    }

    /**
     * Return all Entries.
     * 
     * @return map with all entries.
     */
    @Override
    public Map<String, DBCrlConfigEntry> getAllEntries() {
        return crlDBInfo_;
    }

    /**
     * Sets a new connection URL.
     * 
     * @param dbUrl
     *            the new connection URL.
     */
    public void setDBUrl(final String dbUrl) {
        dbUrl_ = dbUrl;
    }

    @Override
    public String getDBUrl() {
        return dbUrl_;
    }

}
