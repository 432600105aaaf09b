/*
 * Fetches a CRL over a URL connection into a temporary file under the CRL root directory, finds a
 * certificate whose public key verifies the CRL signature, and then streams the file into the
 * revocation database. downloadCRLAndAddToDB drives the sequence. It downloads from the configured
 * URL, or, if that throws, from each additional URL in turn. addCRLToDB then flushes the store's
 * cache, runs the verification search and parses the file again through X509CRLStreamToDB. The
 * store, root directory and transaction id are fixed per instance and shared by every step.
 */
package iaik.pki.store.revocation.dbcrl.util;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.CertificateFinder;
import iaik.pki.PKIException;
import iaik.pki.PKIFactory;
import iaik.pki.revocation.dbcrl.config.DBCrlConfigEntry;
import iaik.pki.revocation.dbcrl.crl.DBEntrysCRLListener;
import iaik.pki.revocation.dbcrl.crl.X509CRLStreamToDB;
import iaik.pki.store.certstore.selector.X509CertSelector;
import iaik.pki.store.revocation.dbcrl.RevCertDBStore;
import iaik.x509.X509Certificate;
import iaik.x509.stream.RevokedCertificatesCRLListener;
import iaik.x509.stream.X509CRLStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRLException;

/**
 * CRL Downloader
 *
 * Downloads CRL from given URL, checks whether the given certificate is able to verify 
 * the signature on the downloaded <code>CRL</code>, if not it searches the store trying to find a 
 * valid certificate, if none can be found an error is logged; afterwards
 * the <code>CRL</code> is added to the database
 */
public class RevCertCRLDownloader {
  protected static Log log_ = LogFactory.getLog("pki");
  private final RevCertDBStore store_;
  private final TransactionId tid_;
  private String crlRootDir_;
  /**
   * Milliseconds, applied separately to connecting and to each read; because the field is public
   * and mutable, a change affects all later downloads of every instance.
   */
  public static int DOWNLOAD_TIMEOUT = 60000; //60 seconds used as downloadTimeout for Crls
  
  
  
  public RevCertCRLDownloader(RevCertDBStore store, String crlRootDir, TransactionId tid)
  {
    store_ = store;
    crlRootDir_ = crlRootDir;
    tid_ = tid;
  }
  
  
  
  public void downloadCRLAndAddToDB(DBCrlConfigEntry config, X509Certificate crlIssuerCert) throws CRLException, IOException
  {
    log_.debug(tid_, "download and add CRL to DB.",null);
    File tmpFile = null;
    // Set only when the main URL fails with an IOException; a malformed main URL also lands here,
    // since MalformedURLException is an IOException.
    boolean tryAdditionalUrls = false;
    try{
      tmpFile = downloadCRLToTmpFile(config.getUrl(), crlIssuerCert);
    }catch (IOException e)
    {
      tryAdditionalUrls = true; 
    }
    if(tryAdditionalUrls)
    {
      String[] additionalURLs = config.getAdditionalUrls();
      if( additionalURLs != null &&  additionalURLs.length> 0)
      {
        // Additional URLs are tried in order and the first that downloads without an IOException
        // wins; failures are skipped silently.
        for (String currentUrl : config.getAdditionalUrls())
        {
          try{
            tmpFile = downloadCRLToTmpFile(currentUrl, crlIssuerCert);
          }catch(IOException e)
          {
            continue;
          }
          //if we're here all's fine
          if(tmpFile != null)
          {
            break;
          }
        }
      }
    }
    if(tmpFile != null)
    {
      //if we're here everything worked fine.
      log_.debug(tid_, "written CRL to tmp file.",null);
      //add the CRL to the DB
      addCRLToDB(tmpFile, config.getUrl(),  crlRootDir_, crlIssuerCert);

    } else {
      log_.error(tid_, "unable to download CRL from ANY of the given distribution points", null);
      // Reached when every URL failed, or when the main URL failed and no additional URLs are
      // configured.
      throw new CRLException("unable to download CRL from ANY of the given distribution points");
    }
  }
  
  /**
   * Returns a non-null file whenever no exception is thrown; createTempFile adds a unique part to
   * the name, so repeated downloads into the same directory do not overwrite each other.
   */
  private File downloadCRLToTmpFile(String url, X509Certificate crlIssuerCert) throws IOException
  {
    BufferedInputStream is = null;
    File tmpFile = null;
      try{
          //lets download the crl to a tmp directory
    	
          URL crlURL = new URL(url);    		  
    	  URLConnection downloadConnection = crlURL.openConnection();
    	  downloadConnection.setConnectTimeout(DOWNLOAD_TIMEOUT);
    	  downloadConnection.setReadTimeout(DOWNLOAD_TIMEOUT);
    	  is = new BufferedInputStream(downloadConnection.getInputStream());
    	
          File crlDir = new File(crlRootDir_);
          // createTempFile throws if crlRootDir_ does not exist, so the root directory must
          // already be present.
          tmpFile = File.createTempFile("tmpCRL", ".crl", crlDir);
          FileOutputStream out = new FileOutputStream(tmpFile);   
          // writeToTmpFile closes both streams itself; the finally block below closes the input
          // stream again to cover failures that happen before this call.
          writeToTmpFile(is, out); 
      }finally{
        try
        {
          if(is != null) is.close();
        }
        catch(IOException ex)
        {
          //well we tried at least
        }
    }
    return tmpFile;
  }
  
