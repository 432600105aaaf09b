/*
 * Immutable record of one CRL as held in the revocation database: where it was fetched from, its
 * header times and number, its signature bytes and verification outcome, the file it was stored in
 * and the hash that identifies the entry. Three constructors fill different subsets of the fields
 * and leave the rest at their defaults, and isUpdateData_ records which kind was built: the second
 * constructor sets it true, the third sets it false, and the first leaves it false by default.
 * There are no setters, so every value is fixed once constructed. toString prints every field and
 * guards the optional ones against null.
 */
package iaik.pki.store.revocation.dbcrl.util;

import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.IssuingDistributionPoint;

import java.sql.Timestamp;
import java.util.Date;

public class RevCertCRLDBEntry
{
  private String url_;
  private int version_;
  private String issuer_;
  private Timestamp thisUpdate_ = null;
  private Timestamp nextUpdate_ = null;
  private Timestamp signatureVerificationDate_ = null;
  /**
   * Only the third constructor keeps this preset array; the other two replace it with their
   * argument, which may be null, so toString checks for null before printing it.
   */
  private byte[] crlSignature_ = new byte[64];
  private String fileName_;
  private String entryIdHash_ = null;
  private X509Certificate issuerCertificate_;
  private String signatureAlgorithm_;
  private boolean isSignatureOk_;
  private boolean hasUnsupportedCriticalCrlExtension_;
  private int crlNumber_;
  private IssuingDistributionPoint issuingDistributionPoint_;
  /**
   * True only for entries built by the second constructor, which carries verification and file
   * data but no URL or issuer.
   */
  private boolean isUpdateData_;

  @SuppressWarnings("hiding")
  public RevCertCRLDBEntry(String url, int version, String issuer, Timestamp thisUpdate,
      Timestamp nextUpdate, Timestamp sigVerificationDate, byte[] crlSignature, String fileName,
      String entryIdHash, X509Certificate issuerCertificate, String signatureAlgorithm,
      boolean isSignatureOk, boolean hasUnsupportedCriticalCrlExtension, int crlNumber,
      IssuingDistributionPoint issuingDistributionPoint)
  {
    url_ = url;
    version_ = version;
    issuer_ = issuer;
    thisUpdate_ = thisUpdate;
    nextUpdate_ = nextUpdate;
    signatureVerificationDate_ = sigVerificationDate;
    crlSignature_ = crlSignature;
    fileName_ = fileName;
    entryIdHash_ = entryIdHash;
    issuerCertificate_ = issuerCertificate;
    signatureAlgorithm_ = signatureAlgorithm;
    isSignatureOk_ = isSignatureOk;
    hasUnsupportedCriticalCrlExtension_ = hasUnsupportedCriticalCrlExtension;
    crlNumber_ = crlNumber;
    issuingDistributionPoint_ = issuingDistributionPoint;
  }

  /**
   * Builds an update-data entry whose URL and issuer stay null; its parameter order differs from
   * the first constructor, for example isSignatureOk and hasUnsupportedCriticalCrlExtension are
   * not adjacent, so callers must match arguments by position with care.
   */
  @SuppressWarnings("hiding")
  public RevCertCRLDBEntry(Timestamp sigVerificationDate, byte[] crlSignature, String fileName,
      String entryIdHash, boolean isSignatureOk, String signatureAlgorithm,
      boolean hasUnsupportedCriticalCrlExtension, int crlNumber,
      IssuingDistributionPoint issuingDistributionPoint, X509Certificate issuerCertificate,
      int version, Timestamp thisUpdate, Timestamp nextUpdate)
  {
    signatureVerificationDate_ = sigVerificationDate;
    crlSignature_ = crlSignature;
    fileName_ = fileName;
    entryIdHash_ = entryIdHash;
    isSignatureOk_ = isSignatureOk;
    hasUnsupportedCriticalCrlExtension_ = hasUnsupportedCriticalCrlExtension;
    crlNumber_ = crlNumber;
    issuingDistributionPoint_ = issuingDistributionPoint;
    signatureAlgorithm_ = signatureAlgorithm;
    issuerCertificate_ = issuerCertificate;
    version_ = version;
    thisUpdate_ = thisUpdate;
    nextUpdate_ = nextUpdate;
    isUpdateData_ = true;
  }

