/*
 * Serves CRL revocation data from a database instead of a download. The constructor builds the
 * store from parameters parsed out of the uri. init must run before the other accessors, because
 * they read dbCRLEntry_, which is null until init loads it. init loads the certificate's
 * revocation entry and the matching CRL entry, then copies that CRL's dates, issuer, version and
 * verification time into the inherited fields. readFrom ignores its stream, so a retriever's
 * update leaves the loaded data as it is.
 */
package iaik.pki.store.revocation.j15;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.revocation.CRLRevocationSourceImpl;
import iaik.pki.store.revocation.DBCRLRevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.dbcrl.DBRevCertStoreParameters;
import iaik.pki.store.revocation.dbcrl.RevCertDBStore;
import iaik.pki.store.revocation.dbcrl.RevCertDBStoreFactory;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDBEntry;
import iaik.pki.store.revocation.dbcrl.util.RevokedCertificateDBEntry;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.UtilsException;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.IssuingDistributionPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.sql.Timestamp;
import java.util.Date;

class DBCRLRevocationSourceImpl extends CRLRevocationSourceImpl implements DBCRLRevocationSource {

	/**
	 * Stays null if the factory throws, since the constructor only logs that error.
	 */
	private RevCertDBStore dbStore_ = null;
	private RevCertCRLDBEntry dbCRLEntry_;
	private RevokedCertificateDBEntry dbCertEntry_;
	/**
	 * A single transaction id is used for every log and store call of this instance, whatever tid
	 * callers pass in.
	 */
	private TransactionId tid_ = new TransactionIdImpl("pki");
	
	
	
	/**
	 * The uri carries the database settings: DBRevCertStoreParameters extracts the JDBC url and
	 * table names from it.
	 */
	DBCRLRevocationSourceImpl(final String uri) {
		super("crldb", uri);

		DBRevCertStoreParameters params = new DBRevCertStoreParameters(uri);
		try{
			dbStore_ = (RevCertDBStore)RevCertDBStoreFactory.getInstance(
					params.getJDBCUrl(), 
					params.getDBTables(), 
					tid_);
		}catch (DBStoreException e) {
			log_.error(tid_, "could not instantiate database crl revocation source ", e.getCause());
		}

	}

	
	public void init(String crlUri, Date concernedDate, X509Certificate cert, Name issuer) throws RevocationStoreException {
		log_.debug(tid_, "initializing revocation source from DB.", null);
		try {
			// The issuer name chosen here only drives the CRL lookups. The revoked-entry lookup
			// below always uses the certificate's own issuer DN.
			if (issuer == null) {
				issuer = (Name) cert.getIssuerDN();
			}
			dbCertEntry_ = dbStore_.getRevokedCertificateEntry(cert.getSerialNumber(), cert.getIssuerDN().getName(), tid_);
			
			// If the certificate is listed as revoked, the CRL that listed it is loaded by its
			// identity hash. Otherwise, and for a hold (6), which a newer CRL may have released,
			// the CRL is chosen by the certificate's validity at concernedDate.
			if (dbCertEntry_ != null && dbCertEntry_.getReasonCode() != 6) {
				dbCRLEntry_ = dbStore_.getCLREntry(dbCertEntry_.getCRLIdentityHash(), tid_);
			} else {
				// A result of 0 means valid and -1 means expired. For any other result nothing is
				// loaded here. dbCRLEntry_ then keeps its value from an earlier init, or stays
				// null on a first call and fails the check below.
				int check = CertUtil.checkValidity(cert, concernedDate, tid_);
				if (check == 0) {
					// valid -> Get most recent CRL
					dbCRLEntry_ = dbStore_.getMostRecentCRL(crlUri, issuer.getName(), tid_);
				} else if (check == -1) {
					// expired -> Get CRL which was valid at given date
					Date issuedBefore = cert.getNotAfter();
					// The search window runs from concernedDate to notAfter plus the lifetime of
					// the newest CRL of this distribution point. For example, a 7-day lifetime
					// moves the end 604,800,000 ms past notAfter.
					dbCRLEntry_ = dbStore_.getMostRecentCRL(crlUri, issuer.getName(), tid_);
					// With no CRL for this distribution point the lifecycle is 0, so the window
					// ends exactly at notAfter.
					long lifecycle = (dbCRLEntry_ == null) ? 0 : dbCRLEntry_.getLifeCycleTime(); 
					dbCRLEntry_ = dbStore_.getNewestCRLInTimeInterval(new Timestamp(concernedDate.getTime()), new Timestamp(issuedBefore.getTime() + lifecycle), issuer.getName(), crlUri, tid_);
				} else {
					// future: certificate is not valid yet, not supported
					log_.debug(tid_, "trying to verify cert in the future.", null);
				}
			}
			// A missing CRL is raised as DBStoreException so the catch below reports it as a
			// RevocationStoreException with code ":1".
			if (dbCRLEntry_ == null) {
				throw new DBStoreException("problem initializing, no entry found in database", null, ":0");
			}
		} catch (DBStoreException e) {
			log_.error(tid_, "error while initializing revocation source from DB.", e.getCause());
			throw new RevocationStoreException("error while initializing revocation source from DB.", e.getCause(), ":1");
		} catch (UtilsException e) {
			log_.error(tid_, "error while initializing revocation source from DB.", e.getCause());
			throw new RevocationStoreException("error while initializing revocation source from DB.", e.getCause(), ":2");
		}

		// read new entry informations into CRLRevocationSourceImpl's fields
		nextUpdate_ = (dbCRLEntry_.getNextUpdate() == null) ? null : new Date(dbCRLEntry_.getNextUpdate().getTime());
		// thisUpdate must be present in the entry, or this line throws. For example, thisUpdate on
		// day 1 and nextUpdate on day 8 give a lifeCycleTime_ of 604,800,000 ms.
		thisUpdate_ = new Date(dbCRLEntry_.getThisUpdate().getTime());
		// CRLs can have no nextUpdate, if we have one, calculate the life cycle time
		if (nextUpdate_ == null){
			// -1 marks a CRL without nextUpdate.
			lifeCycleTime_ = -1;
		} else {
			lifeCycleTime_ = nextUpdate_.getTime() - thisUpdate_.getTime();
		}
		log_.debug(tid_, "calculated lifeCycleTime for crl, lifeCycleTime " + lifeCycleTime_, null);
		
		issuer_ = dbCRLEntry_.getIssuerCertificate();
		issuerName_ = (Name) issuer_.getSubjectDN();
		version_ = dbCRLEntry_.getVersion();
		// The download time is the time the stored signature was verified, so any age check
		// measures from then.
		downloadTime_ = new Date(dbCRLEntry_.getSignatureVerificationDate().getTime());
	}

	
	public V3Extension getExtension(ObjectID oid)throws RevocationStoreException {
		if(oid.equals(IssuingDistributionPoint.oid)){
			// only IssuingDistributionPoint is stored in the DB
			return dbCRLEntry_.getIssuingDistributionPoint();
		}
		throw new RevocationStoreException(oid.toString() + " extension is not available, only IssuingDistributionPoint is in DB ", null, ":1");
	}


