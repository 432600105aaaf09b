package iaik.pki.store.revocation.archive;

import iaik.logging.TransactionId;
import iaik.pki.store.revocation.RevocationSource;

/**
 * An archive of downloaded revocation information (CRLs, OCSP responses). Each entry is the
 * encoded revocation information, kept under the URI it was fetched from and the date it was
 * issued; one URI holds at most one entry per date.
 */
public interface Archive {

	/**
	 * Stores the encoded revocation information of the given source under the given URI and the
	 * source's issuing date, unless an entry for that URI and date is already there.
	 *
	 * @param type the type of the revocation information, "crl" or "ocsp"
	 * @param uri the URI to archive the revocation information under
	 * @param revocationSource the revocation information
	 * @param tid the transaction id for logging
	 * @throws DBArchiveException if the revocation information cannot be encoded or stored
	 */
	public void archiveRevocationSource(String type, String uri, RevocationSource revocationSource,
										TransactionId tid)
		throws DBArchiveException;
}
