package iaik.pki.utils;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Contains various utility methods.
 * 
 */
public class Utils {
	
	
	/**
	 * Opens a stream for the specified uri with
	 * {@link java.net.URLConnection#getInputStream() URLConnection.getInputStream()}.
	 * 
	 * @param uri the uri to open stream for
	 * @param url the uri's URL (optional, can be null)
	 * @return the stream of the specified uri
	 * @throws IOException in case of errors reading from the specified uri
	 */
	public static InputStream openURLStream(String uri, URL url) throws IOException {

		URLConnection conn =  openURLConnection(uri, url);
			
	    // open stream using the URLConnection object
		InputStream is = conn.getInputStream();
		return is;		
	}

	
	public static URLConnection openURLConnection(String uri, URL url) throws IOException {
	    // open the connection the "normal" way first
		URLConnection urlConnection = null;
		
		// A given url takes precedence. uri is then only used by the fallback below, where it must
		// not be null.
		if (url == null) {
			try {
				url = new URL(uri);
			} catch(MalformedURLException e) {
				throw e;
			}
		}
		
		boolean success = false;
		
		try {
			// openConnection usually does not connect yet, so network errors surface at
			// getInputStream in openURLStream, outside this fallback.
			urlConnection = url.openConnection();
			success = true;
	    } catch(Exception e){
	    		
	    	 	// LDAP URIs get no retry and end in the generic IOException below, without the
	    	 	// original cause.
	    	 	if(!(uri.toLowerCase().startsWith("ldap://"))){ 
		     		// if the uri cannot be decoded as UTF-8, decode it as ISO-8859-1 and re-encode it as UTF-8
		     		String tmpURI = null;
		     		
		     		try {
		     			 // If UTF-8 decoding succeeds, nothing is retried and the generic
		     			 // IOException follows.
		     			 tmpURI = URLDecoder.decodeUTF8(uri);
		     			
		     		} catch(IOException e2) {
		     			tmpURI = URLDecoder.decodeISO8859_1(uri);
		     			// The encoder keeps ':', '/', '?', '=' and '&', so the result still parses
		     			// as a URL. Exceptions from this retry propagate unchanged.
		     			tmpURI = URLEncoder.encode(tmpURI, "utf-8");
		     			url = new URL(tmpURI);
		     			urlConnection = url.openConnection();
		     			success = true;
		     		}
		     	
	    	 	}
	     }
	     
	     if (success) {
	    	 return urlConnection;
	     } else {
	    	 throw new IOException("Error opening URL stream");
	     }
	}

	/**
	 * Recursively deletes the directory with the specified directory name.
	 * 
	 * @param directory the name of the directory to be deleted
	 * @param onlyDeleteContent if set to true, only the content of the directory is deleted
	 * not the directory itself
	 * @param log the log to write to (optional, if null output goes to the console)
	 * @param tid the transactionid
	 * @throws IOException in case a file could not be deleted
	 */
	public static void deleteDirectory(String directory, boolean onlyDeleteContent, Log log, TransactionId tid) throws IOException {
		
		if(directory == null) return;
		
		File dir = new File(directory);
		File[] files = dir.listFiles();
		// Null when directory is missing, is not a directory or cannot be read. The method then
		// returns without deleting anything.
		if (files == null)
		  return;
		File f = null;
		for (int i = 0; i < files.length; i++) {
			f = files[i];
			// Subdirectories are always removed entirely, whatever onlyDeleteContent says.
			if(f.isDirectory()) { 
				deleteDirectory(f.getAbsolutePath(), false, log, tid);
			} else {
				
				if(log == null) {
					System.out.println("Deleting " + f.getAbsolutePath() );
				} else {
					log.debug(tid, "Deleting " + f.getAbsolutePath(), null);
				}

				// The first file that cannot be deleted stops the walk, leaving earlier deletions
				// in place.
				if(f.delete() == false) 
					throw new IOException("Could not delete file: " + f);
			}
		}
		
		// Runs only after the content is gone, since File.delete removes only empty directories.
		if(onlyDeleteContent == false) dir.delete();
	}
	
}
