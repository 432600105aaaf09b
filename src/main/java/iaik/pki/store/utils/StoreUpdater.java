/*
 * Keeps a set of writable certificate stores and trust stores, each keyed by its ID, and pushes
 * one batch of certificates into, or out of, every store of one kind or of both kinds. Stores are
 * built by their factories from the parameters or profiles given at construction or added later.
 * The two tables are shared state guarded by the instance lock, since every public method is
 * synchronized. Each add or remove call returns the certificates some store did not take instead
 * of stopping at the first refusal, and a kind of store with no table at all rejects a non-empty
 * batch with an exception.
 */
package iaik.pki.store.utils;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.x509.X509Certificate;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class StoreUpdater {

	/**
	 * One logger for all instances, obtained once under the "pki" name in the static block.
	 */
	protected static Log log_;

	static {
		log_ = LogFactory.getLog("pki");
	}

	/**
	 * Maps certstore ID strings to CertStore instances from CertStoreFactory; null means no
	 * certstores were ever given, which the update methods treat differently from an empty table.
	 */
	private Hashtable certStores_;

	/**
	 * Maps truststore ID strings to TrustStore instances from TrustStoreFactory; null and empty
	 * have the same distinct meanings as for certStores_.
	 */
	private Hashtable trustStores_;

	private X509Certificate[] removedCerts_;

	private StoreUpdater() {
		
	} // StoreUpdater

	/**
	 * The null check only needs one array to be non-null, but initialize also needs one of them to
	 * be non-empty: an empty cert array with a null profile array passes here and then ends in
	 * IllegalArgumentException. A factory or read-only failure propagates, so no updater is
	 * returned.
	 */
	public StoreUpdater(CertStoreParameters[] certStoreParameters,
			TrustStoreProfile[] trustStoreProfiles, TransactionId tid)
			throws CertStoreException, TrustStoreException {

		if (certStoreParameters == null && trustStoreProfiles == null) {
			throw new NullPointerException(
					"\"certStoreParameters\" and \"trustStoreProfiles\" are both null.");
		} // if

		initialize(certStoreParameters, trustStoreProfiles, tid);

	} // StoreUpdater

	/**
	 * Creates the trust table on first use, so an updater built with certstores only can gain
	 * truststores later; a profile whose ID is already present is logged and ignored.
	 */
	public synchronized void addTrustStore(TrustStoreProfile trustStoreProfile,
			TransactionId tid) throws TrustStoreException {

		if (trustStoreProfile == null) {
			throw new NullPointerException(
					"Parameter \"trustStoreProfile\" must not be null.");
		} // if

		if (trustStores_ == null) {
			trustStores_ = new Hashtable(1);
		} // if

		addTrustStoreToStores(trustStoreProfile, tid);

	} // addTrustStore

	/**
	 * Returns true only when a store under the profile's ID was in the table; only the ID is
	 * compared, so a different profile object with the same ID removes the store as well.
	 */
	public synchronized boolean removeTrustStore(
			TrustStoreProfile trustStoreProfile, TransactionId tid) {

		if (trustStoreProfile == null) {
			throw new NullPointerException(
					"Parameter \"trustStoreProfile\" must not be null.");
		} // if

		if (trustStores_ == null || trustStores_.isEmpty()) {

			log_.info(tid, "No truststores supported by this StoreUpdater.",
					null);
			return false;

		} // if

		String trustStoreId = trustStoreProfile.getId();

		log_.debug(
				tid,
				new StringBuilder("Removing truststore \"")
						.append(trustStoreId)
						.append("\" from this StoreUpdater.").toString(), null);

		if (trustStores_.remove(trustStoreId) == null) {

			log_.info(tid, new StringBuilder("Truststore \"")
					.append(trustStoreId)
					.append("\" is already not supported by this StoreUpdater.")
					.toString(), null);
			return false;

		} else {

			log_.info(tid, new StringBuilder(
					"Successfully removed truststore \"").append(trustStoreId)
					.append("\" from this StoreUpdater.").toString(), null);
			return true;

		} // else

	} // removeTrustStore

	/**
	 * Creates the cert table on first use; a read-only certstore is refused with
	 * CertStoreException, while a duplicate ID is only logged.
	 */
	public synchronized void addCertStore(CertStoreParameters certStoreParams,
			TransactionId tid) throws CertStoreException {

		if (certStoreParams == null) {
			throw new NullPointerException(new StringBuilder("\"").append(
					certStoreParams).append("\" must not be null.").toString());
		} // if

		if (certStores_ == null) {
			certStores_ = new Hashtable(1);
		} // if

		addCertStoreToStores(certStoreParams, tid);

	} // addCertStore

	/**
	 * Returns false both when no certstore table exists or it is empty and when no store has this
	 * ID; only the ID is compared.
	 */
	public synchronized boolean removeCertStore(
			CertStoreParameters certStoreParams, TransactionId tid) {

		if (certStoreParams == null) {
			throw new NullPointerException(new StringBuilder("\"").append(
					certStoreParams).append("\" must not be null")
					.toString());
		} // if

		if (certStores_ == null || certStores_.isEmpty()) {

			log_.info(tid, "No certstores supported by this StoreUpdater.",
					null);
			return false;

		} // if

		String certStoreId = certStoreParams.getId();

		log_.debug(tid, new StringBuilder("Removing certstore \"").append(
				certStoreId).append("\" from this StoreUpdater.").toString(),
				null);

		if (certStores_.remove(certStoreId) == null) {

			log_.info(tid,
					new StringBuilder("certstore \"").append(certStoreId)
							.append("\" is already not supported by this StoreUpdater.")
							.toString(), null);
			return false;

		} else {

			log_.info(tid, new StringBuilder("Successfully removed certstore \"")
					.append(certStoreId).append("\" from this StoreUpdater.")
					.toString(), null);

			return true;

		} // if

	} // removeCertStore

	/**
	 * Existing tables are replaced by empty ones and absent ones stay null, so a kind configured
	 * before reset still counts as configured: a later non-empty update of that kind fails with
	 * the ":2" or ":4" exception instead of ":1" or ":3", and the all-stores methods no longer
	 * pass it over.
	 */
	public synchronized void reset() {

		if (certStores_ != null) {
			certStores_ = new Hashtable();
		} // if

		if (trustStores_ != null) {
			trustStores_ = new Hashtable();
		} // if

	} // reset

	/**
	 * Returns the certificates some certstore failed to store, in store order; a certificate
	 * refused by two stores appears twice.
	 */
	public synchronized X509Certificate[] addCertificatesToCertStores(
			X509Certificate[] certificates, TransactionId tid)
			throws CertStoreException {

		return updateCertStores(certificates, false, tid);

	} // addCertificatesToCertStores

	public synchronized X509Certificate[] removeCertificatesFromCertStores(
			X509Certificate[] certificates, TransactionId tid)
			throws CertStoreException {

		return updateCertStores(certificates, true, tid);

	} // removeCertificatesFromCertStores

	public synchronized X509Certificate[] addCertificatesToTrustStores(
			X509Certificate[] certificates, TransactionId tid)
			throws TrustStoreException {

		return updateTrustStores(certificates, false, tid);

	} // addCertificatesToTrustStores

	public synchronized X509Certificate[] removeCertificatesFromTrustStores(
			X509Certificate[] certificates, TransactionId tid)
			throws TrustStoreException {

		return updateTrustStores(certificates, true, tid);

	} // removeCertificatesFromTrustStores

	public synchronized X509Certificate[][] addCertificatesToAllStores(
			X509Certificate[] certificates, TransactionId tid)
			throws CertStoreException, TrustStoreException {

		// Trust stores are updated first. A kind of store this updater was made without is passed
		// over. Index 0 of the result holds the trust store failures and index 1 the cert store
		// failures.
		X509Certificate[] notAddedTrustedCerts = (trustStores_ == null) ? new X509Certificate[0] : updateTrustStores(
				certificates, false, tid);

		// If this throws, the truststores have already been updated: after reset() on an updater
		// that had both kinds, a non-empty batch goes into every truststore and then the empty
		// cert table throws ":2".
		X509Certificate[] notAddedCerts = (certStores_ == null) ? new X509Certificate[0] : updateCertStores(certificates, false,
				tid);

		return new X509Certificate[][] { notAddedTrustedCerts, notAddedCerts };

	} // addCertificatesToAllStores

	public synchronized X509Certificate[][] removeCertificatesFromAllStores(
			X509Certificate[] certificates, TransactionId tid)
			throws TrustStoreException, CertStoreException {

		// Same order as in addCertificatesToAllStores; a missing kind of store is passed over.
		X509Certificate[] notRemovedTrustedCerts = (trustStores_ == null) ? new X509Certificate[0] : updateTrustStores(
				certificates, true, tid);

		X509Certificate[] notRemovedCerts = (certStores_ == null) ? new X509Certificate[0] : updateCertStores(certificates,
				true, tid);

		return new X509Certificate[][] { notRemovedTrustedCerts,
				notRemovedCerts };

	} // removeCertificatesFromAllStores

	/**
	 * Visits every certstore in Hashtable key order, which is unspecified, and collects failures
	 * across stores, so one certificate refused by two stores is returned twice. Adding stores
	 * certificates one by one and counts any exception as a failure; removing passes the whole
	 * array to each store in one call and collects the leftovers it reports.
	 */
	private synchronized X509Certificate[] updateCertStores(
			X509Certificate[] certificates, boolean remove, TransactionId tid)
			throws CertStoreException {

		if (certificates == null) {
			throw new NullPointerException(
					"Parameter \"certificates\" must not be null.");
		} // if

		int numOfCertificates = certificates.length;

		// No cert table: an empty batch just returns an empty array, while a non-empty one is an
		// error.
		if (certStores_ == null) {

			if (numOfCertificates > 0) {

				throw new CertStoreException("No certstores configured for "
						+ "this updater.", null, new StringBuilder(getClass()
						.getName()).append(":1").toString());

			} // if

			log_.info(tid, "No certificates to update stores with.", null);
			return new X509Certificate[0];

		} // if

		Vector notUpdatedCerts = new Vector();

		if (numOfCertificates > 0) {

			int numOfCertStores = certStores_.size();

			// Reached when a table exists but was emptied by reset or by removeCertStore calls.
			if (numOfCertStores <= 0) {

				throw new CertStoreException("No certstores configured for this updater.", null, new StringBuilder(getClass().getName()).append(":2").toString());

			} // if

			Set certStores = certStores_.keySet();
			Iterator certStoreIterator = certStores.iterator();
			String certStoreId;
			CertStore certStore;
			X509Certificate cert;
			X509Certificate[] notRemovedCerts;
			while (certStoreIterator.hasNext()) {

				certStoreId = (String) certStoreIterator.next();

				log_.info(tid, new StringBuilder().append("Updating certstore \"").append(certStoreId).append("\" ...").toString(), null);

				certStore = (CertStore) certStores_.get(certStoreId);

				if (remove) {

					removedCerts_ = null;

					// The store itself reports which certificates it could not remove; they are
					// appended as returned.
					notRemovedCerts = certStore.removeCertificate(certificates, tid);

					int notRemovedCertsNum = notRemovedCerts.length;

					if (notRemovedCertsNum > 0) {

						for (int i = 0; i < notRemovedCertsNum; i++) {

							notUpdatedCerts.add(notRemovedCerts[i]);

						} // for

					} // if

				} else {

					for (int i = 0; i < numOfCertificates; i++) {

						cert = certificates[i];

						// The guard skips building the message, with its subject name and serial
						// number, when debug output is off.
						if (log_.isDebugEnabled()) {
							log_.debug(
									tid,
									new StringBuilder("Adding certificate: subjectDN: ")
											.append(((Name) cert.getSubjectDN()).getName())
											.append(", serial number: ")
											.append(cert.getSerialNumber())
											.append(" ...").toString(), null);
						} // if

						try {

							// A failure for one certificate does not stop the remaining
							// certificates or the later stores.
							certStore.storeCertificate(cert, tid);

						} catch (Exception e) {

							notUpdatedCerts.add(cert);

						} // try catch

					} // for

				} // if

			} // while

		} else {

			log_.debug(tid, "No certificates to update to the cert stores(s).", null);

		} // if 

		// Copies the Vector into a typed array in insertion order; an empty Vector yields an empty
		// array.
		int numOfNotUpdatedCerts = notUpdatedCerts.size();

		X509Certificate[] certs = new X509Certificate[numOfNotUpdatedCerts];

		int i = 0;

		for (Iterator it = notUpdatedCerts.iterator(); it.hasNext();) {

			certs[i] = (X509Certificate) it.next();
			i++;

		} // for

		return certs;

	} // updateCertStores

	/**
	 * Mirrors updateCertStores but handles certificates one at a time in both directions: a false
	 * return or a TrustStoreException marks the certificate as not updated and logs a warning,
	 * while any other exception stops the update and propagates. Example: two truststores, three
	 * certificates, one of them refused by both stores, gives a result of length two holding that
	 * certificate twice.
	 */
	private synchronized X509Certificate[] updateTrustStores(
			X509Certificate[] certificates, boolean remove, TransactionId tid)
			throws TrustStoreException {

		if (certificates == null) {
			throw new NullPointerException(
					"Parameter \"certificates\" must not be null.");
		} // if

		int numOfCertificates = certificates.length;

		List notUpdatedCerts = new Vector();

		// Same rule as for certstores: without a truststore table only an empty batch is accepted.
		if (trustStores_ == null) {

			if (numOfCertificates > 0) {

				throw new TrustStoreException(
						"No truststores configured for this updater.", null,
						new StringBuilder(getClass().getName()).append(":3")
								.toString());
			} // if

			log_.info(tid, "No certificates to updated trust stores.", null);
			return new X509Certificate[0];

		} // if

		int numOfTrustStores = trustStores_.size();

		if (numOfCertificates > 0) {

			if (numOfTrustStores <= 0) {

				throw new TrustStoreException(
						"No truststores configured for this updater.", null,
						new StringBuilder(getClass().getName()).append(":4")
								.toString());

			} // if

			Set trustStores = trustStores_.keySet();
			Iterator trustStoreIterator = trustStores.iterator();
			String trustStoreId;
			TrustStore trustStore;
			X509Certificate cert;

			while (trustStoreIterator.hasNext()) {

				trustStoreId = (String) trustStoreIterator.next();
				trustStore = (TrustStore) trustStores_.get(trustStoreId);

				log_.debug(tid,
						new StringBuilder().append("Updating trust store ")
								.append(trustStoreId).toString(), null);

				for (int i = 0; i < numOfCertificates; i++) {

					cert = certificates[i];

					if (remove) {

						if (log_.isDebugEnabled()) {

							log_.debug(tid, new StringBuilder("Deleting certificate: subjectDN: ")
											.append(((Name) cert.getSubjectDN())
													.getName())
											.append(", serial number: ")
											.append(cert.getSerialNumber())
											.append(" ...").toString(), null);
						} // if                      

						
						try {

							// False from the store counts as a refusal just like an exception, so
							// both end up in the returned array.
							if (trustStore.removeCertificate(cert, tid) == false) {

								notUpdatedCerts.add(cert);
								log_.warn(tid, "Could not remove certificate from truststore.",
												null);
							} // if

						} catch (TrustStoreException e) {

							notUpdatedCerts.add(cert);

							log_.warn(tid,
									new StringBuilder(
											"Could not remove certificate "
													+ "from truststore: ")
											.append(e.getMessage()).toString(),
									null);

						} // try catch

					} else {

						if (log_.isDebugEnabled()) {

							log_.debug(
									tid,
									new StringBuilder(
											"Adding certificate: subjectDN: ")
											.append(((Name) cert.getSubjectDN())
													.getName())
											.append(", serial number: ")
											.append(cert.getSerialNumber())
											.append(" ...").toString(), null);

						} // if

						try {

							if (trustStore.addCertificate(cert, tid) == false) {

								notUpdatedCerts.add(cert);

								log_.warn(tid, "Error adding certificate to "
												+ "trust store.", null);
							} // if

						} catch (TrustStoreException e) {

							notUpdatedCerts.add(cert);

							log_.warn(tid,
									new StringBuilder(
											"Error adding certificate to trust store: ")
											.append(e.getMessage()).toString(),
									null);

						} // try catch

					} // if

				} // for

			} // while

		} else {

			log_.debug(tid, "No certificates to be added to the trust store(s).", null);

		} // if

		int numOfNotUpdatedCerts = notUpdatedCerts.size();

		// Short cut for the common case where every store took every certificate.
		if (numOfNotUpdatedCerts == 0) {
			return new X509Certificate[0];
		} // if

		X509Certificate[] certs = new X509Certificate[numOfNotUpdatedCerts];

		int i = 0;

		for (Iterator it = notUpdatedCerts.iterator(); it.hasNext();) {

			certs[i] = (X509Certificate) it.next();
			i++;

		} // for

		return certs;

	} // updateTrustStores

	/**
	 * Precondition: trustStores_ is already non-null, as addTrustStore and initialize create it
	 * first. The factory runs only for a new ID, so a duplicate profile never builds a second
	 * instance.
	 */
	private synchronized void addTrustStoreToStores(TrustStoreProfile trustStoreProfile, TransactionId tid) throws TrustStoreException {

		if (trustStoreProfile == null) {
			throw new NullPointerException(
					"Parameter \"trustStoreProfile\" must not be null.");
		} // if

		String id = trustStoreProfile.getId();

		if (trustStores_.containsKey(id)) {

			log_.info(tid, new StringBuilder("Truststore \"").append(id)
					.append("\" already supported by this updater.").toString(),
					null);

		} else {

			TrustStore trustStore = TrustStoreFactory.getInstance(
					trustStoreProfile, tid);

			trustStores_.put(trustStoreProfile.getId(), trustStore);

		} // if

	} // addTrustStoreToStores	

	/**
	 * Same precondition for certStores_. Read-only is checked twice: on the parameters before the
	 * factory runs, and on the created store, which may report read-only even when its parameters
	 * do not. In either case nothing is put into the table.
	 */
	private synchronized void addCertStoreToStores(
			CertStoreParameters certStoreParams, TransactionId tid) throws CertStoreException {

		if (certStoreParams == null) {
			throw new NullPointerException("Parameter \"certStoreParams\" must not be null.");
		} // if

		String certStoreId = certStoreParams.getId();

		if (certStores_.containsKey(certStoreParams.getId())) {

			log_.info(tid, new StringBuilder("Certstore \"")
						.append(certStoreId).append(
							"\" already supported by this updater.")
						.toString(), null);

		} else {

			if (certStoreParams.isReadOnly()) {

				throw new CertStoreException(
						new StringBuilder("Error adding certstore to store updater. Certstore \"")
						.append(certStoreParams.getId())
						.append("\" is read only.").toString(), null,
						new StringBuilder(getClass().getName()).append(":5")
								.toString());

			} // if 

			CertStore certStore = CertStoreFactory.getInstance(certStoreParams,
					tid);

			if (certStore.isReadOnly()) {
				throw new CertStoreException(
						new StringBuilder(
								"Error adding certstore to store updater. Certstore \"")
								.append(certStore.getUniqueID())
								.append("\" is read only.").toString(),
						null, new StringBuilder(getClass().getName()).append(
								":6").toString());
			} // if

			certStores_.put(certStoreId, certStore);

		} // if

	} // addCertStoreToStores	

	/**
	 * Fills each table only from a non-empty array; a null or empty array leaves that table null.
	 * A null element, a read-only store or a factory failure aborts construction with that
	 * exception, after earlier stores were already created.
	 */
	private void initialize(CertStoreParameters[] certStoreParameters,
			TrustStoreProfile[] trustStoreProfiles, TransactionId tid)
			throws CertStoreException, TrustStoreException {

		boolean storesCreated = false;

		if (certStoreParameters != null) {

			int numOfCertStores = certStoreParameters.length;

			if (numOfCertStores > 0) {

				certStores_ = new Hashtable(numOfCertStores);

				CertStoreParameters currentCertStoreParameters;

				for (int i = 0; i < numOfCertStores; i++) {

					currentCertStoreParameters = certStoreParameters[i];

					addCertStoreToStores(currentCertStoreParameters, tid);

				} // for

				// Set after a full loop, so it only records that the array was non-empty; a table
				// left smaller by duplicate IDs still counts.
				storesCreated = true;

			} // if

		} // if

		if (trustStoreProfiles != null) {

			int numOfTrustStores = trustStoreProfiles.length;

			if (numOfTrustStores > 0) {

				trustStores_ = new Hashtable(numOfTrustStores);

				TrustStoreProfile trustStoreProfile;

				for (int i = 0; i < numOfTrustStores; i++) {

					trustStoreProfile = trustStoreProfiles[i];

					addTrustStoreToStores(trustStoreProfile, tid);

				} // for

				storesCreated = true;

			} // if

		} // if

		// Reached, for example, with two empty arrays, or with one null and one empty array, which
		// both pass the constructor's null check.
		if (!storesCreated) {
			throw new IllegalArgumentException("Neither \"certStoreParameters\" "
							+ "not \"trustStoreProfiles\" specified.");

		} // if

	} // initialize

} // StoreUpdater
