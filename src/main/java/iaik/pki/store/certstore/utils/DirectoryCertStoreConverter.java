package iaik.pki.store.certstore.utils;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.certstore.directory.DirectoryStoreException;
import iaik.utils.PasswordGenerator;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is for converting an old-style Directory CertStore to
 * a Directory CertStore in the current layout.<br/><br/>
 * 
 *
 */
public class DirectoryCertStoreConverter {


	/**
	 * Delimiter.
	 */
	protected static final String R_DELIM = "======================================================";
	
	protected static final String R_DELIM1 = "------------------------------------------------------";

	/**
	 * Indicates a read permission error when accessing directories or files.
	 */
	protected static final Integer READ_PERMISSION_ERROR = new Integer(0);

	/**
	 * Indicates an error constructing X509Certificate objects from files.
	 */
	protected static final Integer CERTIFICATE_CREATION_ERROR = new Integer(1);

	/**
	 * Indicates a certificate not found error.
	 */
	protected static final Integer FILE_NOT_FOUND_ERROR = new Integer(2);
	
	/**
	 * Indicates an I/O exception during reading of certificate reading file.
	 */
	protected static final Integer FILE_READ_ERROR = new Integer(3);

	/**
	 * Indicates an error storing a certificate in the CertStore.
	 */
	protected static final Integer CERT_STORE_ERROR = new Integer(4);

	/**
	 * Indicates an error that there is no directory.
	 */
	protected static final Integer NO_DIRECTORY_ERROR = new Integer(5);
	
	/**
	 * Indicates an error that a certificate directory does not exist.
	 */
	protected static final Integer DIRECTORY_NOT_EXIST_ERROR = new Integer(6);
	
	/**
	 * Indicates an error that a directory in the certsore directory will be ignored.
	 */
	protected static final Integer DIRECTORY_ERROR = new Integer(7);

	/**
	 * Maps error key (Integer) to String, that will be en error message.
	 */
	protected static Map errorHeaderMap_ = new HashMap();
	
