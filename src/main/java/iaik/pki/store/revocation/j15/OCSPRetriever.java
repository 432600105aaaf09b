package iaik.pki.store.revocation.j15;

import iaik.asn1.CodingException;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.revocation.OCSPRevocationSource;
import iaik.pki.store.revocation.RevocationInfoRetriever;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.utils.URLDecoder;
import iaik.pki.utils.URLEncoder;
import iaik.utils.ASN1InputStream;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Sends an OCSP request by HTTP POST, or reads a response through a plain URLConnection for other
 * schemes. On most failures it retries once, with the URI re-encoded from ISO-8859-1 to UTF-8.
 */
public class OCSPRetriever  implements RevocationInfoRetriever {

	/** iaik (and others) logging facility */
	protected static Log log_ = LogFactory.getLog("pki");
	/** Timeout waiting for connection (in milliseconds). */
	protected int connectTimeout_ = 60000;
	/** Timeout waiting for data (in milliseconds). */
	protected int readTimeout_ = 60000;
	
	public void update(RevocationSource source, Collection supplementalRequestData, TransactionId tid) throws RevocationStoreException {
	  if(source==null) throw new NullPointerException("RevocationSource parameter must not be null.");
	  if(supplementalRequestData==null) throw new NullPointerException("Supplemental request data must not be null.");
		if (!source.getType().equals("ocsp")){
	    throw new RevocationStoreException("RevocationSource of type \"" + source.getType() + "\" is not supported by this OCSP retriever.", 
	        null, this.getClass().getName()+":1");
	  }
		
		OCSPRequest request = null;
		Iterator i = supplementalRequestData.iterator();
		Object o;
		// Only the first OCSPRequest in the collection is used, and other elements are skipped.
		while(i.hasNext()){
			o = i.next();
			if(o instanceof OCSPRequest) {
				request = (OCSPRequest) o;
				break;
			}
		}
		
		if (request == null){
			throw new RevocationStoreException("SupplementalRequestData must contain an OCSP Request.",
					null, this.getClass().getName()+":2");
		}
		((OCSPRevocationSource)source).setReqCert(request.getRequestList()[0].getReqCert());
		
		InputStream ocspInputStream = null;
		String uri = source.getUri();
		try{
			log_.info(tid, "Sending ocsp request to: "+uri, null);
			log_.debug(tid, "(ocsp request: "+ request.toString(true) + ")", null);
			
    	URL responderURL = new URL(uri);
    	if (responderURL.getProtocol().equalsIgnoreCase("http")) {
    		// use http post with application/ocsp-request
    		
            String responseMessage = null;
            OCSPResponse ocspResponse = null;

            // Prepare to read the message.
            byte[] encodedRequest = (byte[]) null;
            try {
                encodedRequest = request.getEncoded();
            } catch (CodingException ex) {
                // Encoding errors become IOException, so they take the generic handler and its
                // re-encoding retry.
                throw new IOException("Request encoding error: " + ex.getMessage());
            }
        
            HttpURLConnection con = (HttpURLConnection) responderURL.openConnection();  
            con.setRequestProperty("Content-Type", "application/ocsp-request");
            con.setRequestProperty("Accept", "application/ocsp-response");
            con.setRequestProperty("Content-Length", String.valueOf(encodedRequest.length));
            con.setDoOutput(true);
            con.setConnectTimeout(connectTimeout_);
            con.setReadTimeout(readTimeout_);

            OutputStream out = con.getOutputStream();
            BufferedOutputStream bufOut = new BufferedOutputStream(out);
            bufOut.write(encodedRequest);
            bufOut.flush();
            // The request body must be fully written and closed before getResponseCode reads the
            // reply.
            bufOut.close();

            // get the HTTP response code
            int responseCode = con.getResponseCode();
            // get the HTTP response message
            responseMessage = con.getResponseMessage();

            // Integer division accepts 200 to 399: 299/200 and 399/200 give 1, while 199/200 gives
            // 0 and 400/200 gives 2. A 3xx reply skips parsing and passes a null response to the
            // source.
            if (responseCode/200 != 1) {
            	log_.error(tid, "Error connecting to \"" + responderURL + "\".", null);
				log_.error(tid, "ResponseMessage: " + responseMessage + ".", null);
				// This exception is caught by the generic handler below, so an HTTP error also
				// goes through the re-encoding path.
				throw new RevocationStoreException("Error while downloading ocsp data from \"" + uri + "\".",
						null, this.getClass().getName()+":3");
			}

            // handle successful http connections
            InputStream in = null;
            if (responseCode/100 == 2) {
                String contentType = con.getContentType();
                // The content type must match exactly, ignoring case, so a value with added
                // parameters is rejected.
                if (!"application/ocsp-response".equalsIgnoreCase(contentType)) {
                    throw new IOException("Got response with invalid content type: " + contentType + ".");
                }
                in = con.getInputStream();
                ocspResponse = new OCSPResponse(new ASN1InputStream(new BufferedInputStream(in)));
            }
            ((OCSPRevocationSource)source).setOCSPResponse(ocspResponse, tid);
    	} else {
    		// For non-HTTP schemes, nothing is sent, and the source parses whatever the connection
    		// returns.
    		log_.warn(tid, "Unsupported ocsp protocol (trying anyway) " + responderURL.getProtocol(), null);
    		// try through a more general channel like ldap
    		URLConnection urlConnection = responderURL.openConnection ();
    		urlConnection.setConnectTimeout(connectTimeout_);
            urlConnection.setReadTimeout(readTimeout_);
    		ocspInputStream = urlConnection.getInputStream();
    		source.readFrom(ocspInputStream, tid);
    	}
    	source.setDownloadTime(new Date(System.currentTimeMillis()));
		} catch (SocketTimeoutException ste) {
    	// Timeouts fail at once, without the re-encoding retry.
    	log_.info(tid, "Connection timeout when trying to download ocsp data from \"" + source.getUri() + "\".", null);
    	throw new RevocationStoreException("Connection timeout when trying to download ocsp data from \"" + source.getUri() + "\".",
    			null, this.getClass().getName()+":4");
		} catch (Exception iox) {
    	// the responder url may be incorrectly encoded (e.g. as ISO-8859-1);
    	// in this case re-encode it as utf-8 and try again
    	log_.error(tid, "Error accessing OCSP responder: " + iox.getMessage(), null);
    	
    	// first interpret uri as utf-8
    	String tmpURI = null;
    	boolean error = false;
    	// If the URI decodes as valid UTF-8, its encoding was not the cause, so error is set and
    	// no retry follows.
    	try {
    		// try obtaining a decoded representation of uri
    		tmpURI = URLDecoder.decodeUTF8(uri);
    		// uri was valid utf-8, so the encoding was not the problem
    		error = true;
    	} catch (IOException ioe) {
    		// decoding failed, our assumption that uri was utf-8 was wrong
    		// decode again, assume ISO-8859-1
    		try {
    			log_.info(tid, "Invalid UTF-8 encoding of responder url. Trying to decode ISO-8859-1 ...", null);
					// The URI is decoded as ISO-8859-1 and then encoded again as UTF-8.
					tmpURI = URLDecoder.decodeISO8859_1(uri);
					log_.info(tid, "URL successfully decoded, now encoding UTF-8 ...", null);
					// do the utf-8 encoding
					tmpURI = iaik.pki.utils.URLEncoder.encode(tmpURI, "utf-8");
				} catch (Exception ioex) {
					error = true;
				}
    	}
    	if (error) {
				log_.info(tid, "Cannot access ocsp responder", null);
				throw new RevocationStoreException("Cannot access ocsp responder.", 
						null,	this.getClass().getName()+":5");
			} else {
				// at this point, tmpURI should contain a healthy utf-8 string
				// try accessing the responder again
				log_.info(tid, "Trying to access responder again ...", null);
				source.setUri(tmpURI);
				// The re-encoded URI is expected to decode as UTF-8, so a second failure ends with
				// ":5" instead of another retry.
				update(source, supplementalRequestData, tid);
				return;
			}

		} finally {
			try {
				if (ocspInputStream != null) ocspInputStream.close();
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
				"Connect timeout for downloading revocation data must not be negative.");
		}
		readTimeout_ = timeout;
	}  

}
