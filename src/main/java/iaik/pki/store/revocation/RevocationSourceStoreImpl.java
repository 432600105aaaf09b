/*
 * Supplies revocation information for one certificate check. getRevocationSource first tries a
 * caller-supplied source. Failing that, it either initializes a database-backed CRL source or
 * downloads into a freshly created source with the retriever registered for the type, then
 * archives it. Every result is filtered through acceptRevocationSource. Retrievers sit in a table
 * keyed by type that setRetriever fills and getRetriever reads, so a retriever must be registered
 * before a download of that type is attempted.
 */
package iaik.pki.store.revocation;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.revocation.CRLDistributionPointInfo;
import iaik.pki.revocation.RevocationSourceTypes;
import iaik.pki.store.revocation.archive.Archive;
import iaik.pki.store.revocation.archive.DBArchiveException;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;

/**
 * Downloads revocation information with the retriever registered for its type, archives it if
 * configured, and returns it if it is acceptable. Caching is left to
 * {@link RevocationSourceStoreCache}, which wraps this store.
 */
class RevocationSourceStoreImpl extends AbstractRevocationSourceStore {

  /**
   * The retrievers, keyed by revocation source type.
   */
  protected Hashtable retrievers_ = new Hashtable(2);

  /**
   * The archive for downloaded revocation information; <code>null</code> if archiving is
   * disabled.
   */
  protected Archive archive_;

  /**
   * Creates a revocation source store without retrievers and without archive.
   */
  public RevocationSourceStoreImpl() {
  }

  /**
   * {@inheritDoc}
   */
  public void setArchive(Archive archive) {
    archive_ = archive;
  }

  /**
   * {@inheritDoc}
   */
  public void setRetriever(RevocationInfoRetriever retriever, String revocationSourceType)
      throws RevocationStoreException {
    if (retriever == null) {
      throw new NullPointerException("Retriever must not be null.");
    }
    // Only types listed in RevocationSourceTypes.ALL are stored, so getRetriever never finds a
    // retriever under an unsupported key.
    if (!RevocationSourceTypes.ALL.contains(revocationSourceType)) {
      throw new RevocationStoreException("Revocation source type \"" + revocationSourceType
          + "\" not supported.", null, getClass().getName() + ":1");
    }
    // A second call for the same type replaces the earlier retriever.
    retrievers_.put(revocationSourceType, retriever);
  }

  /**
   * {@inheritDoc}
   */
  public RevocationInfoRetriever getRetriever(String type) throws RevocationStoreException {
    RevocationInfoRetriever retriever = null;
    // A null type skips the lookup, since Hashtable refuses null keys and would throw
    // NullPointerException, and ends in the same exception as an unregistered type.
    if (type != null) {
      retriever = (RevocationInfoRetriever) retrievers_.get(type);
    }
    if (retriever == null) {
      throw new RevocationStoreException("No retriever for revocation source type \"" + type
          + "\" set.", null, getClass().getName() + ":2");
    }
    return retriever;
  }

