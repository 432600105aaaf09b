package iaik.pki.store.revocation;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.Configurator;
import iaik.pki.revocation.CRLDistributionPointInfo;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;

import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * AbstractRevocationSourceStore is a basis for any RevocationSourceStore
 * implemented.
 *
 */
abstract class AbstractRevocationSourceStore implements RevocationSourceStore {

  /**
   * Key of the PKI property for setting the time tolerance.
   */
  public static final String TIME_TOLERANCE_KEY = new StringBuilder(AbstractRevocationSourceStore.class.getSimpleName())
      .append(".TimeTolerance").toString();

  /**
   * In milliseconds (10 s), because compareDates works on getTime() differences. Used when the PKI
   * property is absent.
   */
  protected static final long DEFAULT_TOLERANCE = 10000;
  
  /**
   * The log...
   */
  static protected Log log_ = LogFactory.getLog("pki");
  
  /**
   * The current date.
   */
  static protected Date currentDate_ = new Date();

  /**
   * Tolerance for comparing (CRL) dates.
   */
  static protected long TOLERANCE = DEFAULT_TOLERANCE;
  
  static {
    // Set the tolerance to be used when comparing dates
    TOLERANCE = Configurator.getPKIPropertyAsLong(TIME_TOLERANCE_KEY, DEFAULT_TOLERANCE); 
  }
  
  /**
   * This CRL Store's configuration.
   */
  protected RevocationConfiguration config_;

  /**
   * Configures this RevocationSourceStore.
   * @throws RevocationStoreException 
   */
  public synchronized void configure(RevocationConfiguration config) throws RevocationStoreException {
    // Configuration happens once. A second call throws code ":5" and keeps the first
    // configuration.
    if (config == null) {
      throw new NullPointerException("Revocationconfig must not be null");
    } else if (config_ == null) {
      config_ = config;
      return;
    }
    throw new RevocationStoreException("Revocation store already configured",
        null, getClass().getName() + ":5");
  }

  /**
   * Returns the current time.
   * @return The current date.
   */
  static synchronized protected Date getCurrentDate() {
    // Returns one shared static Date that every call overwrites. Callers must not hold it across
    // calls.
    currentDate_.setTime(System.currentTimeMillis());
    return currentDate_;
  }

  /**
   * Compares the two dates with a configurable accuracy.
   * @param d1
   * @param d2
   * @return 1 if d1 is later than d2, -1 if d1 is earlier than d2, 0 else.
   */
  static protected int compareDates(Date d1, Date d2) {
    if (d1 == null) {
      throw new NullPointerException("Argument \"d1\" must not be null.");
    } else if (d2 == null) {
      throw new NullPointerException("Argument \"d2\" must not be null.");
    }
    return compareDates(d1.getTime(), d2.getTime()); 
  }

  /**
   * Compares the two dates with a configurable accuracy.
   * @param d1
   * @param d2
   * @return 1 if d1 is later than d2, -1 if d1 is earlier than d2, 0 else.
   */
  static protected int compareDates(long d1, long d2) {
    // With TOLERANCE 10000: d1=20000, d2=12000 gives delta 8000, which returns 0. With d1=25000,
    // delta is 13000, which returns 1.
    long delta = d1 - d2;
    // The window is inclusive: a difference of exactly TOLERANCE still counts as equal.
    if (Math.abs(delta) <= TOLERANCE) {
      return 0;
    } 
    return delta > 0 ? 1 : -1;
  }

  /**
   * Constructs an abstract revocation source store.
   */
  public AbstractRevocationSourceStore() {
  }
  