	static {
		// Only keys with a header here are ever written by printReport. A new error key needs an
		// entry, or its names are dropped from the report.
		errorHeaderMap_.put(READ_PERMISSION_ERROR, "Read permission errors for the following directories:");
		errorHeaderMap_.put(CERTIFICATE_CREATION_ERROR, "Certificate creation errors for the following files (no certificates?):");
		errorHeaderMap_.put(FILE_NOT_FOUND_ERROR, "File Not Found errors for the following files:");
		errorHeaderMap_.put(FILE_READ_ERROR, "File read errors:");
		errorHeaderMap_.put(CERT_STORE_ERROR, "CertStore failures during storing the certificates read from the follwing files:");
		errorHeaderMap_.put(NO_DIRECTORY_ERROR, "The follwong files are no (certificate) directories:");
		errorHeaderMap_.put(DIRECTORY_NOT_EXIST_ERROR, "The follwong directories do not exist:");
		errorHeaderMap_.put(DIRECTORY_ERROR, "The follwong directories are ignored in certificate directory:");
	}

	
	/**
	 * Converts an old-style DirectoryCertStore to a DirectoryCertStore in the current layout.
	 * The new CertStore will be created in the given target directory.
	 * 
	 * @param sourceDirectory Source directory. This is the base directory of the old DirectoryCertStore. 
	 * @param targetDirectory Target directory. The base directory for the newly created CertStore.
	 * @param caOnly Specifies, if only CA certificates are converted. Other certificates are deleted then
	 * (if <code>deleteOld</code> is set).
	 * @param deleteOld Specifies, if old certificate files and directories should be deleted after 
	 * the conversion. This will delete the converted certificate files in the cert directories of the
	 * source directory and the cert directories that are empty afterwards. 
	 * @param log Log to write to.
	 * @param tid TransactionId for logging output.
	 * 
	 * @throws DirectoryStoreException If an error occurs during conversion.
	 */
	@SuppressWarnings("unchecked")
	public void convert(String sourceDirectory, String targetDirectory, boolean caOnly, boolean deleteOld, Log log, TransactionId tid) throws DirectoryStoreException {
		// The source must exist, be a directory and be readable before it is listed; otherwise
		// listFiles would give no usable array here.
		File sourceDir =  new File(sourceDirectory);
		checkSourceDirectory(sourceDir, sourceDirectory);
		File targetDir =  new File(targetDirectory);
		// This creates the target directory and any missing parents when they are absent, so the
		// store can be opened there below.
		checkTargetDirectory(targetDir, targetDirectory);

		File[] certDirs = sourceDir.listFiles();
		// the cert directories in the source directory
		int numOfCertDirs = certDirs.length;
		// An empty source stops the run with suffix 7. The check methods use suffixes 1 to 6 and
		// store creation uses 8.
		if (numOfCertDirs == 0) {
			String errMsg = "Could not convert directory cert store. Input directory \"" + sourceDirectory + "\" is empty.";
			throw new DirectoryStoreException(errMsg, null, this.getClass().getName() + ":" + 7);
		}
		if (log == null) {
			log = LogFactory.getLog("DirectoryStoreConverter"); 
		}
		if (tid == null) {
			tid = new TransactionIdImpl("DirectoryStoreConverter");
		}
		
		// maps error keys to the sets of names for output
		Map errorMap = new HashMap();
		
		// counter
		int convertedCertsCount, notConvertedNoCaCount, deletedCertsCount, deletedDirectoriesCount, notDeletedDirectoriesCount, notDeletedCertsCount;
		
		// for storing the certificates in the target directory
		CertStore certStore = null;
		// The store opened below processes a "toBeRemoved" dir in the target at once, before anything
		// is copied. So that a conversion in place leaves them out as well, the certificates listed in
		// the source's "toBeRemoved" dir are read before and removed after the copy.
		List toBeRemoved = readToBeRemovedDir(sourceDir, log, tid);
	
		try {
			// Each call gets a new store id from getStoreId, so runs never share an id.
			DefaultDirectoryCertStoreParameters params = new DefaultDirectoryCertStoreParameters(getStoreId(), targetDirectory, true, false);
			certStore = CertStoreFactory.getInstance(params, tid);
			// The counters are set inside the try. The catch always throws, so they are definitely
			// assigned after it.
			convertedCertsCount = 0;
			notConvertedNoCaCount = 0;
			deletedCertsCount = 0;
			deletedDirectoriesCount = 0;
			notDeletedDirectoriesCount = 0;
			notDeletedCertsCount = 0;
		} catch (CertStoreException e) {
			throw new DirectoryStoreException("Could not create directory cert store.", e, this.getClass().getName() + ":" + 8);	
		}
		
		// inspect all cert directories
		for (int i=0; i<numOfCertDirs; i++) {   
			File certDir = certDirs[i];
			String certDirName = certDir.getName();
			// test if dir exists
			if (certDir.exists()) {
				if (certDir.isDirectory()) {
					// do only operate on real cert dirs, do not consider the subjectdn dir and the toBeRemoved dir
					if (!certDirName.equals("subjectdn") && !certDirName.equals("toBeRemoved")) {
						// we have a cert directory; test if we can read it
						if (certDir.canRead()) {
							// read files in cert dir
							File[] certs = certDir.listFiles();
							int numOfCerts = certs.length;
							// inspect all files in that subdir and construct certificates for them 
							for (int j=0; j<numOfCerts; j++) {
				
								File certFile = certs[j];
								
								// Nested directories are not searched. They are reported as
								// "parent/name".
								if (certFile.isDirectory()) {
									// ignore directories
									String errorEntry = certFile.getParentFile().getName() + "/" + certFile.getName();
									addToErrorMap(DIRECTORY_ERROR, errorEntry, errorMap);
								} else {
									FileInputStream certFileStream = null;
									// This is set only when the certificate was stored or skipped
									// as non-CA. A file that failed to parse, read or store is
									// always kept.
									boolean delete = false;
									try {
										// this might be a certificate file
										// try to construct the certificate
										certFileStream = new FileInputStream(certFile);
										X509Certificate cert = new X509Certificate(certFileStream);
										boolean convertCertificate = ! caOnly;
										// if only CA certs should be converted, test if the cert is a CA cert
										if (caOnly) {
											try {
												if (isCACertificate(cert)) {
													// cert is a CA cert; convert cert 
													convertCertificate = true;
												} else {
													// not a ca cert.
													log.debug(tid, "Ignoring certificate (SubjectDN: \"" + ((Name)cert.getSubjectDN()).getName() + "\", IssuerDN: " + ((Name)cert.getIssuerDN()).getName() + "\", SerialNumber: " + cert.getSerialNumber() + "), because no CA certificate.", null);
													// delete old cert, even if it is not converted
													delete = true;
													notConvertedNoCaCount++;
												}
											} catch (X509ExtensionInitException e) {
												// exception, while checking if cert is a CA cert. just convert cert, in this case
												convertCertificate = true;
												log.warn(tid, "Could not check if certificate is a CA certificate. Converting it, anyway.", null);
											}
										}
										// check if cert should be converted	
										if (convertCertificate) {
											// try to store the cert in the CertStore
											log.debug(tid, "Converting certificate (SubjectDN: \"" + ((Name)cert.getSubjectDN()).getName() + "\", IssuerDN: \"" + ((Name)cert.getIssuerDN()).getName() + "\" SerialNumber: " + cert.getSerialNumber() + ").", null);
											// If storing throws, delete stays false, so the source
											// file survives a store failure.
											certStore.storeCertificate(cert, tid);
											// if cert is stored, delete orig. file
											delete = true;
											convertedCertsCount++;
										}
									} catch (CertificateException e) {
										String fileName = certFile.getParentFile().getName() + "/" + certFile.getName();
										log.debug(tid, "Error creating certificate from file \"" + fileName + "\": " + e.getMessage() + ".", null);
										// certificate could not be constructed 
										addToErrorMap(CERTIFICATE_CREATION_ERROR, fileName, errorMap);
									} catch (FileNotFoundException e) {
										String fileName = certFile.getParentFile().getName() + "/" + certFile.getName();
										log.debug(tid, "Could not find certificate file \"" + fileName + "\".", null);
										addToErrorMap(FILE_NOT_FOUND_ERROR, fileName, errorMap);
									} catch (IOException e) {
										String fileName = certFile.getParentFile().getName() + "/" + certFile.getName();
										log.debug(tid, "Error reading certificate file \"" + fileName + "\".", null);
										addToErrorMap(FILE_READ_ERROR, fileName, errorMap);
									} catch (CertStoreException e) {
										String fileName = certFile.getParentFile().getName() + "/" + certFile.getName();
										log.debug(tid, "Could not store certificate from file \"" + fileName + "\": " + e.getMessage() + ".", null);
										addToErrorMap(CERT_STORE_ERROR, fileName, errorMap);
									} finally {
										if (certFileStream != null) {
											try {
												certFileStream.close();
											} catch (IOException e) {
												// ignore
											}
										}
									}
									
									// delete old certificate file?
									if (deleteOld && delete) {
										if (certFile.delete()) {
											deletedCertsCount++;
										} else {
											log.warn(tid, "Could not delete file \"" + certFile.getName() + "\".", null);
											notDeletedCertsCount++;
										}
									}
								}
							} 
						} else {
							log.warn(tid, "Ignoring directory \"" + certDirName + "\" No read permission.", null);
							addToErrorMap(READ_PERMISSION_ERROR, certDirName, errorMap);
						}
					}
				} else {
					// no directory
					log.debug(tid, "Ignoring \"" + certDirName + "\", because it is not a directory.", null);
					addToErrorMap(NO_DIRECTORY_ERROR, certDirName, errorMap);
				}
			} else {
				// certDir doesn't exist
				log.debug(tid, "Directory \"" + certDirName + "\", does not exist.", null);
				addToErrorMap(DIRECTORY_NOT_EXIST_ERROR, certDirName, errorMap);
			}
			
			// delete old cert directory?
			if (deleteOld && certDir.exists()) {
				if (certDir.isDirectory()) {
					// count certificate files in dir. if it is empty, delete directory
					int numOfFilesInDir = certDir.listFiles().length;
					if (numOfFilesInDir == 0) {
						if (certDir.delete()) {
							deletedDirectoriesCount++;
						} else {
							log.warn(tid, "Could not delete directory \"" + certDir.getName() + "\".", null);
							notDeletedDirectoriesCount++;
						}					
					}	
				}			
			}
		}
		
		// remove all certificates from the converted store that are found in the toBeRemoved dir
		int notRemovedCertsCount = removeFromToBeRemovedDir(certStore, toBeRemoved, sourceDir, targetDir, log, tid);
		
		
		printReport(convertedCertsCount, notConvertedNoCaCount, deletedCertsCount, notDeletedCertsCount, deletedDirectoriesCount, notDeletedDirectoriesCount, notRemovedCertsCount, errorMap, log, tid);	
	}

	
	
