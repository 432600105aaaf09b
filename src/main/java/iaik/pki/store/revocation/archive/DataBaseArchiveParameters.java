package iaik.pki.store.revocation.archive;

/**
 * Parameters of an archive kept in a database.
 */
public interface DataBaseArchiveParameters
	extends ArchiveParameters {

	/**
	 * Returns the JDBC URL of the archive database. It selects the database flavour: the URL must
	 * name mysql, postgresql, sqlite or mckoi.
	 *
	 * @return the JDBC URL
	 */
	public String getJDBCUrl();
}
