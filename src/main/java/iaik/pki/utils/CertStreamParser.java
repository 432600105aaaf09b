package iaik.pki.utils;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pkcs.PKCS7CertList;
import iaik.utils.ASN1InputStream;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Set;

/**
 * Parses an input stream and returns a Set of
 * Certificates found within the stream.
 * The stream must contain PKIX certificates.
 * Supported content may be: 
 * <ul>
 * <li>one X509 certificate encoded in DER or PEM representation
 * <li>one X509 certificate chain encoded in DER or PEM representation
 * <li>one PKCS#7 certificate list encoded in DER or PEM representation
 * <li>one X509 PKI path
 * </ul>
 * Note that this is no certstore provider for JCA!
 */
public class CertStreamParser {
  /* 
  * The log.
  */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Parses the given input stream, transformes the content into
   * a set of certificates and returns them.
   * 
   * @param certStream the input stream not null
   * @param tid the current transaction id or <code>null</code> 
   * @throws CertificateException
   * @throws NullPointerException if <code>certStream</code> is null
   * @return a Set with all found certificates (type: X509Certificate)
   */
  public static Set parseCertStream(InputStream certStream, TransactionId tid) 
  throws CertificateException {
    if (certStream == null) {
      throw new NullPointerException("Argument \"certStream\" must not be null");
    }
    
    ASN1InputStream asn1In = null;
    
    // An ASN1InputStream is used as it is. Any other stream is wrapped first.
    if (certStream instanceof ASN1InputStream) {
      asn1In = (ASN1InputStream) certStream;
    }
    else {
      try {
        asn1In = new ASN1InputStream(certStream);
      }
      catch (IOException ex) {
        throw new CertificateException("Error reading certificates: " + ex.toString());
      }
      
    }

    ByteArrayInputStream bais = null;
    X509Certificate[] certs = null;
    boolean parsed;
    Exception ex0 = null;
    
    try {
      // The whole stream is buffered in memory so each format attempt below can re-read it from
      // the start.
      byte[] enc = Util.readStream(asn1In);
      bais = new ByteArrayInputStream(enc);
      // The readlimit equals the full buffer length, so reset always returns to the first byte.
      bais.mark(bais.available());

      parsed = false;
      
      try {
        certs = Util.readCertificateChain(bais);
        parsed = true;
        
        if (log_.isDebugEnabled()) {
          int certsNum = certs.length;
          if (certsNum == 1) {
            log_.debug(tid, "Got single X509 certificate.", null);
          }
          else {
            log_.debug(tid, "Got X509 certificate chain"
              + " (" + certsNum + " certificates).", null);
          }
        }
      }
      catch (IOException ex) {
        ex0 = ex;
      }
      catch (Exception ex) {
        //IGNORE
      };
      
      if (!parsed) {
        bais.reset();
        bais.mark(bais.available());

        try {
          PKCS7CertList certList = new PKCS7CertList(bais);
          certs = certList.getCertificateList();
          parsed = true;
          
          if (log_.isDebugEnabled()) {
            log_.debug(tid, "Got PKCS7 certificate list"
              + " (" + certs.length + " certificates).", null);
          }
        }
        catch (IOException ex) {
          ex0 = ex;
        }
        catch (Exception ex) {
          //IGNORE
        };
      }
      
      // The PKI path is tried last. Its failures never reach ex0.
      if (!parsed) {
        bais.reset();
        bais.mark(bais.available());

        try {
          certs = Util.decodePkiPath(Util.readStream(bais));
          parsed = true;
          
          if (log_.isDebugEnabled()) {
            log_.debug(tid, "Got X509 PKI path"
              + " (" + certs.length + " certificates).", null);
          }
        }
        catch (Exception ex) {
          //IGNORE
        };
      }
      
      // If no format matched, certs is still null and an empty set is returned instead of an
      // exception.
      return toSet(certs);
    }
    catch (Exception ex) {
      // The message carries only the last IOException from the format attempts, not the exception
      // caught here.
      throw new CertificateException("Error parsing certificates! "
        + (ex0 == null ? "" : ex0.toString()));
    }
    finally {
      if (bais != null) {
        try { bais.close(); } catch (IOException ex) { }
      }      
    }
    
  }
  

  /**
   * A null array yields an empty set. Duplicate certificates collapse into one entry, following
   * HashSet semantics.
   */
  private static Set toSet(X509Certificate[] certificates) {
    Set s = new HashSet();
    
    if (certificates != null) {
      for (int i = 0; i < certificates.length; i++) {
        s.add(certificates[i]);
      }
      return s;
    }
    else {
      return s;
    }
  }
  

}
