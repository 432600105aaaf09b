/*
 * Hands out path constructors. configure stores the validation configuration and the timeouts, and
 * getCertPathConstructor then builds a freshly configured CertPathConstructorImpl on each call. If
 * setCertPathConstructor has installed a constructor, that one is returned instead.
 */
package iaik.pki.pathconstruction;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.pathvalidation.ValidationConfiguration;

public class PathConstructionFactory {

	/**
	 * A logger to facilitate the logging.
	 */
	protected static Log log_ = LogFactory.getLog("pki");

	protected static PathConstructionFactory instance_;

	protected ValidationConfiguration config_;

	protected int connectTimeout_;

	protected int readTimeout_;

	protected static CertPathConstructor pathConstructor_;

	/**
	 * Constructs a new path construction factory.
	 */
	protected PathConstructionFactory() {

	}

	/**
	 * Creates the single factory lazily and checks again inside the lock, so two first callers do
	 * not both create one.
	 */
	public static PathConstructionFactory getInstance() {
		if (instance_ == null) {
			synchronized (PathConstructionFactory.class) {
				if (instance_ == null) {
					instance_ = new PathConstructionFactory();
				}
			}
		}
		return instance_;
	}

	/**
	 * Unlike the constructor's configure, this may be called again; the new values affect only
	 * constructors built afterward.
	 */
	public synchronized void configure(ValidationConfiguration config, int connectTimeout,
			int readTimeout, TransactionId tid) throws PathConstructionException {

		if (config == null) {
			throw new NullPointerException("Valdiation configuration must not be null.");
		}

		config_ = config;
		connectTimeout_ = connectTimeout;
		readTimeout_ = readTimeout;
		
		log_.debug(tid, "Path construction factory successfully configured.", null);
	}

	public CertPathConstructor getCertPathConstructor() throws PathConstructionException {

		// An installed constructor takes priority even if the factory was never configured;
		// otherwise configuration is required.
		if (pathConstructor_ == null) {
			if (config_ == null) {
				throw new PathConstructionException("PathConstruction factory has not yet"
						+ " been configured.", null, PathConstructionFactory.class.getName()
						+ ":1");
			} else {
				CertPathConstructorImpl pathConstructor = new CertPathConstructorImpl();
				pathConstructor.configure(config_, connectTimeout_, readTimeout_, null);
				return pathConstructor;
			}
		} else {
			return pathConstructor_;
		}
	}

	/**
	 * The constructor is held statically, so it is shared, and once set it cannot be cleared back
	 * to null through this method.
	 */
	public static void setCertPathConstructor(CertPathConstructor constructor) {

		if (constructor == null) {
			throw new NullPointerException("path constructor must not be null");
		}

		pathConstructor_ = constructor;
	}
}
