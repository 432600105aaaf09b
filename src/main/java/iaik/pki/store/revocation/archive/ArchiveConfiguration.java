package iaik.pki.store.revocation.archive;

/**
 * Configuration of the archive for revocation information.
 */
public interface ArchiveConfiguration {

	/**
	 * Returns the type of the archive. The only type supported is "database".
	 *
	 * @return the archive type
	 */
	public String getType();

	/**
	 * Returns the parameters of the archive; for the type "database" they are
	 * {@link DataBaseArchiveParameters}.
	 *
	 * @return the archive parameters
	 */
	public ArchiveParameters getArchiveParameters();
}
