/*
 * Selects certificate files by name alone when a directory is listed with this filter; the file's
 * content is never read.
 */
package iaik.pki.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts files whose names end with one of the certificate file name extensions. The
 * extensions share none with {@link CRLFileFilter} and {@link OCSPFileFilter}, so a directory may
 * hold a certificate next to CRLs and OCSP responses.
 */
public class CertificateFileFilter implements FileFilter {

	/**
	 * Accepts a file if its name ends with one of the certificate suffixes. Matching is
	 * case-sensitive.
	 *
	 * @param file the file to test
	 * @return <code>true</code> if the file name ends with ".cer", ".crt" or ".der"
	 */
	public boolean accept(File file) {
		String name = file.getName();
		// Matching is by exact suffix, so "x.CER" is rejected while "x.cer" is accepted.
		return name.endsWith(".cer") || name.endsWith(".crt") || name.endsWith(".der");
	}

}
