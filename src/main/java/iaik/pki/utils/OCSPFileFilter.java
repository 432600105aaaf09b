/*
 * Selects OCSP response files by name alone when a directory is listed with this filter; the
 * file's content is never read.
 */
package iaik.pki.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts files whose names end with the OCSP response file name extension. The extension is
 * shared with neither {@link CRLFileFilter} nor {@link CertificateFileFilter}.
 */
public class OCSPFileFilter implements FileFilter {

	/**
	 * Accepts a file if its name ends with the OCSP response suffix. Matching is case-sensitive.
	 *
	 * @param file the file to test
	 * @return <code>true</code> if the file name ends with ".ocsp"
	 */
	public boolean accept(File file) {
		// An exact, case-sensitive suffix test, so "r.OCSP" is rejected.
		return file.getName().endsWith(".ocsp");
	}

}