  /**
   * Decides whether a given revocation source is accepted by this revocation source
   * store.
   * 
   * @param revocationSource The revocation source to be verified.
   * @param verificationTime The time of verification.
   * @param notAfterDate The notAfter Date of the certificate the revocation source was issued for. 
   * @param maxAcceptedAge The maximum accepted age of the revocation source.
   * @param tid Transaction id for logging.
   * @return true if the revocation source shall be accepted.
   */
  @SuppressWarnings("static-access")
  protected boolean acceptRevocationSource(RevocationSource revocationSource, 
      Date verificationTime, Date notAfterDate, long maxAcceptedAge, 
      TransactionId tid) {

    // Two checks. First, the certificate's notAfter must not lie before an effective date (the
    // issue time, adjusted for CRL lifecycle or archive cutoff). Second, if verification is after
    // issuing, nextUpdate or maxAcceptedAge must cover it.
    Date issuingDate = revocationSource.getTime();
    boolean checkCertExpiration = true;

    // Reference date the certificate's notAfter date is compared against
    long effectiveDate = issuingDate.getTime();
    Date curDate = getCurrentDate();

    if (revocationSource.getType().equals("crl")) {
      
      long lifeCycle = revocationSource.getLifeCycleTime();
      // Example: issued at 1,000,000 ms with a lifecycle of 300,000 gives an effective date of
      // 700,000. A notAfter down to 700,000 (minus tolerance) still passes.
      if (lifeCycle > 0) {
        effectiveDate -= lifeCycle;
      }
      
      // With CRLs (and only when the certificate has expired) 
      // the archive cutoff time must be calculated ...
      if (compareDates(curDate, notAfterDate) > 0) {
        // Every "crl" source must be a CRLRevocationSource, or this throws ClassCastException.
        CRLRevocationSource ondiskcrl = (CRLRevocationSource) revocationSource;
        long archiveCutoff = ondiskcrl.getCrlArchiveCutoffTime();

        // -2 means "not yet determined". The value is computed once, then read again.
        if (archiveCutoff == -2) {
          // Archive cutoff time not yet determined -> do that
          setCrlArchiveCutoffTime(ondiskcrl, tid);
          // then get the time
          archiveCutoff = ondiskcrl.getCrlArchiveCutoffTime();
        }
        // -1 means expired certificates stay on the CRL, so the expiration check is skipped
        // entirely.
        if(archiveCutoff == -1) {
          log_.debug(tid, "Expired certs are never removed from crl.", null);
          checkCertExpiration = false; // never remove expired certificates from CRL
        } else 
        if (archiveCutoff > 0) {
          if (log_.isDebugEnabled()) {
            GregorianCalendar gc = new GregorianCalendar();
            gc.setTimeInMillis(archiveCutoff);
            log_.debug(tid, "Revoked certificates expired before " + gc.getTime() + " maybe have been removed from crl.", null);
          }
          // The archive cutoff replaces the lifecycle-adjusted date. A value of 0 or another
          // negative leaves the lifecycle-adjusted date in place.
          effectiveDate = archiveCutoff; 
        }        
      }
    } else if (revocationSource.getType().equals("ocsp")) {
      // Unlike the CRL case, the OCSP cutoff applies whether or not the certificate has already
      // expired.
      Date archiveCutoff = ((OCSPRevocationSource)revocationSource).getArchiveCutoff();
      if (archiveCutoff != null) {
        log_.debug(tid, new StringBuilder("Archive Cutoff date included in OCSP response: ")
            .append(archiveCutoff).append(".").toString(), null);
        effectiveDate = archiveCutoff.getTime();
      }
    } 
    
    // notAfterDate must not be null whenever this check runs.
    if (checkCertExpiration && compareDates(notAfterDate.getTime(), effectiveDate) < 0) {
      log_.info(tid, "Revocation info out of age (issued too long after certificate's validity period).", null);
      return false;
    }

    // Freshness is checked only when verification is more than TOLERANCE after issuing. Otherwise
    // the source is accepted.
    if (compareDates(verificationTime, issuingDate) > 0) {
      Date nextUpdate = revocationSource.getNextUpdate();
      if (nextUpdate == null) {
        log_.warn(tid, "Revocation info maybe out of date, because it does not contain a next update field.", null);
        return true;
      }
      if (compareDates(nextUpdate, verificationTime) < 0) {
        // maxAcceptedAge of zero or less allows no grace after nextUpdate.
        if (maxAcceptedAge <= 0) {
          log_.info(tid, "Revocation info is out of age (next update before verification date).", null);
          return false;
        } 
        // Check if fits into window "max_revocation_age"
        Date limit = new Date(issuingDate.getTime() + maxAcceptedAge);
        // Example: issued at T with maxAcceptedAge 86,400,000 (one day). This is accepted up to T
        // plus one day plus TOLERANCE.
        if (compareDates(limit, verificationTime) < 0) {
          log_.info(tid, "Revocation info is out of age (this update + accepted age before verification date).", null);
          return false;
        } 
        log_.warn(tid, "CRL not up to date, accepting anyway because of max revocation age setting.", null);
      }
    }
    
    return true;
  }
  
  /**
   * Sets the CRL's archive cutoff time via the CRL retention interval.
   * @param crl
   * @param tid
   */
  void setCrlArchiveCutoffTime(CRLRevocationSource crl, TransactionId tid) { 
    // Supplement archive cutoff time derived from CRLRetentionInterval if exists
    String name = null;
    // The lookup key is the normalized issuer name. If normalization fails, the raw name is used
    // instead.
    Name issuerDN = crl.getIssuerName();
    try {
      name = NameUtils.getNormalizedName(issuerDN);
    } catch (UtilsException e) {
      name = issuerDN.getName();
    }

    // configure() must have run first, or config_ is null here. A null interval is passed on
    // unchanged.
    Integer interval = config_.getCrlRetentionInterval(name);
    if (log_.isDebugEnabled()) {
      if (interval != null) {
        log_.debug(tid, "CRL retention interval is " + interval + " days.", null);
      }
    }
    
    // If the cast fails, the cutoff stays -2. acceptRevocationSource then keeps the
    // lifecycle-adjusted date.
    try {
      ((CRLRevocationSourceImpl)crl).setCRLArchiveCutoffTime(interval, tid);
    } catch (ClassCastException cce) {
      // Should not happen, but do not stop transaction because of this.
      log_.error(tid, "Could not set crl archive cutoff time.", null);
    }
  }

  /**
   * Returns an appropriate archive URI.
   */
  protected String getArchiveURI(String type, String uri, Collection crlDPs) {
    // For CRLs, the first URL of the first distribution point wins. Any failure, and every non-CRL
    // type, falls back to the given uri.
    String ret = null;
    try {
      if (type.equals("crl")
          && crlDPs != null && !crlDPs.isEmpty()) {
        CRLDistributionPointInfo dpInfo = (CRLDistributionPointInfo) crlDPs
            .iterator().next();
        List urls = dpInfo.getURLs();
        if (urls != null && !urls.isEmpty()) {
          String url = (String) urls.get(0);
          ret = url;
        }
      }
    } catch (Exception e) {
      // fall back to the given uri
    }
    if (ret == null) {
      ret = uri;
    }
    return ret;
  }
}
