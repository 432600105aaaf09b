/*
 * Builds the single revocation archive of the application. configure checks the configuration,
 * picks a DataBaseArchive subclass by the prefix of the JDBC URL, connects it through init, and
 * publishes it only after that. getArchive returns whatever configure last published. getInstance,
 * configure and getArchive are all synchronized, so a configuration and a lookup never interleave.
 */
package iaik.pki.store.revocation.archive;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;

/**
 * Creates the archive described by an {@link ArchiveConfiguration}. The only archive type is
 * "database"; the database flavour (MySQL, PostgreSQL, SQLite, McKoi) is taken from the JDBC URL.
 */
public class ArchiveFactory {

	/** Our logger */
	protected static Log log_ = LogFactory.getLog("pki");

	/** The sole instance. */
	private static ArchiveFactory instance_ = null;

	/** The archive created by the last successful {@link #configure}. */
	protected Archive archive_ = null;

	/**
	 * Creates the factory.
	 */
	protected ArchiveFactory() {
	}

	/**
	 * Returns the sole instance of the archive factory.
	 *
	 * @return the archive factory
	 */
	public static synchronized ArchiveFactory getInstance() {
		if (instance_ == null) {
			// Created lazily; because getInstance is synchronized, two threads cannot create two
			// factories.
			instance_ = new ArchiveFactory();
		}
		return instance_;
	}

	/**
	 * Creates and connects the archive of the given configuration. It replaces the archive of an
	 * earlier call.
	 *
	 * @param config the archive configuration
	 * @param tid the transaction id for logging
	 * @throws DBArchiveException if the type, the parameters or the JDBC URL are not supported or
	 *                            the database cannot be reached
	 */
	public synchronized void configure(ArchiveConfiguration config, TransactionId tid)
		throws DBArchiveException {
		if (config == null) {
			throw new NullPointerException("Archive configuration must not be null.");
		}
		// The comparison is exact and case-sensitive, so "Database" or a null type is rejected
		// with the ":1" error.
		if (!"database".equals(config.getType())) {
			throw new DBArchiveException("Unsupported archive type: " + config.getType(), null,
									   getClass().getName() + ":1");
		}
		ArchiveParameters params = config.getArchiveParameters();
		// A null parameter object also fails this instanceof test and leads to the ":2" error.
		if (!(params instanceof DataBaseArchiveParameters)) {
			throw new DBArchiveException("Database archive needs DataBaseArchiveParameters.", null,
									   getClass().getName() + ":2");
		}
		DataBaseArchiveParameters dbParams = (DataBaseArchiveParameters) params;
		String jdbcUrl = dbParams.getJDBCUrl();
		String url = (jdbcUrl == null) ? "" : jdbcUrl.toLowerCase();

		DataBaseArchive archive;
		if (url.startsWith("jdbc:mysql:") || url.startsWith("jdbc:mariadb:")) {
			archive = new MySQLDataBaseArchive();
		} else if (url.startsWith("jdbc:postgresql:")) {
			archive = new PostgreSQLDataBaseArchive();
		} else if (url.startsWith("jdbc:sqlite:")) {
			archive = new SQliteDataBaseArchive();
		} else if (url.startsWith("jdbc:mckoi:")) {
			archive = new McKoiDataBaseArchive();
		} else {
			throw new DBArchiveException("No database archive for JDBC URL of archive \"" + dbParams.getId() + "\".",
									   null, getClass().getName() + ":3");
		}
		log_.info(tid, "Configuring " + archive.getClass().getName() + " for archive \"" + dbParams.getId() + "\".", null);
		// If init throws, archive_ keeps the archive of an earlier successful call.
		archive.init(dbParams, tid);
		archive_ = archive;
	}

	/**
	 * Returns the archive created by {@link #configure}.
	 *
	 * @return the archive, or <code>null</code> if none has been configured
	 */
	public synchronized Archive getArchive() {
		// Null until a configure call has completed without an exception.
		return archive_;
	}
}