	/**
	 * Tests if the given certificate is a CA certificate.
	 * 
	 * @param cert X509Certificate The certificate.
	 * 
	 * @return boolean <code>true</code> if the certificate cotains a BasicConstraints Extensions with ca=true,
	 * <code>false</code> otherweise.
	 * 
	 * @throws X509ExtensionInitException If an exception occurs when trying to get the BasicConstraints extensions from the certificate.
	 */
	protected boolean isCACertificate(X509Certificate cert) throws X509ExtensionInitException {
		boolean isCA = false;
		// A certificate without BasicConstraints counts as non-CA because of the null check. So
		// does one with ca=false.
		BasicConstraints basicConstraintsExtension = (BasicConstraints)cert.getExtension(ObjectID.getObjectID(BasicConstraints.oid.getID()));
		if (basicConstraintsExtension != null && basicConstraintsExtension.ca()) {
			isCA = true;
		}
		return isCA;
	}
	
	
	/**
	 * This method reads the certificates given in the "toBeRemoved" dir in the source directory.
	 *
	 * @param sourceDir File The directory store.
	 * @param log Log The log.
	 * @param tid TransactionID
	 *
	 * @return List The certificates read, empty if there are none.
	 */
	protected List readToBeRemovedDir(File sourceDir, Log log, TransactionId tid) {
		int certCount;
		List certs = new ArrayList();
		File toBeRemovedDir = new File(sourceDir, "toBeRemoved");
		// test if dir exists
		if (toBeRemovedDir.exists()) {
			if (toBeRemovedDir.isDirectory()) {
				// we have a directory; test if we can read it
				if (toBeRemovedDir.canRead()) {
					// read files 
					File[] certFiles = toBeRemovedDir.listFiles();
					int numOfCerts = certFiles.length;
					certCount = 0;
					// An empty toBeRemoved directory leaves the list empty.
					if (numOfCerts > 0) {
						// inspect all files in that subdir and construct certificates for them 
						for (int i=0; i<numOfCerts; i++) {
							File certFile = certFiles[i];
							// Subdirectories are skipped without a warning.
							if ( ! certFile.isDirectory() ) {
								FileInputStream certFis = null;								
								try {
									// this might be a certificate file
									// try to construct the certificate
									certFis = new FileInputStream(certFile);
									X509Certificate cert = new X509Certificate(certFis);
									certs.add(cert);
									certCount++;
								} catch (FileNotFoundException e) {
									log.warn(tid, "Could not remove \"" + certFile.getName() + "\" from certstore. Could not find file.", null);
								} catch (CertificateException e) {
									log.warn(tid, "Could not remove \"" + certFile.getName() + "\" from certstore. File may contain no certificate.", null);
								} catch (IOException e) {
									log.warn(tid, "Could not remove \"" + certFile.getName() + "\" from certstore. Error reading file.", null);
								} finally {
									if (certFis != null) {
										try {
											certFis.close();
										} catch (IOException e) {
											// ignore
										}
									}
								}
							}
						}
					} 
				} else {
					// toBeRemoved-dir can not be read
					log.warn(tid, "Could remove certificates from directory \"" + toBeRemovedDir.getAbsolutePath() + "\" from cert store. No read permission.", null);
				}
			}
		}  
		return certs;
	}


