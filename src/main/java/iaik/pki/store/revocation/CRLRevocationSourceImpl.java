package iaik.pki.store.revocation;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;

import java.util.Date;

/**
 * Base class for crl revocation sources.
 */
public abstract class CRLRevocationSourceImpl extends AbstractRevocationSource implements CRLRevocationSource {

  /**
   * Milliseconds per day: 24*60*60*1000 = 86,400,000. This fits in an int, and the long type makes
   * later products with a day count long arithmetic.
   */
  final static long FACTOR = 24*60*60*1000;

  protected Name issuerName_;

  protected int version_;

  protected Date nextUpdate_;


  /**
   * The time in msec, up to which (inclusive) crls are archived.
   */
  protected long archiveCutoffTime_ ;

  /**
   * Constructor.
   *
   * @param uri The uri of the crl.
   */
  public CRLRevocationSourceImpl(String uri) {
    super("crl",uri);
    // -2 marks the cutoff as never set. setCRLArchiveCutoffTime only ever stores 0, -1 or a
    // positive time.
    archiveCutoffTime_ = -2;
  }

  /**
   * Constructor.
   *
   * @param type The type of the source - either "crl" or "crldb".
   * @param uri The uri of the crl.
   */
  public CRLRevocationSourceImpl(String type, String uri) {
    super(type,uri);
    // Only "ocsp" is rejected, so any other type string is accepted.
    if (type.equals("ocsp")) {
      throw new IllegalArgumentException("Wrong \"type\" parameter. Must be one of \"crl\" or \"crldb\".");
    }
    archiveCutoffTime_ = -2;
  }

  ///////////////////////////////////////////////////////////////////////////
  //                          getter/setter methods                        //
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Returns the nextUpdate date of this revocation source.
   *
   * @return The nextUpdate date.
   */
  public Date getNextUpdate() {
    return nextUpdate_;
  }

  /**
   * Returns the time up to which (inclusive) crls are served in an archived state
   * if this data is found in the revocation store underlying this revocation source.
   * The time is given in milliseconds.
   *
   * @return The time up to which crls are archived.
   */
  public long getCrlArchiveCutoffTime() {
    return archiveCutoffTime_;
  }

  /**
   * Returns the x.500 name of this crl's issuer.
   *
   * @return The issuer name.
   */
  public Name getIssuerName() {
    return issuerName_;
  }

  /**
   * Returns the version of this crl.
   *
   * @return The version.
   */
  public int getVersion() {
    return version_;
  }

  /**
   * Maps the retention interval in days to a cutoff time. A null or 0 interval gives 0, and a
   * negative interval gives -1. A positive interval gives thisUpdate minus that many days. For
   * example, thisUpdate = 864,000,000 (10 days) and interval 3 gives 864,000,000 - 259,200,000 =
   * 604,800,000.
   */
  void setCRLArchiveCutoffTime(Integer crlRetentionInterval, TransactionId tid) {
    long time;
    if (crlRetentionInterval == null) {
      time = 0;
    } else {
      int interval = crlRetentionInterval;
      if (interval == 0) {
        time = 0;
      } else if (interval < 0) {
        time = -1;
      } else {
        time = 0;
        // Without thisUpdate_ the cutoff stays 0 and only an error is logged.
        if (thisUpdate_!=null) {
          time = thisUpdate_.getTime() - FACTOR * interval;
        } else {
          log_.error(tid,"Could not set crl retention time - revocation source has not yet been initialized.",null);
        }
        // A result before the epoch, for example 30 days back from a 10-day thisUpdate, collapses
        // to -1, the same value as a negative interval.
        if (time < 0) {
          time = -1;
        }
      }
    }
    this.archiveCutoffTime_ = time;
  }

  ///////////////////////////////////////////////////////////////////////////
  //                                    custom methods                     //
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Checks for equality of the instances.
   *
   * @param other The <code>Object</code> to compare to.
   *
   * @return true iff both instances contain the same data.
   */
  public boolean equals(final Object other) {
    // No subclass fields such as issuer name, version or nextUpdate are compared at this level.
    if (!super.equals(other)) return false;
    if (!(other instanceof CRLRevocationSourceImpl)) return false;
    return true;
  }

}
