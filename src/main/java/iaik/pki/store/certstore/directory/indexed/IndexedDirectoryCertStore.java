/*
 * Keeps X.509 certificates as individual files in a root directory, each named by its SHA-1
 * fingerprint plus the .der extension, alongside a master index table that maps index keys to
 * those fingerprints. The constructor validates the parameters and the directory and builds the
 * index table. For writable stores it then imports files from the toBeAdded subdirectory before
 * deleting the certificates listed in toBeRemoved. A lookup converts the caller's selector to a
 * directory selector, asks the index for candidate fingerprints, reads each file and keeps those
 * the original selector matches. Stores and removals change the index first and undo that change
 * if the file operation fails, so the index and the files stay in step.
 */
package iaik.pki.store.certstore.directory.indexed;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.directory.DirectoryCertSelector;
import iaik.pki.store.certstore.selector.CertSelector;
import iaik.pki.store.certstore.selector.DefaultCertSelector;
import iaik.pki.store.certstore.selector.email.DefaultEmailCertSelector;
import iaik.pki.store.certstore.selector.email.EmailCertSelectorFactory;
import iaik.pki.store.certstore.selector.is.DefaultIssuerSerialCertSelector;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorFactory;
import iaik.pki.store.certstore.selector.kv.DefaultKeyValueCertSelector;
import iaik.pki.store.certstore.selector.kv.KeyValueCertSelectorFactory;
import iaik.pki.store.certstore.selector.sdn.DefaultSubjectDNCertSelector;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorFactory;
import iaik.pki.store.certstore.selector.ski.DefaultSubjectKeyIdentifierCertSelector;
import iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelectorFactory;
import iaik.pki.utils.CertUtil;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Certificate store backed by a single directory and created by the handler in this package. Seven
 * of its eight methods that touch the index are synchronized on the instance.
 */
class IndexedDirectoryCertStore extends AbstractCertStore implements CertStore {

	/**
	 * Extension appended to a fingerprint to form a certificate file name; see getFileName.
	 */
	public  final static String CERT_FILE_EXTENSION = ".der";

	/**
	 * Message prefix for lookup failures in getCertificates.
	 */
	protected final static String CERTIFICATE_GET_ERROR = "Error fecthing certificate from cert store: ";
	
	/**
	 * Message prefix for failures while importing certificates from the toBeAdded directory.
	 */
	protected final static String CERTIFICATE_ADD_ERROR = "Error adding certificate to cert store: ";
	
	/**
	 * Copied from the parameters at construction. When true, storeCertificate refuses to write and
	 * the constructor does not process the pending add and remove directories.
	 */
	protected boolean readOnly_;
	
	/**
	 * Parameters this store was built from; getUniqueID also reads the root directory from them.
	 */
	protected IndexedDirectoryCertStoreParameters params_;
	
	/**
	 * Root directory against which certificate files and the toBeAdded and toBeRemoved
	 * subdirectories are resolved.
	 */
	protected File baseDir_;
	
	/**
	 * Maps index keys to sets of certificate fingerprints and must be kept in step with the files
	 * in baseDir_.
	 */
	protected MasterIndexTable masterIndexTable_;
		