	/**
	 * This method removes the certificates given in the "toBeRemoved" dir in the source directory
	 * from the converted store.
	 * If all of them are removed and source and target directory are the same, the files in the
	 * "toBeRemoved" dir are deleted.
	 *
	 * @param certStore CertStore Th converted CertStore. 
	 * @param certs List The certificates read from the "toBeRemoved" dir before the conversion.
	 * @param sourceDir File The directory store.
	 * @param targetDir File
	 * @param log Log The log.
	 * @param tid TransactionID
	 *
	 * @return int Number of certificates that should have been deleted but could not be delted (in bulk!).
	 */
	protected int removeFromToBeRemovedDir(CertStore certStore, List certs, File sourceDir, File targetDir, Log log, TransactionId tid) {
		int notRemovedCertsNum = 0;
		if (certs.size() > 0) {
			X509Certificate[] certificates = new X509Certificate[certs.size()];
			certificates = (X509Certificate[])certs.toArray(certificates);
			// All parsed certificates are removed in one call. The returned array
			// holds those the store did not remove.
			X509Certificate[] notRemoved = certStore.removeCertificate(certificates, tid);
			notRemovedCertsNum = notRemoved.length;
			if (notRemovedCertsNum == 0) {
				// The paths are compared without regard to case. Source files are
				// deleted only if every certificate was removed and both stores
				// share a location.
				if (sourceDir.getAbsolutePath().equalsIgnoreCase(targetDir.getAbsolutePath())) {
					// stores have same location: delete certs in toBeRemoved-dir
					File[] certFiles = new File(sourceDir, "toBeRemoved").listFiles();
					for (int i=0; certFiles != null && i<certFiles.length; i++) {
						certFiles[i].delete();
					}
				}
			}
		}
		// This is 0 when the directory is missing, unreadable or empty, or when no file in it
		// parsed.
		return notRemovedCertsNum;
	}
	
	
	/**
	 * Return something like DCS-Converter-<rand>-<time>
	 * 
	 * @return String
	 */	
	protected String getStoreId() {
		PasswordGenerator passwordGenerator = new PasswordGenerator();
		String num = new String(passwordGenerator.generate(5, 4));
		// A random part plus the current millis keeps ids of runs started close together distinct.
		return "DCS-Converter-" + num + "-" + System.currentTimeMillis();
	}

	
	/**
	 * Check if the source directory is ok.
	 * 
	 * @param sourceDir  File The file for the source directory.
	 * @param sourceDirectory String The source directory String.
	 * 
	 * @throws DirectoryStoreException If the source directory is not ok.
	 */
	protected void checkSourceDirectory(File sourceDir, String sourceDirectory) throws DirectoryStoreException {
		// The order matters: existence is tested first, so the later checks only see a present
		// path. Error suffixes are 1 to 3.
		if (! sourceDir.exists()) {
			String errMsg = "Could not convert directory cert store. Input directory \"" + sourceDirectory + "\" does not exist.";
			throw new DirectoryStoreException(errMsg, null, this.getClass().getName() + ":" + 1);
		}
		if (! sourceDir.isDirectory()) {
			String errMsg = "Could not convert directory cert store. Input directory \"" + sourceDirectory + "\" is not a directory.";
			throw new DirectoryStoreException(errMsg, null, this.getClass().getName() + ":" + 2);		
		}
		if (! sourceDir.canRead()) {
			String errMsg = "Could not convert directory cert store. No permission to read input directory \"" + sourceDirectory + "\".";
			throw new DirectoryStoreException(errMsg, null, this.getClass().getName() + ":" + 3);		
		}
	}
	
	
	/**
	 * Test if target directory exists and is writable. If target directory does not exist, try to create it.
	 * 
	 * @param targetDir File 
	 * @param targetDirectory String 
	 * 
	 * @throws DirectoryStoreException
	 */
	protected void checkTargetDirectory(File targetDir, String targetDirectory) throws DirectoryStoreException {
		if (! targetDir.exists()) {
			// target dir does not exist: try to create it
			if (! targetDir.mkdirs() ) {
				String errMsg = "Could not convert directory cert store. Target directory \"" + targetDirectory + "\" does not exist and could not be created, too.";
				throw new DirectoryStoreException(errMsg, null, this.getClass().getName() + ":" + 4);		
			}
		}
		if (! targetDir.isDirectory()) {
			String errMsg = "Could not convert directory cert store. Taget directory \"" + targetDirectory + "\" is not a directory.";
			throw new DirectoryStoreException(errMsg, null, this.getClass().getName() + ":" + 5);		
		}
		if (! targetDir.canWrite()) {
			String errMsg = "Could not convert directory cert store. No permission to write to target directory \"" + targetDirectory + "\".";
			throw new DirectoryStoreException(errMsg, null, this.getClass().getName() + ":" + 6);		
		}
	}

	
	@SuppressWarnings("unchecked")
	private void addToErrorMap(Integer key, String name, Map map) {
		// There is one set per key, created on first use, so a name reported twice under one key
		// appears once.
		Set s = (Set)map.get(key);
		if (s == null) {
			s = new HashSet();
			map.put(key, s);
		}
		s.add(name);
	
	}
	