  /**
   * Returns the supplemental revocation source if it is acceptable. Otherwise, unless only
   * supplemental revocation sources may be used or no download URI is available ("pki:dummy"),
   * downloads the revocation information from the given URI. A source for CRLs kept in a database
   * ({@link DBCRLRevocationSource}) is not downloaded but initialized from the database; while the
   * database holds no CRL for the certificate, there is none.
   *
   * @return the revocation source, or <code>null</code> if none is acceptable
   * @see RevocationSourceStore#getRevocationSource(String, String, Date, long, X509Certificate,
   *      RevocationSource, boolean, Collection, TransactionId)
   */
  public RevocationSource getRevocationSource(String uri, String type, Date concernedDate, long age,
      X509Certificate cert, RevocationSource supplementalRevocationSource,
      boolean useSupplementalRevocationSourceOnly, Collection additionalInfo, TransactionId tid)
      throws RevocationStoreException {
    if (uri == null) {
      throw new NullPointerException("Parameter \"uri\" must not be null");
    }
    if (type == null) {
      throw new NullPointerException("Parameter \"type\" must not be null");
    }
    if (concernedDate == null) {
      throw new NullPointerException("Parameter \"concernedDate\" must not be null");
    }
    // cert is dereferenced without a check, so a null certificate throws NullPointerException
    // here; its notAfter date feeds every acceptance check below.
    Date notAfter = cert.getNotAfter();

    // An acceptable caller-supplied source is returned without any download or archiving; an
    // unacceptable one is passed over.
    if ((supplementalRevocationSource != null)
        && acceptRevocationSource(supplementalRevocationSource, concernedDate, notAfter, age, tid)) {
      log_.debug(tid, "Using supplemental revocation source.", null);
      return supplementalRevocationSource;
    }
    // Downloading is forbidden in this case, so the answer is null rather than an exception.
    if (useSupplementalRevocationSourceOnly) {
      log_.debug(tid, "Should use supplemental revocation source only, but no acceptable one available.", null);
      return null;
    }
    // Returning here keeps the marker URI from ever reaching the factory or a retriever.
    if (uri.equals("pki:dummy")) {
      log_.debug(tid, "No download uri available.", null);
      return null;
    }

    // The factory picks the concrete source from URI and type; a database-backed CRL source takes
    // the branch below instead of a download.
    RevocationSource revocationSource = RevocationFactory.getInstance(tid).createRevocationSource(uri, type);
    if (revocationSource instanceof DBCRLRevocationSource) {
      log_.debug(tid, "Using database revocation source for \"" + uri + "\".", null);
      // Only the first entry of additionalInfo is read and cast to CRLDistributionPointInfo; its
      // issuer DN narrows the database lookup, and a null or empty collection gives a null issuer.
      Name issuer = ((additionalInfo == null) || additionalInfo.isEmpty()) ? null
          : ((CRLDistributionPointInfo) additionalInfo.iterator().next()).getIssuerDN();
      try {
        ((DBCRLRevocationSource) revocationSource).init(uri, concernedDate, cert, issuer);
      } catch (RevocationStoreException e) {
        // A failed database lookup counts as having no revocation information, so the caller gets
        // null instead of the exception.
        log_.info(tid, "No CRL for \"" + uri + "\" in the database yet.", null);
        return null;
      }
      if (!acceptRevocationSource(revocationSource, concernedDate, notAfter, age, tid)) {
        log_.info(tid, "Revocation info from the database for \"" + uri + "\" not accepted.", null);
        return null;
      }
      return revocationSource;
    }

    // Retriever failures propagate as RevocationStoreException; archiving runs before the
    // acceptance check, so information rejected for its age or dates still reaches the archive.
    getRetriever(type).update(revocationSource, additionalInfo, tid);
    archiveRevocationSource(type, getArchiveURI(type, uri, additionalInfo), revocationSource,
        additionalInfo, tid);

    if (!acceptRevocationSource(revocationSource, concernedDate, notAfter, age, tid)) {
      log_.info(tid, "Revocation info downloaded from \"" + uri + "\" not accepted.", null);
      return null;
    }
    return revocationSource;
  }

  /**
   * Stores the given revocation source in the archive, if an archive is set and the configuration
   * asks for archiving revocation information of this type from this URI. A failure is only
   * logged.
   *
   * @param type the type of the revocation source, "crl" or "ocsp"
   * @param uri the URI to archive the revocation source under
   * @param revocationSource the revocation source
   * @param additionalInfo the additional information given to
   *        {@link #getRevocationSource(String, String, Date, long, X509Certificate, RevocationSource, boolean, Collection, TransactionId)}
   * @param tid the transaction id, for logging
   */
  public void archiveRevocationSource(String type, String uri, RevocationSource revocationSource,
      Collection additionalInfo, TransactionId tid) {
    // configure must have run before an archive is set, because config_ is consulted here whenever
    // an archive exists.
    if ((archive_ == null) || !config_.archiveRevocationInfo(type, uri)) {
      return;
    }
    try {
      archive_.archiveRevocationSource(type, uri, revocationSource, tid);
      log_.debug(tid, "Archived revocation info from \"" + uri + "\".", null);
    } catch (DBArchiveException e) {
      // The failure is logged and swallowed, so the downloaded revocation information is still
      // checked and returned.
      log_.warn(tid, "Could not archive revocation info from \"" + uri + "\".", e);
    }
  }
}
