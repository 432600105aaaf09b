package iaik.pki.pathconstruction;

import java.util.List;

/**
 * A certification path found by a {@link CertPathConstructor}.
 */
public interface CertPath {

	/**
	 * Returns the chain: <code>CertInfo</code> objects, the end entity first, then the
	 * <code>CertIssuer</code> objects up to the trust anchor as last element.
	 *
	 * @return the chain
	 */
	List getChain();

	/**
	 * Returns additional information the trust store gave for the trust anchor of this path.
	 *
	 * @return a List of objects, or <code>null</code> if there is none
	 */
	List getAdditionalInfoList();
}
