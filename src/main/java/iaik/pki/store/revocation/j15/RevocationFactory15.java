/*
 * Adds CRLs kept in a database to the revocation factory. configure opens the CRL database through
 * RevCertDBStoreFactory, queues one DatabaseInitializeTask per configured CRL on the shared
 * ConcurrentTaskManager and remembers the configuration in dbCrlConfig_. createRevocationSource
 * reads that field to route matching CRL distribution points to a database source, so configure
 * must run first; before that, every request goes to the superclass. startedCrls_ is shared state
 * across configure calls that keeps a CRL's task from being queued twice. getDelays is a
 * standalone static helper that turns a CRL's stored lifecycle values into the initial delay and
 * period of its update task.
 */
package iaik.pki.store.revocation.j15;

import iaik.logging.TransactionId;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.revocation.dbcrl.concurrent.ConcurrentTaskManager;
import iaik.pki.revocation.dbcrl.concurrent.impl.DatabaseInitializeTask;
import iaik.pki.revocation.dbcrl.config.DBCrlConfig;
import iaik.pki.revocation.dbcrl.config.DBCrlConfigEntry;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.archive.Archive;
import iaik.pki.store.revocation.dbcrl.DBRevCertStoreParameters;
import iaik.pki.store.revocation.dbcrl.RevCertDBStore;
import iaik.pki.store.revocation.dbcrl.RevCertDBStoreFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Revocation factory with support for CRLs kept in a database.
 * <p>
 * Without a database CRL configuration ({@link RevocationConfiguration#getDataBaseCRLConfig()}
 * returns <code>null</code>) it behaves like {@link RevocationFactory}. With one,
 * {@link #configure} starts a {@link DatabaseInitializeTask} for each configured CRL, which
 * downloads the CRL into the database and then schedules its regular updates, and
 * {@link #createRevocationSource} returns a database CRL source for the distribution points of
 * the configured CRLs.
 */
public class RevocationFactory15 extends RevocationFactory {

	/** Period of the update task (in seconds) when neither the CRL nor the configuration gives one: 3 hours. */
	protected static final long DEFAULT_PERIOD_SEC = 3 * 60 * 60;

	/** The shortest delay (in seconds) before and between updates. */
	protected static final long MIN_DELAY_SEC = 60;

	/** The database CRL configuration of the last {@link #configure} call, or <code>null</code>. */
	protected DBCrlConfig dbCrlConfig_ = null;

	/**
	 * Keys ("JDBC URL" + " " + "CRL URL") of the CRLs whose download tasks were started already,
	 * so that configuring again does not start them twice.
	 */
	protected Set startedCrls_ = new HashSet();

	/**
	 * Creates a new revocation factory with database CRL support.
	 */
	public RevocationFactory15() {
		super();
	}

	/**
	 * Configures the factory like {@link RevocationFactory#configure}, then, if the revocation
	 * configuration has a database CRL configuration, starts the download tasks of its CRLs.
	 *
	 * @param revocationConfig the revocation configuration
	 * @param archive the archive, may be <code>null</code>
	 * @param connectTimeout the connect timeout in milliseconds
	 * @param readTimeout the read timeout in milliseconds
	 * @param tid the transaction id
	 * @throws RevocationStoreException if the configuration fails or the CRL database cannot be
	 *                                  opened
	 */
	public synchronized void configure(RevocationConfiguration revocationConfig,
									   Archive                 archive,
									   int                     connectTimeout,
									   int                     readTimeout,
									   TransactionId           tid)
		throws RevocationStoreException {
		// The base configuration runs first, so a failure there stops the method before any
		// database work starts.
		super.configure(revocationConfig, archive, connectTimeout, readTimeout, tid);

		DBCrlConfig dbCrlConfig = revocationConfig.getDataBaseCRLConfig();
		// The field is assigned even when null, so a later configuration without database CRLs
		// turns off the database routing in createRevocationSource.
		dbCrlConfig_ = dbCrlConfig;
		if (dbCrlConfig == null) {
			log_.debug(tid, "No database CRL configuration.", null);
			return;
		}

		String dbUrl = dbCrlConfig.getDBUrl();
		RevCertDBStore dbStore;
		try {
			// The store for the JDBC URL is obtained once and shared by all tasks queued below. A
			// DBStoreException is wrapped, and then no tasks are queued.
			dbStore = (RevCertDBStore) RevCertDBStoreFactory.getInstance(dbUrl,
				new DBRevCertStoreParameters(dbUrl).getDBTables(), tid);
		} catch (DBStoreException e) {
			throw new RevocationStoreException("Could not open the CRL database.", e,
											   getClass().getName() + ":1");
		}

		// the listener appends the issuer directory directly to the root directory
		String crlRootDir = dbCrlConfig.getCrlRootDirectory();
		// Both File.separator and "/" count as a trailing separator, so "crls/" is kept as is on
		// Windows, while "crls" becomes "crls" plus the platform separator.
		if (!crlRootDir.endsWith(File.separator) && !crlRootDir.endsWith("/")) {
			crlRootDir = crlRootDir + File.separator;
		}

		ConcurrentTaskManager taskManager = ConcurrentTaskManager.getInstance(tid);
		Iterator entries = dbCrlConfig.getAllEntries().values().iterator();
		while (entries.hasNext()) {
			DBCrlConfigEntry entry = (DBCrlConfigEntry) entries.next();
			// The key joins the JDBC URL and the CRL URL, so the same CRL configured for another
			// database still gets its own task.
			String key = dbUrl + " " + entry.getUrl();
			if (startedCrls_.contains(key)) {
				log_.debug(tid, "Database CRL task already started for " + entry.getUrl(), null);
				continue;
			}
			log_.info(tid, "Starting database CRL task for " + entry.getUrl(), null);
			taskManager.addTask(new DatabaseInitializeTask(dbStore, entry, entry.getIssuerCertificate(),
														   1, 0, crlRootDir, tid), tid);
			// The key is recorded only after addTask returns, so if queuing throws, a later
			// configure tries this CRL again.
			startedCrls_.add(key);
		}
		// Tasks are started after the loop, and also when every CRL was already started and
		// nothing new was queued.
		taskManager.startTasks();
	}

	/**
	 * Creates a revocation source. For a "crl" source whose URI is the distribution point of a
	 * configured database CRL, this is a database CRL source (type "crldb"); otherwise as
	 * {@link RevocationFactory#createRevocationSource}.
	 *
	 * @param uri the URI of the revocation information
	 * @param type the type of revocation information (crl or ocsp)
	 * @return the created RevocationSource instance
	 * @throws RevocationStoreException if the type is not supported
	 */
	public RevocationSource createRevocationSource(String uri,
												   String type)
		throws RevocationStoreException {
		// The field is read once, so the loop and the returned database URL come from the same
		// configuration even if configure replaces it meanwhile.
		DBCrlConfig dbCrlConfig = dbCrlConfig_;
		if ("crl".equals(type) && (dbCrlConfig != null) && (uri != null)) {
			Iterator entries = dbCrlConfig.getAllEntries().values().iterator();
			while (entries.hasNext()) {
				DBCrlConfigEntry entry = (DBCrlConfigEntry) entries.next();
				// A match needs the exact URL string of a configured entry; any other URI, a null
				// URI or a type other than "crl" falls through to the superclass.
				if (uri.equals(entry.getUrl())) {
					return new DBCRLRevocationSourceImpl(dbCrlConfig.getDBUrl());
				}
			}
		}
		return super.createRevocationSource(uri, type);
	}

	/**
	 * Computes the delays of the task that updates a CRL in the database.
	 * <p>
	 * The next update is due at the CRL's nextUpdate or, if a positive maximum revocation age is
	 * configured and comes first, that long after the CRL was stored; the period is the CRL's
	 * lifetime (nextUpdate - thisUpdate) or the maximum revocation age, whichever is shorter.
	 * Without nextUpdate and age the period is 3 hours. Both delays are at least 60 seconds.
	 *
	 * @param maxRevocationAge the maximum revocation age of the CRL in milliseconds; 0 or less
	 *                         means: follow the CRL's nextUpdate
	 * @param lifecycle the CRL's lifecycle values from the database, in no particular order:
	 *                  thisUpdate, nextUpdate (0 if absent), the time the CRL was stored and
	 *                  nextUpdate - thisUpdate (-1 if absent), all in milliseconds
	 * @return the initial delay and the period of the update task, in seconds
	 */
	public static long[] getDelays(long maxRevocationAge, Set<Long> lifecycle) {
		// All times below are in milliseconds; they are converted to seconds only at the end.
		long now = System.currentTimeMillis();

		List<Long> times = new ArrayList<Long>();
		if (lifecycle != null) {
			for (Long value : lifecycle) {
				// Only positive values are kept, which drops the markers for an absent nextUpdate
				// (0) and an absent lifetime (-1). Without a lifetime, no sum is found below.
				if ((value != null) && (value.longValue() > 0)) {
					times.add(value);
				}
			}
		}

		// the lifetime is the one value that is the difference of two others; it is smaller than
		// thisUpdate, which tells it from thisUpdate in thisUpdate + lifetime = nextUpdate
		long thisUpdate = -1;
		long nextUpdate = -1;
		long lifetime = -1;
		// The outer loop stops at the first match. Example: thisUpdate 100000, nextUpdate 186400,
		// stored 150000, lifetime 86400. When d = 86400 and t = 100000, the sum 186400 is in the
		// list, so thisUpdate = 100000, nextUpdate = 186400 and lifetime = 86400.
		for (int i = 0; (i < times.size()) && (lifetime < 0); i++) {
			long d = times.get(i).longValue();
			for (int j = 0; j < times.size(); j++) {
				long t = times.get(j).longValue();
				if ((d < t) && times.contains(Long.valueOf(t + d))) {
					thisUpdate = t;
					nextUpdate = t + d;
					lifetime = d;
					break;
				}
			}
		}

		// what remains is the time the CRL was stored
		long stored = -1;
		// With nextUpdate absent, thisUpdate also lands here, and the larger of thisUpdate and the
		// stored time is used. If nothing remains, the current time stands in.
		for (Long value : times) {
			long v = value.longValue();
			if ((v != thisUpdate) && (v != nextUpdate) && (v != lifetime)) {
				stored = Math.max(stored, v);
			}
		}
		if (stored < 0) {
			stored = now;
		}

		long due;
		long period;
		// Example: maxRevocationAge is 1 h, lifetime 24 h, nextUpdate now + 20 h, stored now − 30
		// min. Then due = min(now + 20 h, now + 30 min) = now + 30 min, and period = min(24 h, 1
		// h) = 1 h.
		if (lifetime > 0) {
			due = nextUpdate;
			period = lifetime;
			if (maxRevocationAge > 0) {
				due = Math.min(due, stored + maxRevocationAge);
				period = Math.min(period, maxRevocationAge);
			}
		} else if (maxRevocationAge > 0) {
			due = stored + maxRevocationAge;
			period = maxRevocationAge;
		} else {
			due = now + DEFAULT_PERIOD_SEC * 1000;
			period = DEFAULT_PERIOD_SEC * 1000;
		}

		// A due time already in the past gives a negative difference, so the update starts after
		// 60 s. The example above gives 1800 s and 3600 s.
		long initialDelay = Math.max(MIN_DELAY_SEC, (due - now) / 1000);
		long periodicDelay = Math.max(MIN_DELAY_SEC, period / 1000);
		return new long[] { initialDelay, periodicDelay };
	}
}
