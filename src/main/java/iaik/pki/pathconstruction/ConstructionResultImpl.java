package iaik.pki.pathconstruction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConstructionResultImpl implements ConstructionResult {

	protected List chains_;

	/**
	 * Constructs an empty result chain.
	 */
	public ConstructionResultImpl() {

		chains_ = new ArrayList();
	}

	/**
	 * Returns the number of constructed chains.
	 * 
	 * @return number of chains
	 */
	public int getChainsCount() {

		return chains_.size();
	}

	/**
	 * Returns the iterator over the certificate chains.
	 * 
	 * @return iterator
	 */
	public Iterator getChainIterator() {

		return chains_.iterator();
	}

	/**
	 * Only package code can add paths. They are kept in the order the search finds them.
	 */
	void addCertPath(CertPath certPath) {

		chains_.add(certPath);
	}
}
