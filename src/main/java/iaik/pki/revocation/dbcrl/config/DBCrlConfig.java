package iaik.pki.revocation.dbcrl.config;

import java.io.File;
import java.util.Map;

/**
 * Interface to interact with different configuration types of the CRL sources.
 * 
 * 
 */
public abstract class DBCrlConfig {

    /**
     * The root directory for storing the crls in.
     */
    public String crlRootDir_;

    /**
     * Default constructor always sets the crlRootDir_ to ./crls/.
     */
    public DBCrlConfig() {
        // Gives "./crls/" with the platform separator. The trailing separator matters because the
        // issuer hash directory is appended directly to this string.
        crlRootDir_ =
            "." + System.getProperty("file.separator")
                + "crls" + System.getProperty("file.separator");
    }

    /**
     * Return all Entries.
     * 
     * @return map with all entries.
     */
    public abstract Map getAllEntries();

    /**
     * @return The URL of the database used by the DBCRLCertStore.
     */
    public abstract String getDBUrl();

    /**
     * Sets the root directory for the location of the CRLs.<br>
     * <br>
     * This will create a new Directory if the given directory does not exist.
     * 
     * @param path
     *            The root directory for storing the crls in.
     */
    public void setCrlRootDirectory(final String path) {

        // The field is set before the directory check, so it already holds the new path if the
        // exception below is thrown.
        crlRootDir_ = path;

        File crlRootDir = new File(path);

        if (!crlRootDir.exists()) {
            // mkdir creates only the last path element. A path whose parent is missing fails and
            // throws IllegalArgumentException.
            if (!crlRootDir.mkdir()) {
                throw new IllegalArgumentException("Directory \""
                    + path + "\" does not exist and cannot be created.");
            }
        }
    }

    /**
     * Returns the root directory for the location of the CRLs.
     * 
     * @return the root directory for storing the crls in.
     */
    public String getCrlRootDirectory() {
        return crlRootDir_;
    }
}
