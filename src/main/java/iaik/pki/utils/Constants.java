package iaik.pki.utils;

/**
 * Platform dependent constants used throughout the PKI module.
 */
public class Constants {

	/**
	 * The line separator of the platform (system property <code>line.separator</code>).
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * The file separator of the platform (system property <code>file.separator</code>).
	 */
	public static final String FILE_SEPARATOR = System.getProperty("file.separator");

	/**
	 * Holds only constants, so no instance is needed.
	 */
	private Constants() {
	}
}