  private void addCRLToDB(File tmpFile,String mainUrl, String crlRootDir, X509Certificate issuerCert) throws CRLException, IOException
  {
    //flush the cache to avoid false answers from cache
    log_.debug(tid_, "flush DBStore entry cache, to avoid false answers from cache.",null);
    // Flushing before parsing keeps lookups from answering with cached entries of an older CRL
    // while the new one is written.
    store_.flushDBCache();
    log_.debug(tid_, "add CRL from tmp file to DB.",null);
    
    X509Certificate validCert = checkIfCertificateCanValidateCRL(issuerCert, tmpFile);
    // A CRL that no certificate verifies is still parsed into the database; the null certificate
    // is handed to the listener instead of stopping here.
    if(validCert == null)
    {
      log_.error(tid_, "could NOT verify CRL with given issuer certificate, as well as any other cert in store",null);
    }
    
    //add tmpFile to the DB, validCert is null if no certificate could verify the CRL
    DBEntrysCRLListener listener = new DBEntrysCRLListener(validCert,store_, mainUrl, tmpFile, crlRootDir, tid_);      
    X509CRLStreamToDB crlStreamHandler = new X509CRLStreamToDB(listener);
    
    FileInputStream fin= null;
    try{
    fin = new FileInputStream(tmpFile);
    crlStreamHandler.parse(fin);
    }catch(IOException ex)
    {
      log_.error(tid_, "problems parsing CRL file from tmp file.", ex.getCause());
      throw ex;
    }finally{
      if(fin != null)
      {
        try{
        fin.close();
        }catch(IOException ex)
        {
          log_.error(tid_, "could not close tmp file.", ex.getCause());
          throw ex;          
        }
      }
    }    

  }
  
  
  /**
   * Copies in chunks of up to 65535 bytes until read returns -1, and always closes both streams,
   * so the caller must not reuse them.
   */
  private void writeToTmpFile(InputStream is, FileOutputStream out) throws IOException
  {
    try{
    byte[] buffer = new byte[0xffff];
    int len;
    while((len = is.read(buffer)) != -1)
    {
      out.write(buffer, 0, len);
    }
    }catch(IOException e)
    {
      throw e;
    }finally{
      if(is != null) is.close();
      if(out != null) out.close();
    }    
  }
  
  /**
   * Tries the given issuer certificate first, then every stored certificate with the same subject
   * DN, and returns the first whose key verifies the CRL; each attempt re-reads the whole temp
   * file. Returns null when none verifies, when the store has no match, or when the store search
   * throws PKIException.
   */
  private X509Certificate checkIfCertificateCanValidateCRL(X509Certificate issuerCert, File tmpFile)
  {
    X509Certificate tmp;
    X509CertSelector selector = new X509CertSelector();
    try{
      log_.debug(tid_, "check if CRL can be verified by given issuer certificate",null);
      tmp = parseAndValidateCRL(issuerCert, tmpFile);
      if(tmp != null)
      {
        log_.debug(tid_, " CRL can be verified by given issuer certificate",null);
        return tmp;
      } else {
        log_.debug(tid_, "CRL can NOT be verified with given issuer certificate, searching for other certificates in store",null);
        //given cert cannot be used, lets find another one...
        selector.setSubjectDN(issuerCert.getSubjectDN().getName());
        CertificateFinder certificateFinder = PKIFactory.getInstance().getCertificateFinder();
        X509Certificate[] foundCerts = certificateFinder.getCertificates(selector, tid_);
        X509Certificate newIssuerCert = null;
        for(X509Certificate certCandidate : foundCerts)
        {
          newIssuerCert = parseAndValidateCRL(certCandidate, tmpFile);
          if(newIssuerCert != null)
          {
            //verification did work, certificate is valid!
            return newIssuerCert;
          }
        }
        return newIssuerCert;          
      }      
    }catch(PKIException e)
    {
      log_.error(tid_, "problems searching the certstore for certificates.", e.getCause());
      return null;
    }
  }

  
  
  private X509Certificate parseAndValidateCRL(X509Certificate certCandidate, File tmpFile)
  {
    // The listener is given the candidate's public key, and after parsing it reports through
    // isVerified whether that key verified the CRL signature.
    RevokedCertificatesCRLListener tmpListener = new RevokedCertificatesCRLListener(new X509Certificate[0],certCandidate.getPublicKey());
    X509CRLStream streamParser = new X509CRLStream(tmpListener);
    FileInputStream fin = null;
    try
    {
      fin = new FileInputStream(tmpFile);
      streamParser.parse(fin);
    } catch (IOException ex)
    {
      log_.error(tid_, "problems parsing CRL file from tmp file.", ex.getCause());
      return null;
    } catch (CRLException ex)
    {
      log_.error(tid_, "problems parsing CRL file from tmp file.", ex.getCause());
      return null;
    } finally
    {
      if (fin != null)
      {
        try
        {
          fin.close();
        } catch (IOException ex)
        {
          log_.error(tid_, "could not close tmp CRL file.", ex.getCause());
        }
      }
    }
    // Parse failures have already returned null above, so a candidate counts as the verifier only
    // if the whole file parsed and the signature check passed.
    if(tmpListener.isVerified())
    {
      return certCandidate;
    } else {
      return null;
    }
  }
}