	public void verify(PublicKey publicKey, X509Certificate issuerCert) throws RevocationStoreException {
		// publicKey is not consulted. The call passes only when issuerCert equals the stored
		// issuer certificate and the stored signature result is true.
		if(issuerCert.equals(dbCRLEntry_.getIssuerCertificate()) && dbCRLEntry_.isSignatureOk()) return;
		
		throw new RevocationStoreException("could not verify the signature of the crl with this issuer certificate", null, ":2");
	}

	/**
	 * Returns null, after logging, when the file named in the database is missing.
	 */
	public InputStream getCRL() {
		File crlFile = new File(dbCRLEntry_.getFileName());
		FileInputStream in = null;
		
		try {
			in = new FileInputStream(crlFile);
		} catch (FileNotFoundException e) {
			log_.error(tid_, "error while opening CRL file with filename taken from DB (file not found).", e.getCause());
		}
		return in;
	}
	
	@Override
	public byte[] toByteArray() throws RevocationStoreException {
		File crlFile = new File(dbCRLEntry_.getFileName());
		FileInputStream in = null;
		
		try {
			in = new FileInputStream(crlFile);
		} catch (FileNotFoundException e) {
			log_.error(tid_, "error while opening CRL file with filename taken from DB (file not found).", e.getCause());
		}
		// The buffer size comes from the file length at this moment. If the stream ends early, the
		// rest of the array stays zero.
		int fileLenth = (int) crlFile.length();
		int read = 0; 
		byte[] result = new byte[fileLenth];
		try {
			
			read = in.read(result);
			// A single read may return fewer bytes than asked for, so reading continues at the
			// current offset. For example, in a 10,000-byte file a first read of 4,096 bytes is
			// followed by a request for the remaining 5,904.
			while (read >= 0 && read < fileLenth) {
				int chunk = in.read(result, read, fileLenth - read);
				if (chunk < 0) break;
				read += chunk;
			}

		} catch (IOException e) {
			log_.error(tid_, "error while reading CRL file with filename taken from DB.", e.getCause());
			throw new RevocationStoreException("error while reading CRL file with filename taken from DB.", e, ":1");
		} finally{
			try {
				in.close();
			} catch (IOException e) {
				log_.error(tid_, "error closing file stream after reading CRL file with filename taken from DB.", e.getCause());
			}
		}
		
		return result;
	}
	
	/**
	 * An update through a retriever therefore changes nothing loaded here. Only the download time
	 * the retriever sets afterwards is replaced.
	 */
	@Override
	public void readFrom(InputStream is, TransactionId tid) throws RevocationStoreException {
		// Do nothing, data comes from the database
	}


	public boolean hasUnsupportedCriticalExtensions() {
		return dbCRLEntry_.getHasUnsupportedCriticalCrlExtension();
	}


	public boolean removeRevokedCertificateEntry(BigInteger serialNr, String issuerName) {
		try {
			// Any database error is logged and reported as false.
			return dbStore_.removeRevocedCertificatEntry(serialNr, issuerName, tid_);
		} catch (DBStoreException e) {
			log_.error(tid_, "error removing revoked certificate entry from DB.", e.getCause());
			return false;
		}
		
	}


	public X509Certificate getIssuerCert() {
		return dbCRLEntry_.getIssuerCertificate();
	}


	/**
	 * The argument is ignored. The result is the revocation entry that init loaded for its own
	 * certificate, or null if that certificate was not listed.
	 */
	public RevokedCertificateDBEntry containsCertificate(X509Certificate certificate) {
		return dbCertEntry_;
	}
	

	/*
	 * Equal if the parent considers both sources equal and the other one
	 * is a database backed source as well.
	 */
	@Override
	public boolean equals(Object other) {
		if (!super.equals(other)) {
			return false;
		}
		if (!(other instanceof DBCRLRevocationSourceImpl)) {
			return false;
		}
		return true;
	}

}
