/*
 * Maps a JDBC URL to a lower-case database type string by cutting out the text between the "jdbc:"
 * prefix and the next colon, returning null for anything else.
 */
package iaik.pki.utils;

/**
 * Reads the database type from a JDBC URL.
 */
public class DBTypeParser {

	/**
	 * The scheme every JDBC URL starts with.
	 */
	private static final String JDBC_PREFIX = "jdbc:";

	/**
	 * Holds only static methods, so no instance is needed.
	 */
	private DBTypeParser() {
	}

	/**
	 * Returns the database type named by a JDBC URL: the sub-protocol after "jdbc:", in lower
	 * case. For example "jdbc:postgresql://host/db" gives "postgresql", "jdbc:mysql://host/db"
	 * gives "mysql", "jdbc:sqlite:target/x.db" gives "sqlite" and "jdbc:derby:target/db;create=true"
	 * gives "derby".
	 *
	 * @param jdbcUrl the JDBC URL
	 * @return the database type in lower case, or <code>null</code> if the URL is
	 *         <code>null</code> or no JDBC URL
	 */
	public static String parseJDBCUrl(String jdbcUrl) {
		if (jdbcUrl == null) {
			return null;
		}
		String url = jdbcUrl.trim();
		// The prefix test ignores case, so "JDBC:mysql:..." is accepted as well.
		if (!url.regionMatches(true, 0, JDBC_PREFIX, 0, JDBC_PREFIX.length())) {
			return null;
		}
		int start = JDBC_PREFIX.length();
		// For "jdbc:mysql" indexOf gives -1, and for "jdbc::x" it gives start, so both fall into
		// the null branch below.
		int end = url.indexOf(':', start);
		// Without a second colon there is no sub-protocol, and an empty one names no database.
		if (end <= start) {
			return null;
		}
		return url.substring(start, end).toLowerCase();
	}
}
