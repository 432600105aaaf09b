package iaik.pki.store.revocation.j15;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.ldap.Handler;
import iaik.pki.store.revocation.RevocationInfoRetriever;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Date;

public class CRLRetriever implements RevocationInfoRetriever {
	/** iaik (and others) logging facility */
	protected static Log log_ = LogFactory.getLog("pki");
	/** Timeout waiting for connection (in milliseconds). */
	protected int connectTimeout_ = 60000;
	/** Timeout waiting for data (in milliseconds). */
	protected int readTimeout_ = 60000;
  
  
	/**
	 * Downloads the CRL from the URI contained by the RevocationSource.
	 * @param source the RevocationSource from that the download method can adjust the stored data
	 * @param supplementalRequestData additional request data (not used for crls)
	 * @param tid TransactionId
	 * @throws RevocationStoreException if there is an Error while downloading the CRL
	 */
	public void update(RevocationSource source, Collection supplementalRequestData, TransactionId tid) throws RevocationStoreException {
	  if(source==null) throw new NullPointerException("RevocationSource parameter mustn't be null");
		if (!source.getType().equals("crl")){
	    throw new RevocationStoreException(source.getType()+" not supported", 
	        null, this.getClass().getName()+":1");
	  }
		
		InputStream crlInputStream = null;
		String uri = source.getUri();
		try{
  		URL crlUrl = null;
  		log_.info(tid, "Downloading crl from \""+uri+"\".", null);
  		// before connecting evaluate if ldap or http download is required
  		try {
      	// first try to determine url handler automatically
      	crlUrl = new URL(uri);
      } catch (MalformedURLException mfe) {
      	log_.info(tid, "No ldap handler registered, trying iaik version explicitely", null);
      	if (uri.toLowerCase().startsWith("ldap://")) {
      		// now force ldap handler
      		crlUrl =  new URL(null, uri, new Handler());
      	}
      }

      // This exception is thrown inside the try block, so the Throwable handler below catches it
      // and rethrows it with tag ":4".
      if (crlUrl == null) {
      	throw new RevocationStoreException("Cannot resolve url \""+uri+"\" for downloading crl.", 
              null, this.getClass().getName()+":2");
      }
      
      // Both timeouts must be set before getInputStream opens the connection. A value of zero
      // means no timeout.
      URLConnection con = Utils.openURLConnection(uri, crlUrl);
      con.setConnectTimeout(connectTimeout_);
      con.setReadTimeout(readTimeout_);
      crlInputStream = con.getInputStream();  
      source.readFrom(crlInputStream, tid);
      // The download time is set only after readFrom returns, so a failed read leaves it
      // unchanged.
      source.setDownloadTime(new Date(System.currentTimeMillis()));
		} catch (SocketTimeoutException ste) {
			// Timeouts are caught before the generic handler so they keep their own tag ":3".
			log_.info(tid, "Timeout when trying to download crl from \""+uri+"\".", null);
			throw new RevocationStoreException("Timeout when trying to download crl from \""+uri+"\": " + ste.getMessage() + ".", null, this.getClass().getName()+":3");
		} catch (Throwable iox) {
			log_.warn(tid, "Cannot retrieve crl: "+iox.getMessage(), null);
			throw new RevocationStoreException("Cannot retrieve crl from \""+uri+"\".", 
					iox, this.getClass().getName()+":4");
		} finally {
			// A failure to close is ignored so that it cannot replace the result or the exception
			// already thrown.
			try {
				if (crlInputStream != null) crlInputStream.close();
			} catch (IOException iox2) {
			}
		}
	}
	
	
	/**
	 * Sets the timeout waiting for connection (in milliseconds).
	 *
	 * @param timeout specified timeout, in milliseconds. A timeout of zero is 
	 * interpreted as an infinite timeout.
	 * @throws IllegalArgumentException if the timeout parameter is negative.
	 */
	public synchronized void setConnectTimeout(int timeout) {
		// Zero is accepted and means an infinite timeout.
		if (timeout < 0) {
			throw new IllegalArgumentException(
		  		"Connect timeout for downloading revocation data must not be negative.");
		}
		connectTimeout_ = timeout;
	}
	
	
	/**
	 * Sets the timeout waiting for incoming data (in milliseconds).
	 *
	 * @param timeout specified timeout, in milliseconds. A timeout of zero is 
	 * interpreted as an infinite timeout.
	 * @throws IllegalArgumentException if the timeout parameter is negative.
	 */
	public synchronized void setReadTimeout(int timeout) {
		if (timeout < 0) {
			throw new IllegalArgumentException(
				"Read timeout for downloading revocation data must not be negative.");
		}
		readTimeout_ = timeout;
	}

}