	/**
	 * Requires non-null params with a non-null root directory and the type "indexeddirectory".
	 * Each failure carries a unique identifier made of the class name plus a numeric suffix, :1 to
	 * :4.
	 */
	IndexedDirectoryCertStore(IndexedDirectoryCertStoreParameters params, TransactionId tid) throws IndexedDirectoryStoreException {

		if (params == null) {
			throw new NullPointerException("Argument \"params\" must not be null.");
		}
		if (params.getRootDirectory() == null) {
			throw new NullPointerException("Root directory specified within params must not be null");
		}
		if (!params.getType().equals("indexeddirectory")) {
			StringBuffer uid = new StringBuffer(getClass().getName());
			uid.append(":1");
			throw new IndexedDirectoryStoreException(
				"Parameters not suitable for this type of certstore", 
				null, 
				uid.toString()
			);
		}
		params_ = params;
		readOnly_ = params.isReadOnly();
		baseDir_ = new File(params.getRootDirectory());
		
		// check directory
		if (!baseDir_.exists()) {
			// The directory is only created when createNew is set. Otherwise a missing directory
			// falls through to the canRead check, which is false for a nonexistent path, so
			// construction fails with :3.
			if (params.createNew()) {
				if (!baseDir_.mkdirs()) {
					StringBuffer uid = new StringBuffer(getClass().getName());
					uid.append(":2");		
					throw new IndexedDirectoryStoreException(
						new StringBuffer("Can't create directory: ").append(baseDir_.toString()).toString(), 
						null, 
						uid.toString()
					);
				}
			}
		}
		if (!baseDir_.canRead()) {
			StringBuffer uid = new StringBuffer(getClass().getName());
			uid.append(":3");		
			throw new IndexedDirectoryStoreException(
				new StringBuffer("Can't read from directory: ").append(baseDir_.toString()).toString(),
				null, 
				uid.toString()
			);
		}
		// Only writable stores must have write access, so a read-only store may sit on a read-only
		// directory.
		if (!readOnly_) {
			if (!baseDir_.canWrite()) {
				StringBuffer uid = new StringBuffer(getClass().getName());
				uid.append(":4");		
				throw new IndexedDirectoryStoreException(
					new StringBuffer("Can't write to directory: ").append(baseDir_.toString()).toString(),
					null,
					uid.toString()
				);
			}
		}
		// The index table must exist before the pending directories are processed, because
		// storeCertificate and removeCertificate both update it.
		masterIndexTable_ = new MasterIndexTable(params_.getRootDirectory(), params_.getIndexTables(), tid);
		// A read-only store, like the directory store, leaves the pending directories alone.
		if (readOnly_) {
			return;
		}
		// store newly added certificates
		addCertificates(tid);
		// remove to be removed certificates
		removeCertificates(tid);
	}
    
    /**
     * Gets the SHA1 fingerprint from the certificate passed. This value
     * may be used as a unique identifier. It will be used to compute 
     * the file name of a certificte within the cert store.
     * 
     * @param cert the certificate to get the fingerprint from.
     * @return a String representing the fingerprint.
     */
    protected static String getFingerPrint(X509Certificate cert) {
	return CertUtil.getFingerPrintSHA(cert);
    }
    
    /**
     * Gets the filename for the certificate passed.
     * 
     * @param cert the certificate to get the file name for.
     * @return a String representing the file name of the certificate
     * within the cert store.
     */
    protected static String getFileName(X509Certificate cert) {
	return getFileName(getFingerPrint(cert));
    }
    
    /**
     * Appends the extension to a fingerprint, so fingerprint "3fa9" gives "3fa9.der". The same
     * name is used when writing files and when resolving index entries back to files.
     */
    protected static String getFileName(String fingerPrint) {
	return new StringBuffer(fingerPrint).append(CERT_FILE_EXTENSION).toString();
    }

    public CertStoreParameters getParameters() {
	return params_;
    }

