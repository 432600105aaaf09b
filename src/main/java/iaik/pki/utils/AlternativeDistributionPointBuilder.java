package iaik.pki.utils;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.revocation.CRLDistributionPointImpl;
import iaik.pki.revocation.OCSPDistributionPointImpl;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.SingleResponse;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
 * Helper class providing alternative CRL and OCSP distribution point.
 */
public class AlternativeDistributionPointBuilder {
  static final String className = AlternativeDistributionPointBuilder.class.getName();

  /*
   * Filter class accepting only directories.
   */
  public static class DirectoryFileFilter implements FileFilter {

    /**
     * A path that does not exist is not a directory, so it is rejected.
     */
    public boolean accept(File path) {
      if (path.isDirectory()) {
        return true;
      }
      return false;
    }
  }
  
  /* 
   * The log.
   */
  protected static Log log_ = LogFactory.getLog("pki");
  
  
  /**
   * Builds one CRL distribution point for each file in crlDirectory that CRLFileFilter accepts.
   * The first file that cannot be read as a CRL aborts the whole call with a PKIException, so no
   * partial set is returned.
   */
  public static Set buildCrlDistributionPoints(File crlDirectory, TransactionId tid)
  throws PKIException {
    if (crlDirectory == null) {
      throw new NullPointerException("Argument \"crlDirectory\" must not be null.");
    }

    File[] list = crlDirectory.listFiles(new CRLFileFilter());
    int l = list.length;
    Set dpSet = new HashSet(l);
    
    for (int i = 0; i < l; i++) {
      File crlFile = list[i];
      X509CRL crl = null;
      
      try {
        crl = new X509CRL(new FileInputStream(crlFile));
      }
      catch (Exception ex) {
        throw new PKIException("Error reading crl \""
          + crlFile.getAbsolutePath() + "\".",
          null,
          "iaik.pki.utils.AlternativeDistributionPointBuilder:1");
      }
      
      String dpURI = "file:///" + crlFile.getAbsolutePath().replace('\\', '/');
      // The value -1 stays in place when the CRL has no issuing distribution point extension.
      int reasonFlags = -1;
      Name crlIssuer  =  null;
      
      try {
        IssuingDistributionPoint issuingDistributionPoint =
          (IssuingDistributionPoint) crl.getExtension(IssuingDistributionPoint.oid);
          
        if (issuingDistributionPoint != null) {
          reasonFlags = issuingDistributionPoint.getReasonFlags();
          // Only an indirect CRL records its issuer on the distribution point. For a direct CRL,
          // crlIssuer stays null.
          if (issuingDistributionPoint.getIndirectCRL()) {
            crlIssuer = (Name) crl.getIssuerDN();
          }
        }
      }
      catch (X509ExtensionInitException ex) {
        throw new PKIException("Error when trying to read Issuing distribution point extension"
          + " of crl \"" + crlFile.getAbsolutePath() + "\".",
          null,
          "iaik.pki.utils.AlternativeDistributionPointBuilder:2");
      }
      
      CRLDistributionPointImpl crlDP = new CRLDistributionPointImpl(reasonFlags, dpURI, crlIssuer);
      log_.debug(tid, "Adding alternative " + crlDP, null);
      dpSet.add(crlDP);
    }

    return dpSet;
  }
  

