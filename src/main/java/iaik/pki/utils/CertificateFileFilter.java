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
	 * The accepted file name extensions (without the leading dot).
	 */
	public static final String[] FILENAME_EXTENSIONS = new String[] { "cer", "crt", "der" };

	private static String[] suffixes_;

	static {
		// The extensions become the suffixes ".cer", ".crt" and ".der". Matching is case-sensitive.
		suffixes_ = new String[FILENAME_EXTENSIONS.length];

		for (int i = 0; i < FILENAME_EXTENSIONS.length; i++) {
			suffixes_[i] = "." + FILENAME_EXTENSIONS[i];
		}
	}

	/**
	 * Accepts a file if its name ends with one of the certificate suffixes.
	 *
	 * @param file the file to test
	 * @return <code>true</code> if the file name ends with ".cer", ".crt" or ".der"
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