    /**
     * Looks up certificates in three stages: convert the selector, fetch candidate fingerprints
     * from the index, then load each file and filter it with the caller's original selector.
     * Returns an empty array, not null, when nothing matches.
     */
    public synchronized X509Certificate[] getCertificates(CertSelector selector, TransactionId tid) throws CertStoreException {
    	
		log_.debug(tid, "Trying to get certificate from indexed directory cert store.", null);
					
		X509Certificate[] certificates;
		DirectoryCertSelector certSelector = (DirectoryCertSelector) convertDefaultCertSelector(selector, tid);
		
		// A null result means convertDefaultCertSelector has no mapping for this selector type, so
		// the index cannot serve it and the lookup fails with :6.
		if (certSelector == null) {
			StringBuffer uid = new StringBuffer(getClass().getName());
			uid.append(":6");				
		    	throw new IndexedDirectoryStoreException(
				    new StringBuffer("Cert selector \"").append(selector.getClass().getName()).append("\" not supported by IndexedDirectoryCertStore.").toString(), 
				    null,
				    uid.toString()
				);
		}
		String index = certSelector.getIndex();
		
		// First asks the index table named by the selector. A null answer sends the query to the
		// single-argument lookup on the master table instead.
		Set certs = masterIndexTable_.getCertificates(index, certSelector.getSelectorName());
		if (certs == null) {
			certs = masterIndexTable_.getCertificates(index);
		}
						
		// An empty candidate set returns early without touching the file system.
		if (certs.size() == 0) {
		    	return new X509Certificate[0]; // no certificates found
		}
		
		// Collects the matching certificates; the set drops entries that compare equal.
		Set certificates_ = new HashSet(certs.size());
		File certificateFile;
		X509Certificate certificate;
		String fingerPrint;
		String fileName;
		// Each candidate is a fingerprint string, which is turned into a file name under baseDir_.
		for (Iterator iterator = certs.iterator(); iterator.hasNext();) {
			fingerPrint = (String) iterator.next();
			fileName = getFileName(fingerPrint);
			// read file
			certificateFile = new File(baseDir_, fileName);
			try {
			    	FileInputStream fis = new FileInputStream(certificateFile);
			    	try {
			    		certificate = new X509Certificate(fis);
			    	} finally {
			    		fis.close();
			    	}
				// The index only narrows the candidates. The original selector makes the final
				// decision, so candidates that share an index key but fail its other checks are
				// dropped here.
				if (selector.matches(certificate, tid)) {
					certificates_.add(certificate);
				}
			} catch (CertificateException cex) {
				throw new IndexedDirectoryStoreException(
					new StringBuffer(CERTIFICATE_GET_ERROR).append("Could not parse certificate \"").append(certificateFile.getAbsolutePath()).append("\".").toString(),
					null,
					new StringBuffer(getClass().getName()).append(": 2").toString()
				);
			} catch (FileNotFoundException fnfe) {
				throw new IndexedDirectoryStoreException(
					new StringBuffer(CERTIFICATE_GET_ERROR).append("Could not read certificate \"").append(certificateFile.getAbsolutePath()).append("\".").toString(),
					null,
					new StringBuffer(getClass().getName()).append(": 3").toString()
				);
			} catch (IOException ioe) {
				throw new IndexedDirectoryStoreException(
					new StringBuffer(CERTIFICATE_GET_ERROR).append("\"").append(certificateFile.getAbsolutePath()).append("\".").toString(),
					null,
					new StringBuffer(getClass().getName()).append(":5").toString()
				);			    
			}
		}
		int size = certificates_.size();
		log_.debug(tid, new StringBuffer("Found ").append(size).append(" certificates in indexed directory cert store.").toString(), null);
		if (certificates_.size() == 0) {
			return new X509Certificate[0];
		} else {
			certificates = new X509Certificate[size];
			return (X509Certificate[]) certificates_.toArray(certificates);
		}
    }
  