  /**
   * Unlike the CRL variant, this method does not check ocspDirectory for null, so a null directory
   * fails with a NullPointerException at listFiles.
   */
  public static Set buildOcspDistributionPoints(File ocspDirectory, TransactionId tid)
  throws PKIException {
    OCSPFileFilter fileFilter = new OCSPFileFilter();
    File[] list = ocspDirectory.listFiles(fileFilter);
    int l = list.length;
    Set dpSet = new HashSet(l);
    
    for (int i = 0; i < l; i++) {
      File ocspFile = list[i];

      try {
        // The response is parsed only to prove the file is readable. The result is discarded, and
        // the distribution point holds just the file URI.
        new OCSPResponse(new FileInputStream(ocspFile));
      }
      catch (Exception ex) {
        throw new PKIException("Error reading ocsp \""
          + ocspFile.getAbsolutePath() + "\".",
          null,
          "iaik.pki.utils.AlternativeDistributionPointBuilder:3");
      }
      
      String dpURI = "file:///" + ocspFile.getAbsolutePath().replace('\\', '/');
      OCSPDistributionPointImpl ocspDP = new OCSPDistributionPointImpl(dpURI);
      log_.debug(tid, "Adding alternative " + ocspDP, null);
      dpSet.add(ocspDP);
    }
    return dpSet;
    
  }
    
  
  /*
   * Build an alternative map (normalized issuer name --> Set of DistributionPoints).
   * @param crlDirectory the directory where alternative CRLs are located
   * @param tid the current transaction id or <code>null</code> 
   * @return a Map with (normalized issuer name --> Set of DistributionPoints) (never <code>null</code>)
   * @throws PKIException
   */
  public static Map buildCrlDistributionPointMap(String crlDirectory, TransactionId tid) 
  throws PKIException {
    // The map key is the normalized issuer name of every CRL, direct or indirect. Several CRLs
    // from one issuer collect in the same set.
    File dir = new File(crlDirectory);
    CRLFileFilter fileFilter = new CRLFileFilter();
    File[] list = dir.listFiles(fileFilter);
    int l = list.length;
    HashMap alternativeDistributionPoints = new HashMap(l);
    
    for (int i = 0; i < l; i++) {
      File crlFile = list[i];
      X509CRL crl = null;
      
      try {
        crl = new X509CRL(new FileInputStream(crlFile));
      }
      catch (Exception ex) {
        throw new PKIException("Error reading crl \""
          + crlFile.getAbsolutePath() + "\".",
          null,
          "iaik.pki.utils.AlternativeDistributionPointBuilder:4");
      }
      
      String dpURI = "file:///" + crlFile.getAbsolutePath().replace('\\', '/');
      int reasonFlags = -1;
      Name issuer = null;
      
      try {
        IssuingDistributionPoint issuingDistributionPoint =
          (IssuingDistributionPoint) crl.getExtension(IssuingDistributionPoint.oid);
          
        if (issuingDistributionPoint != null) {
          reasonFlags = issuingDistributionPoint.getReasonFlags();
          if (issuingDistributionPoint.getIndirectCRL()) {
            issuer = (Name) crl.getIssuerDN();
          }
        }
      }
      catch (X509ExtensionInitException ex) {
        throw new PKIException("Error when trying to read Issuing distribution point extension"
          + " of crl \"" + crlFile.getAbsolutePath() + "\".",
          null,
          "iaik.pki.utils.AlternativeDistributionPointBuilder:5");
      }
      
      // The point carries the issuer only for indirect CRLs. The map key at the next line is
      // always derived from the issuer.
      CRLDistributionPointImpl crlDP = new CRLDistributionPointImpl(reasonFlags, dpURI, issuer);
      String crlIssuer = NameUtils.getNormalizedName((Name)crl.getIssuerDN());
      Set dpSet = (Set) alternativeDistributionPoints.get(crlIssuer);
      
      if (dpSet == null) {
        dpSet = new HashSet();
        alternativeDistributionPoints.put(crlIssuer, dpSet);
      }
      log_.debug(tid, "Adding alternative " + crlDP, null);
      dpSet.add(crlDP);
    }

    return alternativeDistributionPoints;
  }
  

