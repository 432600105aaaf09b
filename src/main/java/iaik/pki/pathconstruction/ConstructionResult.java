package iaik.pki.pathconstruction;

import java.util.Iterator;

/**
 * The result of a path construction.
 */
public interface ConstructionResult {

	/**
	 * Returns the number of paths found.
	 *
	 * @return the number of paths
	 */
	int getChainsCount();

	/**
	 * Returns the paths found, in the order they were found.
	 *
	 * @return an Iterator over {@link CertPath} objects
	 */
	Iterator getChainIterator();
}
