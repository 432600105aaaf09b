package iaik.pki.pathconstruction;

import java.util.ArrayList;
import java.util.List;

public class CertPathImpl implements CertPath {

	protected CertChain certChain_;
	protected List additionalInfoList_;

	/**
	 * Constructs a new certificate chain.
	 * 
	 * @param certChain
	 *          certificate chain
	 */
	public CertPathImpl(CertChain certChain) {

		// The chain is kept by reference, and getChain returns this same list.
		certChain_ = certChain;
	}

	public void addAdditionalInfo(Object info) {

		if (info != null) {
			// The list is created lazily, so getAdditionalInfoList returns null until a non-null
			// info or a non-empty list has been added.
			if (additionalInfoList_ == null) {
				additionalInfoList_ = new ArrayList();
			}
			additionalInfoList_.add(info);
		}
	}

	public void addAdditionalInfoList(List infos) {

		if (infos != null && !infos.isEmpty()) {
			if (additionalInfoList_ == null) {
				additionalInfoList_ = new ArrayList();
			}
			additionalInfoList_.addAll(infos);
		}
	}

	/**
	 * Returns the certificate chain.
	 * 
	 * @return certificate chain
	 */
	public List getChain() {

		return certChain_;
	}

	/**
	 * Returns the list of additional informations (if any).
	 * 
	 * @return list of additional informations or <code>null</code> if no
	 *         additional informations available
	 */
	public List getAdditionalInfoList() {

		return additionalInfoList_;
	}
}