  /*
   * Build an alternative map (CertID --> Set of DistributionPoints).
   * @param ocspDirectory the directory where alternative OCSP responses are located
   * @param tid the current transaction id or <code>null</code> 
   * @return a Map with (CertID --> Set of DistributionPoints) (never <code>null</code>)
   * @throws PKIException
   */
  public static Map buildOcspDistributionPointMap(String ocspDirectory, TransactionId tid) 
  throws PKIException {
    // One response file may hold several single responses. Its URI is added once under each
    // CertID, and files answering the same CertID share one set.
    File dir = new File(ocspDirectory);
    OCSPFileFilter fileFilter = new OCSPFileFilter();
    File[] list = dir.listFiles(fileFilter);
    int l = list.length;
    HashMap alternativeDistributionPoints = new HashMap(l);
    
    for (int i = 0; i < l; i++) {
      File ocspFile = list[i];
      OCSPResponse ocspResponse = null;
      
      try {
        ocspResponse = new OCSPResponse(new FileInputStream(ocspFile));
      }
      catch (Exception ex) {
        throw new PKIException("Error reading ocsp \""
          + ocspFile.getAbsolutePath() + "\".",
          null,
          "iaik.pki.utils.AlternativeDistributionPointBuilder:6");
      }
      
      String dpURI = "file:///" + ocspFile.getAbsolutePath().replace('\\', '/');
      // This cast sits outside the try block. A response that is not a BasicOCSPResponse surfaces
      // as a ClassCastException, not as a PKIException.
      BasicOCSPResponse basicOCSPResponse = (BasicOCSPResponse) ocspResponse.getResponse();
      SingleResponse[] responses = basicOCSPResponse.getSingleResponses();
      int length = responses.length;
      for (int j = 0; j < length; j++) {
        ReqCert reqCert = responses[j].getReqCert();
        // The same applies here: a ReqCert that does not hold a CertID throws a
        // ClassCastException.
        CertID certID = (CertID) reqCert.getReqCert();
        Set dpSet = (Set) alternativeDistributionPoints.get(certID);
        
        if (dpSet == null) {
          dpSet = new HashSet();
          alternativeDistributionPoints.put(certID, dpSet);
        }
        
        OCSPDistributionPointImpl ocspDP = new OCSPDistributionPointImpl(dpURI);
        log_.debug(tid, "Adding alternative " + ocspDP, null);
        dpSet.add(ocspDP);
      }
    }
    return alternativeDistributionPoints;
  }

  /*
   * Search for alternative CRLs and put the set of found CRL distribution points
   * into a new map.
   * @param cert the certificate for which alternatives are to be searched
   * @param crlDirectory the directory where the crls are lying
   * @param tid the current transaction id or <code>null</code> 
   * @return a Map (fingerprint (String) -> Set (DistributionPoints))
   * @throws NullPointerException if <code>cert</code> or <code>crlDirectory</code> is null
   * @throws PKIException
   */
  protected static Map buildCrlDistributionPointMap(X509Certificate cert, String crlDirectory, TransactionId tid) 
  throws PKIException {
    if (cert == null) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }

    if (crlDirectory == null) {
      throw new NullPointerException("Argument \"crlDirectory\" must not be null.");
    }
    
    // Every CRL in the directory is attached to the fingerprint of cert without matching it
    // against the certificate, so the map always holds exactly one entry.
    HashMap alternativeDistributionPoints = new HashMap();
    File dir = new File(crlDirectory);
    Set dpSet = buildCrlDistributionPoints(dir, tid);
    
    CRLFileFilter fileFilter = new CRLFileFilter();
    File[] list = dir.listFiles(fileFilter);
    int l = list.length;
    
    alternativeDistributionPoints.put(CertUtil.getFingerPrintSHA(cert), dpSet);

