/*
 * Archives encoded revocation information in one table, keyed by a 40-digit SHA-1 hex of the
 * source URI plus the issuing time. init stores the parameters and calls initialize, which opens a
 * JDBC connection, creates the table once and prepares the lookup and insert statements.
 * archiveRevocationSource derives a date, encodes the source and hands both to addCRL, which looks
 * for an existing row before inserting. A failed setup step sets dbConnection_ to null, so the
 * next archiving call passes through connect, which reconnects and prepares the statements again.
 */
package iaik.pki.store.revocation.archive;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

/**
 * An archive of revocation information kept in the database table <code>pkim_crls</code>
 * (<code>uri</code>, <code>uri_hash</code> = SHA-1 of the URI in hex, <code>crl_date</code> =
 * issuing date, <code>crl</code> = encoded CRL or OCSP response; primary key
 * <code>uri_hash, crl_date</code>). The SQL of this class is the MySQL dialect; subclasses change
 * what another database needs.
 */
public abstract class DataBaseArchive
	implements Archive {

	/** Name of the archive table. */
	protected static final String TABLE_NAME = "pkim_crls";

	/** Our logger */
	protected static Log log_ = LogFactory.getLog("pki");

	/** The connection to the archive database, <code>null</code> while not connected. */
	protected Connection dbConnection_ = null;

	/** The parameters of this archive. */
	protected DataBaseArchiveParameters params_ = null;

	/** Whether the table still has to be created (checked) on the next initialization. */
	protected boolean createTables_ = true;

	/** Checks whether a CRL of a URI hash and date is stored: (uri_hash, crl_date). */
	protected PreparedStatement isAlreadyInDB_ = null;

	/** Stores a CRL: (uri, uri_hash, crl_date, crl). */
	protected PreparedStatement addCRL_ = null;

	/** Gets the newest CRL of a URI in an interval: (uri, from, to). */
	protected PreparedStatement getCRL_ = null;

	/** Gets the earliest CRL of a URI issued at or after a date: (uri, date). */
	protected PreparedStatement getIssuedAfterCRL_ = null;

	/** Deletes the CRLs of a URI hash issued before a date: (uri_hash, date). */
	protected PreparedStatement deleteOldCRLs_ = null;

	/** Gets all distinct URIs. */
	protected PreparedStatement getDistributionPoint_ = null;

	/**
	 * Creates an archive; {@link #init(DataBaseArchiveParameters, TransactionId)} connects it.
	 */
	protected DataBaseArchive() {
	}

	/**
	 * Sets the parameters of this archive and connects it to its database, creating the table
	 * if it does not exist.
	 *
	 * @param params the parameters (JDBC URL) of the archive
	 * @param tid the transaction id for logging
	 * @throws DBArchiveException if the database cannot be reached or prepared
	 */
	public synchronized void init(DataBaseArchiveParameters params, TransactionId tid)
		throws DBArchiveException {
		// Checked before params_ is overwritten, so a null argument leaves an earlier
		// configuration intact.
		if (params == null) {
			throw new NullPointerException("Archive parameters must not be null.");
		}
		// initialize reads the JDBC URL from params_, so this assignment has to come first.
		params_ = params;
		initialize(tid);
	}

	/**
	 * Returns whether this archive holds an open connection to its database.
	 *
	 * @return <code>true</code> if connected
	 */
	public boolean isConnected() {
		try {
			// A missing connection, a closed one, or one whose state cannot be queried all count
			// as not connected, which makes connect reinitialize.
			return (dbConnection_ != null) && !dbConnection_.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Connects to the database if not connected, creates the table (once) and prepares the
	 * statements that archiving uses.
	 *
	 * @param tid the transaction id for logging
	 * @throws DBArchiveException if any of these steps fails
	 */
	protected void initialize(TransactionId tid)
		throws DBArchiveException {
		if (!isConnected()) {
			try {
				// Skipped when a live connection exists, so calling initialize again only prepares
				// the statements anew.
				dbConnection_ = DriverManager.getConnection(params_.getJDBCUrl());
			} catch (SQLException sqlex) {
				log_.warn(tid, "Could not establish archive database connection", sqlex);
				// Keeping the field null leaves isConnected false, so the next connect call tries
				// again.
				dbConnection_ = null;
				throw new DBArchiveException("Error while initializing database archive.",
										   sqlex,
										   getClass().getName() + ":1");
			}
		}

		// createTables_ is cleared only after createTables returns; a failed creation throws first
		// and leaves the flag set, so the next initialization retries it.
		if (createTables_) {
			createTables(dbConnection_, tid);
			createTables_ = false;
		}

		// Prepared on every initialization, including reconnects, because a PreparedStatement is
		// tied to the connection that created it.
		prepareIsAlreadyInDBStatement(tid);
		prepareAddCrlStatement(tid);
	}

	/**
	 * Creates the archive table if it does not exist.
	 *
	 * @param con the connection to the database
	 * @param transId the transaction id for logging
	 * @throws DBArchiveException if the table cannot be created
	 */
	protected void createTables(Connection con, TransactionId transId)
		throws DBArchiveException {
		// IF NOT EXISTS makes the statement harmless on an existing table. DATETIME(3) keeps the
		// milliseconds that addCRL binds and that the primary key compares. CHAR(40) fits the hex
		// digits produced by hash.
		String create = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (uri TEXT NOT NULL, "
			+ "uri_hash CHAR(40) NOT NULL, crl_date DATETIME(3) NOT NULL, crl LONGBLOB, "
			+ "PRIMARY KEY(uri_hash, crl_date))";
		try {
			Statement stmt = con.createStatement();
			log_.debug(transId, create, null);
			stmt.execute(create);
			stmt.close();
		} catch (SQLException sqlex) {
			log_.error(transId, "Error creating crl table.", sqlex);
			// Dropping the connection reference makes connect run initialize again, which also
			// retries the table creation.
			dbConnection_ = null;
			throw new DBArchiveException("Error creating " + TABLE_NAME + " database table.", sqlex,
									   getClass().getName() + ":2");
		}
	}

	/**
	 * Prepares the statement that checks whether a CRL is already stored.
	 *
	 * @param transId the transaction id for logging
	 * @throws DBArchiveException if the statement cannot be prepared
	 */
	protected void prepareIsAlreadyInDBStatement(TransactionId transId)
		throws DBArchiveException {
		// Matches on hash and exact millisecond timestamp, so a CRL of the same URI issued at
		// another instant is a separate entry.
		isAlreadyInDB_ = prepare("SELECT crl_date FROM " + TABLE_NAME + " WHERE uri_hash = ? AND crl_date = ?",
								 transId, ":3");
	}

	/**
	 * Prepares the statement that stores a CRL.
	 *
	 * @param transId the transaction id for logging
	 * @throws DBArchiveException if the statement cannot be prepared
	 */
	protected void prepareAddCrlStatement(TransactionId transId)
		throws DBArchiveException {
		// The parameter order uri, uri_hash, crl_date, crl must match the setters in addCRL.
		addCRL_ = prepare("INSERT INTO " + TABLE_NAME + " (uri, uri_hash, crl_date, crl) VALUES (?, ?, ?, ?)",
						  transId, ":4");
	}

	/**
	 * Prepares the statement that gets the newest CRL of a URI within an interval.
	 *
	 * @param transId the transaction id for logging
	 * @throws DBArchiveException if the statement cannot be prepared
	 */
	protected void prepareGetCrlStatement(TransactionId transId)
		throws DBArchiveException {
		// Descending order with LIMIT 1 yields the newest entry whose date lies in the closed
		// interval between the second and third parameters.
		getCRL_ = prepare("SELECT crl FROM " + TABLE_NAME
						  + " WHERE uri = ? AND crl_date >= ? AND crl_date <= ? ORDER BY crl_date DESC LIMIT 1",
						  transId, ":5");
	}

	/**
	 * Prepares the statement that gets the earliest CRL of a URI issued at or after a date.
	 *
	 * @param transId the transaction id for logging
	 * @throws DBArchiveException if the statement cannot be prepared
	 */
	protected void prepareGetIssuedAfterStatement(TransactionId transId)
		throws DBArchiveException {
		// Ascending order with LIMIT 1 yields the first entry issued at or after the given date.
		getIssuedAfterCRL_ = prepare("SELECT crl FROM " + TABLE_NAME
									 + " WHERE uri = ? AND crl_date >= ? ORDER BY crl_date ASC LIMIT 1",
									 transId, ":6");
	}

	/**
	 * Prepares the statement that deletes the CRLs of a URI issued before a date.
	 *
	 * @param transId the transaction id for logging
	 * @throws DBArchiveException if the statement cannot be prepared
	 */
	protected void prepareDeleteOldCrlsStatement(TransactionId transId)
		throws DBArchiveException {
		// The strict less-than keeps an entry dated exactly at the given date.
		deleteOldCRLs_ = prepare("DELETE FROM " + TABLE_NAME + " WHERE uri_hash = ? AND crl_date < ?",
								 transId, ":7");
	}

	/**
	 * Prepares the statement that gets all distinct URIs.
	 *
	 * @param transId the transaction id for logging
	 * @throws DBArchiveException if the statement cannot be prepared
	 */
	protected void prepareGetDistributionPointStatement(TransactionId transId)
		throws DBArchiveException {
		getDistributionPoint_ = prepare("SELECT DISTINCT uri FROM " + TABLE_NAME, transId, ":8");
	}

	private PreparedStatement prepare(String sql, TransactionId transId, String idSuffix)
		throws DBArchiveException {
		try {
			// Uses the current dbConnection_, so initialize must have connected before any prepare
			// call.
			return dbConnection_.prepareStatement(sql);
		} catch (SQLException sqlex) {
			log_.error(transId, "Error preparing archive statement: " + sql, sqlex);
			// The identifier is the runtime class name plus the caller's suffix, for example ":3"
			// for the lookup statement, which tells which statement failed.
			dbConnection_ = null;
			throw new DBArchiveException("Error preparing archive statement.", sqlex,
									   getClass().getName() + idSuffix);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void archiveRevocationSource(String type, String uri, RevocationSource revocationSource,
										TransactionId tid)
		throws DBArchiveException {
		// Takes the source's own time, else its download time, else the current time, so the date
		// passed to addCRL is never null.
		Date date = revocationSource.getTime();
		if (date == null) {
			date = (revocationSource.getDownloadTime() != null) ? revocationSource.getDownloadTime() : new Date();
		}
		byte[] encoded;
		try {
			encoded = revocationSource.toByteArray();
		} catch (RevocationStoreException e) {
			// The message names the type and URI of the source that could not be encoded.
			throw new DBArchiveException("Cannot encode " + type + " from " + uri + ".", e,
									   getClass().getName() + ":9");
		}
		// The boolean from addCRL is not passed on, so the caller does not learn whether the entry
		// already existed.
		addCRL(uri, date, encoded, tid);
	}

	/**
	 * Stores an encoded CRL (or other encoded revocation information), unless an entry for the
	 * same URI and date is already there.
	 *
	 * @param uri the URI the CRL was fetched from
	 * @param thisUpdate the issuing date of the CRL
	 * @param encodedCRL the encoded CRL
	 * @param tid the transaction id for logging
	 * @return <code>true</code> if the CRL was stored, <code>false</code> if it was already there
	 * @throws DBArchiveException if the archive cannot be accessed
	 */
	private synchronized boolean addCRL(String uri, Date thisUpdate, byte[] encodedCRL, TransactionId tid)
		throws DBArchiveException {
		if ((uri == null) || (thisUpdate == null) || (encodedCRL == null)) {
			throw new NullPointerException("uri, thisUpdate and encodedCRL must not be null.");
		}
		// Reconnects and prepares the statements again if an earlier failure dropped the
		// connection, before the prepared statements are used.
		connect(tid);
		String uriHash = hash(uri);
		// Timestamp keeps the milliseconds of the Date, which are what the lookup and the primary
		// key compare.
		Timestamp date = new Timestamp(thisUpdate.getTime());
		try {
			// The lookup and the insert run inside this synchronized method, so two threads using
			// one archive cannot both see no entry and both insert the same URI and date.
			isAlreadyInDB_.setString(1, uriHash);
			isAlreadyInDB_.setTimestamp(2, date);
			ResultSet rs = isAlreadyInDB_.executeQuery();
			boolean found = rs.next();
			rs.close();
			// An existing row means this URI and date were archived before; inserting them again
			// would collide on the primary key uri_hash, crl_date.
			if (found) {
				log_.debug(tid, "CRL of " + uri + " issued " + thisUpdate + " already archived.", null);
				return false;
			}
			addCRL_.setString(1, uri);
			addCRL_.setString(2, uriHash);
			addCRL_.setTimestamp(3, date);
			addCRL_.setBytes(4, encodedCRL);
			addCRL_.executeUpdate();
			log_.debug(tid, "Archived CRL of " + uri + " issued " + thisUpdate + ".", null);
			return true;
		} catch (SQLException sqlex) {
			// An error at this point leaves the connection reference in place, so the next call
			// reuses the same connection.
			throw new DBArchiveException("Error archiving CRL of " + uri + ".", sqlex,
									   getClass().getName() + ":10");
		}
	}

	/**
	 * (Re)connects and prepares the statements if the connection was lost.
	 */
	private void connect(TransactionId tid)
		throws DBArchiveException {
		// Checked first because initialize would dereference a null params_; archiving before init
		// therefore gives the ":15" error rather than a NullPointerException.
		if (params_ == null) {
			throw new DBArchiveException("Database archive not initialized.", null, getClass().getName() + ":15");
		}
		if (!isConnected()) {
			initialize(tid);
		}
	}

	/**
	 * Returns the SHA-1 hash of the URI, as 40 lower-case hex digits.
	 */
	private static String hash(String uri) {
		try {
			// UTF-8 makes the hash of a URI the same whatever the platform charset is.
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8));
			// BigInteger with signum 1 reads the 20 digest bytes as a positive number. %040x pads
			// with leading zeros, so a digest whose first byte is 0x0a, which would otherwise
			// print as 39 digits, still gives the 40 characters that uri_hash holds.
			return String.format("%040x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// SHA-1 is a MessageDigest algorithm that every Java platform must provide, so this
			// branch is not expected to run.
			throw new IllegalStateException("SHA-1 not available.", e);
		}
	}
}
