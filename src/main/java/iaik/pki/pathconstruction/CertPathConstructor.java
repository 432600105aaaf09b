package iaik.pki.pathconstruction;

import iaik.logging.TransactionId;

/**
 * Builds certification paths from an end entity certificate to a trust anchor.
 */
public interface CertPathConstructor {

	/**
	 * Builds the certification paths described by the given parameters.
	 *
	 * @param params the end entity certificate, trust store, date and search options
	 * @param tid the transaction id for logging
	 * @return the paths found; a result without chains if there is none
	 * @throws PathConstructionException if the construction fails
	 */
	ConstructionResult constructCertPath(ConstructionParameters params, TransactionId tid)
		throws PathConstructionException;
}