    return alternativeDistributionPoints;
  }
  

  /*
   * Search for alternative OCSP responses and put the set of found OCSP distribution
   * points into a new map.
   * @param cert the certificate for which alternatives are to be searched
   * @param ocspDirectory the directory where the OCSP responses are lying
   * @param tid the current transaction id or <code>null</code> 
   * @return a Map (fingerprint (String) -> Set (DistributionPoints))
   * @throws NullPointerException if <code>cert</code> or <code>ocspDirectory</code> is null
   * @throws PKIException
   */
  protected static Map buildOcspDistributionPointMap(X509Certificate cert, String ocspDirectory, TransactionId tid) 
  throws PKIException {
    if (cert == null) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }

    if (ocspDirectory == null) {
      throw new NullPointerException("Argument \"ocspDirectory\" must not be null.");
    }
    
    // The map always has exactly one entry: the fingerprint of cert mapped to all OCSP points in
    // the directory.
    HashMap alternativeDistributionPoints = new HashMap(1);
    File dir = new File(ocspDirectory);
    Set dpSet = buildOcspDistributionPoints(dir, tid);
    //now we know at least the fingerprint of the cert (to be verified)
    alternativeDistributionPoints.put(CertUtil.getFingerPrintSHA(cert), dpSet);

    return alternativeDistributionPoints;
  }
  

  /*
   * Search for alternative CRLs and OCSP responses and put the set of found
   * distribution points into a new map.
   * @param cert the certificate for which alternatives are to be searched
   * @param directory the directory where the crls and OCSP responses are lying
   * @param tid the current transaction id or <code>null</code> 
   * @return a Map (fingerprint (String) -> Set (DistributionPoints))
   * @throws NullPointerException if <code>cert</code> or <code>directory</code> is null
   * @throws PKIException
   */
  public static Map buildDistributionPointMap(X509Certificate cert, String directory, TransactionId tid) 
  throws PKIException {
    if (cert == null) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }

    if (directory == null) {
      throw new NullPointerException("Argument \"directory\" must not be null.");
    }
    
    HashMap alternativeDistributionPoints = new HashMap();
    File dir = new File(directory);
    // CRL and OCSP points from the same directory are merged into the CRL set, which then becomes
    // the single value stored under the fingerprint of cert.
    Set dpSet = buildCrlDistributionPoints(dir, tid);
    Set ocspDpSet = buildOcspDistributionPoints(dir, tid);

    dpSet.addAll(ocspDpSet);    
    alternativeDistributionPoints.put(CertUtil.getFingerPrintSHA(cert), dpSet);

    return alternativeDistributionPoints;
  }
  
  
  /*
   * Search for alternative CRLs and OCSP responses and put them into a new map.
   * This method will interpret the given base directory like follows:
   * <br/>
   * All sub directories containing one certificate and any number of crls, 
   * ocsp-respones and others (depends on the implementation) will result in one entry
   * of the returned map (key: fingerprint of the certificate (String), 
   * value: Set (DistributionPoints).
   * <br/>
   * @param baseDirectory the directory containing the sub directories
   * @param tid the current transaction id or <code>null</code> 
   * @return a Map (fingerprint (String) -> Set (DistributionPoints))
   * @throws NullPointerException if <code>baseDirectory</code> is null
   * @throws PKIException
   */
  public static Map buildDistributionPointMap(String baseDirectory, TransactionId tid) 
  throws PKIException {
    // These are the same defaults the four-argument variant substitutes when it is given null
    // filters.
    DirectoryFileFilter dff = new DirectoryFileFilter();
    CertificateFileFilter cff = new CertificateFileFilter();
    
    return buildDistributionPointMap(baseDirectory, dff, cff, tid);
  }
  

  /*
   * Search for alternative CRLs and OCSP responses and put them into a new map.
   * This method will interpret the given base directory like follows:
   * <br/>
   * All sub directories matching the given <code>directoryFileFilter</code> and 
   * containing one certificate matching the <code>certificateFileFilter</code> and 
   * any number of crls, ocsp-respones and others (depends on the implementation) 
   * will result in one entry of the returned map (key: fingerprint of the certificate (String), 
   * value: Set (DistributionPoints).
   * <br/>
   * @param baseDirectory the directory containing the sub directories
   * @param directoryFileFilter a FileFilter which directories must reference to be recognized as dp-holders 
   * @param certificateFileFilter a FileFilter which files must reference to be recognized as certificates 
   * @param tid the current transaction id or <code>null</code> 
   * @return a Map (fingerprint (String) -> Set (DistributionPoints))
   * @throws NullPointerException if <code>baseDirectory</code> is null
   * @throws PKIException
   */
  public static Map buildDistributionPointMap(
      String baseDirectory, 
      FileFilter directoryFileFilter,
      FileFilter certificateFileFilter,
      TransactionId tid) 
  throws PKIException {
    
    if (baseDirectory == null) {
      throw new NullPointerException("Argument \"baseDirectory\" must not be null.");
    }
    
    // Null filters fall back to the defaults. Only baseDirectory itself must be non-null.
    if (directoryFileFilter == null) {
      directoryFileFilter = new DirectoryFileFilter();
    }
    
    if (certificateFileFilter == null)  {
      certificateFileFilter = new CertificateFileFilter();
    }
    
    HashMap dpMap = new HashMap();
    File dir = new File(baseDirectory);
    // A missing base directory and a base directory with no accepted entries are both reported as
    // a PKIException, not as an empty map.
    if(!dir.exists()) {
      throw new PKIException("Could not build alternative distribution point map:"
        + " directory \"" + baseDirectory + "\" does not exist.",
        null,
        "iaik.pki.utils.AlternativeDistributionPointBuilder7");
    }
    File[] subDirs = dir.listFiles(directoryFileFilter);
    int size = subDirs.length;
    if (size == 0) {
      throw new PKIException("Could not build alternative distribution point map:"
        + " base directory \"" + baseDirectory + "\" is empty.",
        null,
        "iaik.pki.utils.AlternativeDistributionPointBuilder8");
    }

    int crlCount = 0;
    int ocspCount = 0;
    
    for (int i = 0; i < size; i++) {
      File subDir = subDirs[i];
      
      // A custom directoryFileFilter may accept plain files. Those entries are logged and skipped
      // rather than listed.
      if (subDir.isDirectory()) {
        File[] certificates = subDir.listFiles(certificateFileFilter);
        // Each sub directory must hold exactly one certificate. With zero or with two or more, the
        // whole build aborts.
        if (certificates.length != 1) {
          throw new PKIException("Could not uniquely match distribution points to a certificate:"
            + " " + certificates.length + " certificates located in directory \"" + subDir.getAbsolutePath() + "\".",
            null,
            "iaik.pki.utils.AlternativeDistributionPointBuilder:9");
        }
        X509Certificate cert = null;
        
        try {
          cert = new X509Certificate(new FileInputStream(certificates[0]));
        }
        catch (Exception ex) {
          throw new PKIException("Error reading certificate \""
            + certificates[0].getAbsolutePath() + "\".",
            null,
            "iaik.pki.utils.AlternativeDistributionPointBuilder:10");
        }

        String key = CertUtil.getFingerPrintSHA(cert);
        // If two sub directories hold the same certificate, they share one entry, because the
        // fingerprint is looked up before a new set is created.
        Set dPs = (Set) dpMap.get(key);
        
        if (dPs == null) {
          dPs = new HashSet();
          dpMap.put(key, dPs);
        }
        
        // Every file in the sub directory that CRLFileFilter accepts, including any ".pem" file,
        // must parse as a CRL, or the whole build fails.
        Set crlDPs = buildCrlDistributionPoints(subDir, tid);
        dPs.addAll(crlDPs);
        Set ocspDPs = buildOcspDistributionPoints(subDir, tid);
        dPs.addAll(ocspDPs);
      }
      else {
        log_.debug(tid, "\"" + subDir.getAbsolutePath() + "\" is not a directory. Skipping.", null);
      }
    }
    
    return dpMap;
  }
}
