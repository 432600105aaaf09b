package iaik.pki.store.revocation.archive;

/**
 * Parameters of an archive for revocation information.
 */
public interface ArchiveParameters {

	/**
	 * Returns the identifier of the archive.
	 *
	 * @return the identifier of the archive
	 */
	public String getId();
}
