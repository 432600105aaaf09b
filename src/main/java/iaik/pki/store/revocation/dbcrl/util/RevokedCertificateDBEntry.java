/*
 * Immutable holder for one revoked certificate row. It keeps the issuer-and-serial hash, reason
 * code, revocation date, critical-extension flag, startPosition, binaryLenth and the hash passed
 * as crlPointer. Instances are the values stored in RevCertDatabaseCacheLinkedHashMap.
 */
package iaik.pki.store.revocation.dbcrl.util;

import iaik.pki.utils.UtilsException;

import java.sql.Timestamp;

/**
 * revoked certificate entry
 * wrapper class for revoked certificate database entries
 */
public class RevokedCertificateDBEntry
{
  
  private final String issuerSerialNrHash_;
  private final int reasonCode_;
  private final Timestamp revocationDate_;
  private final boolean hasUnsupportedCritExtensions_;
  private final int startPosition_;
  private final int binaryLenth_;
  private final String crlIdentityHash_;

  /**
   * Stores each argument as given with no checks, so null strings or dates pass straight through
   * to the getters; crlPointer is kept as the CRL identity hash.
   */
  public RevokedCertificateDBEntry(String issuerSerialNrHash, int reasonCode,
      Timestamp revocationDate, boolean hasUnsupportedCritExtension, int startPosition,
      int binaryLenth, String crlPointer) throws UtilsException
  {
    issuerSerialNrHash_ = issuerSerialNrHash;
    reasonCode_ = reasonCode;
    revocationDate_ = revocationDate;
    hasUnsupportedCritExtensions_ = hasUnsupportedCritExtension;
    startPosition_ = startPosition;
    binaryLenth_ = binaryLenth;
    crlIdentityHash_ = crlPointer;
  }

  public String getIssuerSerialNrHash()
  {
    return issuerSerialNrHash_;
  }

  public int getReasonCode()
  {
    return reasonCode_;
  }

  public Timestamp getRevocationDate()
  {
    return revocationDate_;
  }

  public boolean getHasUnsupportedCritExtensions()
  {
    return hasUnsupportedCritExtensions_;
  }

  public int getStartPosition()
  {
    return startPosition_;
  }

  public int getBinaryLenth()
  {
    return binaryLenth_;
  }

  public String getCRLIdentityHash()
  {
    return crlIdentityHash_;
  }
  

}