  /**
   * Builds a header-only entry holding just the identifying fields; the signature, file,
   * certificate, algorithm and distribution-point fields keep their defaults.
   */
  @SuppressWarnings("hiding")
  public RevCertCRLDBEntry(String url, int version, String issuer, Timestamp thisUpdate,
                           Timestamp nextUpdate, String entryIdHash)
  {
    url_ = url;
    version_ = version;
    issuer_ = issuer;
    thisUpdate_ = thisUpdate;
    nextUpdate_ = nextUpdate;
    entryIdHash_ = entryIdHash;
    isUpdateData_ = false;
  }

  public boolean getIsUpdateData()
  {
    return isUpdateData_;
  }

  public String getURL()
  {
    return url_;
  }

  public int getVersion()
  {
    return version_;
  }

  public String getIssuer()
  {
    return issuer_;
  }

  public Timestamp getThisUpdate()
  {
    return thisUpdate_;
  }

  public Timestamp getNextUpdate()
  {
    return nextUpdate_;
  }

  public Timestamp getSignatureVerificationDate()
  {
    return signatureVerificationDate_;
  }

  /**
   * Returns the stored array itself, so changes made by the caller show up in this entry.
   */
  public byte[] getCrlSignature()
  {
    return crlSignature_;
  }

  public String getFileName()
  {
    return fileName_;
  }

  public String getEntryIdHash()
  {
    return entryIdHash_;
  }

  public X509Certificate getIssuerCertificate()
  {
    return issuerCertificate_;
  }

  public String getSignatureAlgorithm()
  {
    return signatureAlgorithm_;
  }

  public boolean isSignatureOk()
  {
    return isSignatureOk_;
  }

  public boolean getHasUnsupportedCriticalCrlExtension()
  {
    return hasUnsupportedCriticalCrlExtension_;
  }

  public int getCrlNumber()
  {
    return crlNumber_;
  }

  public IssuingDistributionPoint getIssuingDistributionPoint()
  {
    return issuingDistributionPoint_;
  }

  /**
   * Returns the validity span in milliseconds as nextUpdate minus thisUpdate; for example,
   * thisUpdate at 0 and nextUpdate at 86400000 gives 86400000, one day. A missing nextUpdate
   * yields -1 instead, and thisUpdate must be set whenever nextUpdate is.
   */
  public long getLifeCycleTime()
  {
    if(nextUpdate_ != null)
    {
      return nextUpdate_.getTime()-thisUpdate_.getTime();
    } else {
      return -1;
  }
  }
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("CRLDB Entry:\n");
    sb.append("distribution point: " + url_ + "\n");
    sb.append("version: " + version_ + "\n");
    sb.append("issuer: " + issuer_ + "\n");
    // Timestamps are converted to Date so they print in Date's format rather than Timestamp's.
    if(thisUpdate_ != null)
    {
      sb.append("this update: " + new Date(thisUpdate_.getTime()) + "\n");
    } else {
      sb.append("this update: null \n");
    }
    if(nextUpdate_ != null)
    {
      sb.append("next update: " + new Date(nextUpdate_.getTime()) + "\n");
    } else {
      sb.append("next update: null \n");
    }
    if(signatureVerificationDate_ != null)
    {
      sb.append("sig verification date: " + new Date(signatureVerificationDate_.getTime()) + "\n");
    } else {
      sb.append("sig verification date: null \n");
    }
    sb.append("file name: " + fileName_ + "\n");
    sb.append("is signature ok?: " + isSignatureOk_ + "\n");
    sb.append("has unsupported critical extensions?: " + hasUnsupportedCriticalCrlExtension_ + "\n");
    sb.append("crl number: " + crlNumber_ + "\n");
    sb.append("is update data: " + isUpdateData_ + "\n");
    sb.append("issuer certificate: " + issuerCertificate_ + "\n");
    sb.append("entry ID hash: " + entryIdHash_ + "\n");
    sb.append("used signature algo: " + signatureAlgorithm_ + "\n");
    if(issuingDistributionPoint_ != null)
    {
      sb.append("Issuing distribution point: " + issuingDistributionPoint_.toString() + "\n");
    } else {
      sb.append("Issuing distribution point: null \n");
    }
    if(crlSignature_ != null)
    {
      // The signature bytes are rendered as text by Util.toString with an empty separator between
      // bytes.
      sb.append("crl Signature: " + Util.toString(crlSignature_,"") + "\n");
    } else {
      sb.append("crl Signature: null \n");
  }
    return sb.toString();
  }
}
