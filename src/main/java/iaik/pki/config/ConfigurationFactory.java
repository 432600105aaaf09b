/*
 * Keeps two static tables that map a type string, as reported by each loader's getType(), to a
 * loader for PKI configurations and to a loader for PKI profiles. The constructor registers the
 * plain and XML loaders, so the tables are filled only once the first instance is built. The
 * static getPKIConfiguration and getPKIProfile therefore create that instance on demand, look the
 * type up, and hand the stream to the matching loader.
 */
package iaik.pki.config;

import iaik.logging.TransactionId;
import iaik.pki.PKIConfiguration;
import iaik.pki.PKIProfile;
import iaik.pki.config.plain.PlainConfigLoader;
import iaik.pki.config.plain.PlainProfileLoader;
import iaik.pki.config.xml.XMLConfigLoader;
import iaik.pki.config.xml.XMLProfileLoader;

import java.io.InputStream;
import java.util.Hashtable;

public class ConfigurationFactory {
    /**
     * These tables are static, so loaders registered through any instance are seen by every
     * lookup.
     */
    protected static Hashtable configLoaders_ = new Hashtable();
    protected static Hashtable profileLoaders_ = new Hashtable();
    private static ConfigurationFactory instance_ = null;

    protected ConfigurationFactory() {
        registerConfigLoader(new PlainConfigLoader());
        registerConfigLoader(new XMLConfigLoader());

        registerProfileLoader(new PlainProfileLoader());
        registerProfileLoader(new XMLProfileLoader());
    }

    /**
     * Returns sole instance of the ConfigurationFactory
     *
     * @return the instance of the ConfigurationFactory
     */
    public synchronized static ConfigurationFactory getInstance() {
        if (instance_ == null) {
            instance_ = new ConfigurationFactory();
        }

        return instance_;
    }

    public static synchronized PKIConfiguration getPKIConfiguration(TransactionId tid, String type, InputStream is) throws ParserException {
        if (type == null) {
            throw new NullPointerException("Type must not be null.");
        }

        // Without this step, a call made before getInstance() would find empty tables and fail for
        // every type, because only the constructor registers the default loaders.
        if (instance_ == null) {
            instance_ = new ConfigurationFactory();
        }

        ConfigLoader loader = (ConfigLoader) configLoaders_.get(type);
        // An unknown type is reported as a NullPointerException rather than a ParserException.
        if (loader == null) {
            throw new NullPointerException(new StringBuilder("No ConfigLoader defined for type ").append(type).toString());
        }
        return loader.getPKIConfiguration(tid, is);
    }

    public static synchronized PKIProfile getPKIProfile(TransactionId tid, String type, InputStream is) throws ParserException {
        if (type == null) {
            throw new NullPointerException("Type must not be null.");
        }

        if (instance_ == null) {
            instance_ = new ConfigurationFactory();
        }

        ProfileLoader loader = (ProfileLoader) profileLoaders_.get(type);
        if (loader == null) {
            throw new NullPointerException(new StringBuilder("No ProfileLaoder defined for type ").append(type).toString());
        }
        return loader.getPKIProfile(tid, is);
    }

    public synchronized void registerConfigLoader(ConfigLoader loader) {
        if (loader == null) {
            throw new NullPointerException("ConfigLoader must not be null.");
        }
        // A later loader with the same type replaces the earlier one. A null type makes
        // Hashtable.put throw NullPointerException.
        configLoaders_.put(loader.getType(), loader);
    }

    public synchronized void registerProfileLoader(ProfileLoader loader) {
        if (loader == null) {
            throw new NullPointerException("ProfileLoader must not be null.");
        }
        profileLoaders_.put(loader.getType(), loader);
    }
}
