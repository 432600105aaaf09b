package iaik.pki.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts files whose names end with the OCSP response file name extension. The extension is
 * shared with neither {@link CRLFileFilter} nor {@link CertificateFileFilter}.
 */
public class OCSPFileFilter implements FileFilter {

	/**
	 * The accepted file name extensions (without the leading dot).
	 */
	public static final String[] FILENAME_EXTENSIONS = new String[] { "ocsp" };

	private static String[] suffixes_;

	static {
		// The extension becomes the suffix ".ocsp". Matching is case-sensitive.
		suffixes_ = new String[FILENAME_EXTENSIONS.length];

		for (int i = 0; i < FILENAME_EXTENSIONS.length; i++) {
			suffixes_[i] = "." + FILENAME_EXTENSIONS[i];
		}
	}

	/**
	 * Accepts a file if its name ends with the OCSP response suffix.
	 *
	 * @param file the file to test
	 * @return <code>true</code> if the file name ends with ".ocsp"
	 */
	public boolean accept(File file) {
		String name = file.getName();

		for (int i = 0; i < suffixes_.length; i++) {
			if (name.endsWith(suffixes_[i])) {
				return true;
			}
		}
		return false;
	}

}