    /**
     * Indexes the certificate under its fingerprint and writes its encoding to the fingerprint's
     * .der file. A certificate the index already knows is left alone and no file is written. A
     * null certificate or a read-only store is rejected.
     */
    public synchronized void storeCertificate(X509Certificate cert, TransactionId tid) throws IndexedDirectoryStoreException {    	
		if (cert == null) {
		    	throw new NullPointerException("Argument \"cert\" must not be null.");
		}
		if (readOnly_) {
		    	StringBuffer uid = new StringBuffer(getClass().getName());
			uid.append(":11");
		    	throw new IndexedDirectoryStoreException(
				    "Can't write certificate to read only store", 
				    null, 
				    uid.toString()
				);
		}
		final String fingerPrint = getFingerPrint(cert);
		// if certificate already there, return because nothing to do any more
		boolean added = masterIndexTable_.insertCertificate(cert, fingerPrint, tid);
		if (!added) {
		    	return;
		}
		// The index is updated before the file exists, so the catch below must undo that update if
		// writing fails.
		final String certFileName = getFileName(fingerPrint);
		FileOutputStream fos = null;
	        try {
			File f = new File(baseDir_, certFileName);
			if (log_.isDebugEnabled()) {
				log_.debug(
					null, 
					new StringBuffer("Writing certificate (serial number: \"")
					    .append(cert.getSerialNumber()).append("\", subjectDN: \"")
					    .append(cert.getSubjectDN()).append("\") to: ")
					    .append(f.getAbsoluteFile()).append(".")
					    .toString(), 
					null
				);
			}
			// An existing file of the same name is overwritten.
			fos = new FileOutputStream(f);
	    		cert.writeTo(fos);
			// The second flush and close in finally do no harm after this close. The finally block
			// covers the case where writeTo throws while the stream is still open.
			fos.close();
	   	} catch (IOException iox) {
		    // remove certificate from master index table
		    masterIndexTable_.removeCertificate(cert);
	    	    StringBuffer uid = new StringBuffer(getClass().getName());
		    uid.append(":12");
		    throw new IndexedDirectoryStoreException(
				"Error when writing to file", 
				iox, 
				uid.toString()
			);
		} finally {
	    	
			// Flush and close failures are only logged at debug level, so they never replace the
			// outcome of the write.
			if (fos != null) {
		    		try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						log_.debug(tid, 
								new StringBuffer("Could not close/flush file.").append(certFileName).append(".").toString(),
								e
						);
					}
				}
	    	}
    	}
  
	/**
	 * Joins the type and the root directory without a separator, so root "/var/certs" gives
	 * "indexeddirectory/var/certs".
	 */
	public String getUniqueID() {
		return new StringBuffer(getType()).append(params_.getRootDirectory()).toString();
	}

	public boolean isReadOnly() {
		return readOnly_;
	}

	/**
	 * Matches the type checked in the constructor and the type passed to the selector factories
	 * below.
	 */
	public String getType() {
	    return "indexeddirectory";
	}

	/**
	 * Removes the certificate from the index, then deletes its file. Returns true when the file is
	 * gone, whether it was already missing or has just been deleted. If deletion fails, the index
	 * entry is restored and false is returned.
	 */
	protected synchronized boolean removeCertificate(X509Certificate cert, TransactionId tid) throws IndexedDirectoryStoreException {
	        
		if (cert == null) {
		    throw new NullPointerException("Parameter \"cert\" must not be null.");
	    	}
	    	// The master table returns the file name it had recorded for the certificate, which is
	    	// then resolved under baseDir_.
	    	String fileName = masterIndexTable_.removeCertificate(cert);
		File certFile = new File(baseDir_, fileName);
		if (!certFile.exists() || certFile.delete()) {
		    return true;
		} else {
	    		log_.warn(tid, new StringBuffer("Cannot delete file ").append(fileName).append(" from indexed directory cert store.").toString(), null);
	    		// re-insert certificate into master index table because the actual file has not been deleted
	    		// thus we have to create the entries within the index tables again
	    		masterIndexTable_.insertCertificate(cert, tid);
	    		return false;
		}
	}
	
	/**
	 * Imports each file from the toBeAdded subdirectory: parses it, stores it through
	 * storeCertificate, then deletes it. Files that cannot be read or parsed are logged and left
	 * in place. A missing directory means there is nothing to do.
	 */
	protected synchronized void addCertificates(TransactionId tid) throws IndexedDirectoryStoreException {
		
		File certDir = new File(baseDir_, "toBeAdded");
		if (!certDir.exists()) {
			return;
		} else {
			log_.debug(tid, new StringBuffer("Adding certificates from directory \"").append(certDir.getAbsolutePath()).append("\" ...").toString(), null);
			if (!certDir.canRead()) {
				throw new IndexedDirectoryStoreException(
					new StringBuffer(CERTIFICATE_ADD_ERROR).append("Can't read from directory \"").append(certDir.toString()).append("\".").toString(), 
					null, 
					new StringBuffer(getClass().getName()).append(": 1").toString()
				);
			}
			File[] files = certDir.listFiles();
			int fileCount = files.length;
			for (int i = 0; i < fileCount; i++) {
				File certFile = files[i];
				try {
					FileInputStream fis = new FileInputStream(certFile);
					X509Certificate cert = new X509Certificate(fis);
					fis.close();
					// For a certificate already in the store, storeCertificate returns quietly, so
					// its pending file is still deleted below.
					storeCertificate(cert, tid);
					// A failed delete is only logged. The file stays and is imported again at the
					// next construction, where it is found as a duplicate.
					if (!certFile.delete()) {
						log_.warn(tid, 
								new StringBuffer("Cannot delete certificate ")
								.append(certFile.getAbsolutePath())
								.toString(), 
								null
						);
					}
				} catch (CertificateException e) {
					log_.warn(tid, 
						new StringBuffer(CERTIFICATE_ADD_ERROR).append("Could not parse certificate. Maybe file \"").append(certFile.getAbsolutePath()).append("\" does not contain a certificate.").toString(),
						null
					);
				} catch (FileNotFoundException e) {
					log_.warn(tid, 
				    	    new StringBuffer(CERTIFICATE_ADD_ERROR).append("Could not read certificate \"").append(certFile.getAbsolutePath()).append("\".").toString(),
				    	    null
					);
				} catch (IOException e) {
				    log_.warn(tid, 
				    		new StringBuffer(CERTIFICATE_ADD_ERROR).append("\"").append(certFile.getAbsolutePath()).append("\".").toString(),
				    		null
				    );
				}
			}
	    	}
	}	
	
	/**
	 * Deletes from the store each certificate found in the toBeRemoved subdirectory. Unlike
	 * addCertificates, any read or parse failure throws and stops processing of the remaining
	 * files.
	 */
	protected synchronized void removeCertificates(TransactionId tid) throws IndexedDirectoryStoreException {
		
	    	File certDir = new File(baseDir_, "toBeRemoved");
	    	if (!certDir.exists()) {
	    		return;
		} else {
			log_.debug(tid, 
				    	    new StringBuffer("Removing certificates located in directory \"")
				    	    .append(certDir.getAbsolutePath())
				    	    .append("\" from certificate store ...")
				    	    .toString(),
				    	    null
			);
			// Prefix shared by the three failure messages below.
			String message = "Error removing certificate from cert store: ";
			File[] certs = certDir.listFiles();
			File certFile;
			X509Certificate cert;
			int length = certs.length; 
			for (int i = 0; i < length; i++) {
				certFile = certs[i];
				try {
					FileInputStream fis = new FileInputStream(certFile);
					cert = new X509Certificate(fis);
					fis.close();
					// The pending file is deleted only when removal from the store succeeded. A
					// certificate whose store file could not be deleted is therefore retried at
					// the next construction.
					boolean removedFromStore = removeCertificate(cert, tid);	
					if (removedFromStore) {
						if (!certFile.delete()) {
							log_.warn(tid, 
									new StringBuffer("Cannot delete certificate ")
									.append(certFile.getAbsolutePath())
									.toString(), 
									null
							);
						}				
					}
				} catch (FileNotFoundException e) {
					throw new IndexedDirectoryStoreException(
					    	new StringBuffer(message).append("Could not read certificate \"").append(certFile.getAbsolutePath()).append("\".").toString(),
					    	null,
					    	new StringBuffer(getClass().getName()).append(": 3").toString()
					    );
				} catch (CertificateException e) {
					throw new IndexedDirectoryStoreException(
					    	new StringBuffer(message).append("Could not parse certificate. Maybe file \"").append(certFile.getAbsolutePath()).append("\" does not contain a certificate.").toString(),
					    	null,
					    	new StringBuffer(getClass().getName()).append(": 2").toString()
					    );
				} catch (IOException e) {
					throw new IndexedDirectoryStoreException(
				    		new StringBuffer(message).append("\"").append(certFile.getAbsolutePath()).append("\".").toString(),
				    		null,
				    		new StringBuffer(getClass().getName()).append(":5").toString()
				    	);
				}
			}
	    	}
	}
	
	/**
	 * Delegates to the master table while holding the store's lock.
	 */
	protected synchronized void addIndexTable(IndexTable indexTable, TransactionId tid) throws IndexedDirectoryStoreException {
		masterIndexTable_.addIndexTable(indexTable, tid);
	}
	
	/**
	 * Delegates to the master table while holding the store's lock.
	 */
	protected synchronized void removeIndexTable(String name, TransactionId tid) {
		masterIndexTable_.removeIndexTable(name, tid);
	}
	
	/**
	 * Delegates to the master table's from-scratch rebuild, passing true.
	 */
	public void repair(TransactionId tid) throws IndexedDirectoryStoreException {
		masterIndexTable_.buildTablesFromScratch(true, tid);
	}
	
	/**
	 * Maps a selector to one the index can serve. Directory selectors pass through unchanged, the
	 * five default selector kinds are rebuilt through their factories for the "indexeddirectory"
	 * type, and any other selector yields null, which getCertificates reports as unsupported.
	 */
	protected CertSelector convertDefaultCertSelector(CertSelector certSelector, TransactionId tid) throws CertStoreException {
		
		if (certSelector == null) {
			// Thrown as a NullPointerException, with a :5 marker appended to the message.
			throw new NullPointerException((new StringBuffer("CertSelector must not be null.").append(getClass().getName()).append(":5").toString()));
		}
		if (certSelector instanceof DirectoryCertSelector) {
			return certSelector;
		}
		
		if (certSelector instanceof DefaultCertSelector) {
			if (certSelector instanceof DefaultSubjectDNCertSelector) {
				log_.debug(tid, "Converting default SubjectDNCertSelector to indexed directory SubjectDNCertSelector.", null);
				DefaultSubjectDNCertSelector subjectDNCertSelector = (DefaultSubjectDNCertSelector) certSelector;
				return SubjectDNCertSelectorFactory.createCertSelector(
						subjectDNCertSelector.getSubjectDN(), 
						"indexeddirectory"
				);
			} else if (certSelector instanceof DefaultIssuerSerialCertSelector) {
				log_.debug(tid, "Converting default IssuerSerialCertSelector to indexed directory IssuerSerialCertSelector.", null);
				DefaultIssuerSerialCertSelector issuerSerialCertSelector = (DefaultIssuerSerialCertSelector) certSelector;
				// Built from the normalized issuer and the serial number, with the flag set to
				// true.
				return IssuerSerialCertSelectorFactory.createCertSelector(
						issuerSerialCertSelector.getNormalizedIssuer(), 
						true, 
						issuerSerialCertSelector.getSerialNumber(), 
						"indexeddirectory"
				);
			} else if (certSelector instanceof DefaultKeyValueCertSelector) {
				log_.debug(tid, "Converting default KeyValueCertSelector to indexed directory KeyValueCertSelector.", null);
				DefaultKeyValueCertSelector keyValueCertSelector = (DefaultKeyValueCertSelector) certSelector;
				return KeyValueCertSelectorFactory.createCertSelector(
						keyValueCertSelector.getPublicKey(), 
						"indexeddirectory"
				);
			} else if (certSelector instanceof DefaultSubjectKeyIdentifierCertSelector) {
				log_.debug(tid, "Converting default SubjectKeyIdentifierCertSelector to indexed directory SubjectKeyIdentifierCertSelector.", null);
				DefaultSubjectKeyIdentifierCertSelector subjectKeyIdentifierCertSelector = (DefaultSubjectKeyIdentifierCertSelector) certSelector;
				return SubjectKeyIdentifierCertSelectorFactory.createCertSelector(
						subjectKeyIdentifierCertSelector.getSubjectKeyIdentifier(), 
						"indexeddirectory"
				);
			} else if (certSelector instanceof DefaultEmailCertSelector) {
				log_.debug(tid, "Converting default EmailCertSelector to indexed directory EmailCertSelector.", null);
				DefaultEmailCertSelector emailCertSelector = (DefaultEmailCertSelector) certSelector;
				return EmailCertSelectorFactory.createCertSelector(
						emailCertSelector.getEmailAddress(), 
						"indexeddirectory"
				);
			}
		}
		log_.debug(tid, "Unknown cert selector type.", null);
		return null; // not supported
	}
    
}