	/**
	 * Prints out the statistics and all the errors occurtred during the conversion.
	 * 
	 * @param convertedCertsCount int Number of converted certs.
	 * @param notConvertedNoCaCount Number of certs that were ignored, because they were no CA certs
	 * (only if only CA certs should be converted).
	 * @param deletedCertsCount int Number of cert files that are deleted (only if deleteOld=true).
	 * @param notDeletedCertsCount int Number of certs that could not be deleted, because the orig. file
	 * could not be deleted. 
	 * @param deletedDirectoriesCount int Number of empty cert diretories deleted if deleteOld=true.
	 * @param notDeletedDirectoriesCount int Number of directories that could not be deleted (only if deleteOld was true).
	 * @param notRemovedCertsCount int Number of certs that should have been removed, because they were in the "toBeRemoved" dir.
	 * @param errorMap Map
	 * @param log Log
	 * @param tid TransactionId
	 */
	@SuppressWarnings("unchecked")
	protected void printReport(int convertedCertsCount, int notConvertedNoCaCount, int deletedCertsCount, int notDeletedCertsCount, int deletedDirectoriesCount, int notDeletedDirectoriesCount, int notRemovedCertsCount, Map errorMap, Log log, TransactionId tid) {
		log.info(tid, R_DELIM, null);
		log.info(tid, "Ready converting directory certstore.", null);
		log.info(tid, "Number of certificates converted: " + convertedCertsCount, null);
		// Deletion figures, including the directory counts, are shown only when at least one
		// certificate file was deleted.
		if (deletedCertsCount > 0) {
			log.info(tid, "Number of certificates deleted: " + deletedCertsCount, null);
			if (notDeletedCertsCount > 0) {
				log.info(tid, "Number of certificates that could not be deleted: " + notDeletedCertsCount, null);
			}
			log.info(tid, "Number of (certificate) directories deleted: " + deletedDirectoriesCount, null);
			if (notDeletedDirectoriesCount > 0) {
				log.info(tid, "Number of (certificate) directories that could not be deleted: " + notDeletedDirectoriesCount, null);
			}
		}
		if (notConvertedNoCaCount > 0) {
			log.info(tid, "Number of certificates ignored, because they are no CA certificates: " + notConvertedNoCaCount, null);
		}
				
		// Certificates not removed from toBeRemoved count as errors even when errorMap is empty.
		if (errorMap.isEmpty() && (notRemovedCertsCount == 0)) {
			// no errors occured
			log.info(tid, "No erros during conversion.", null);
			log.info(tid, R_DELIM, null);
		} else {
			log.info(tid, R_DELIM, null);
			log.info(tid, "Erros occured during conversion:", null);
			if (notRemovedCertsCount > 0) {
				log.info(tid, notRemovedCertsCount + " certificates from the \"" + "toBeRemoved" + "\" could not be removed from the converted certstore.", null);
			}
			if (! errorMap.isEmpty()) {
				// errors occured; write them
				Set keys = errorHeaderMap_.keySet();
				Iterator keyIt = keys.iterator();
				while (keyIt.hasNext()) {
					Integer key = (Integer)keyIt.next();
					if (errorMap.containsKey(key)) {
						log.info(tid, R_DELIM1, null);
						log.debug(tid, errorHeaderMap_.get(key), null);
						Set errors = (Set)errorMap.get(key);
						Iterator errorIt = errors.iterator();
						while (errorIt.hasNext()) {
							log.info(tid, (String)errorIt.next(), null);
						}
					}		
				}
				log.info(tid, R_DELIM, null);
			}
		}
	}	
	
}
