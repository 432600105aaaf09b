package iaik.pki.pathconstruction;

import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.utils.Constants;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A candidate path of CertInfo entries. The end-entity is first, and each later entry is an issuer
 * of the one before it. The last entry is the certificate still being extended.
 */
class CertChain extends ArrayList {

	/**
	 * Contains references to all the certificates already constructed. We have
	 * to do this because the SoftReferences cannot be used unless some class
	 * holds a strong reference.
	 */
	protected transient Set certRefs_ = new HashSet();

	/**
	 * Contains all visited nodes, i.e. CertInfo objects.
	 */
	protected transient Set visited_ = new HashSet();

	/**
	 * Constructs a new certificate chain with the given initial capacity.
	 * 
	 * @param initialCapacity
	 */
	public CertChain(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Constructs an empty certificate chain.
	 */
	public CertChain() {
		super();
	}

	/**
	 * Constructs a certificate chain containing the given elements.
	 * 
	 * @param c
	 */
	public CertChain(Collection c) {
		super(c);
	}

	/**
	 * @param cert
	 */
	public boolean nodeAlreadyVisited(CertInfo cert) {
		return visited_.contains(cert);
	}

	/**
	 * @param cert
	 */
	public void addVisitedNode(CertInfo cert) {
		visited_.add(cert);
	}

	/**
	 * To be called for holding a strong reference to certificates while they are
	 * get processed by the path construction algorithm.
	 */
	public void addHardReference(X509Certificate cert) {
		certRefs_.add(cert);
	}

	public void removeHardReference(X509Certificate cert) {

		certRefs_.remove(cert);
	}

	public Object clone() {

		CertChain cc = new CertChain(this);
		// The elements and the visited set are copied, so sibling branches never share
		// loop-detection state. Hard references are not copied, so the clone holds only those
		// added to it afterwards.
		cc.visited_ = new HashSet(this.visited_);
		return (Object) cc;
	}

	public String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append("Cert chain");
		sb.append(Constants.LINE_SEPARATOR);

		for (int i = 0; i < this.size(); i++) {

			CertInfo ci = (CertInfo) this.get(i);
			// A certificate that can no longer be loaded is left out of the listing instead of
			// making toString fail.
			try {
				sb.append(Util.toString(ci.getCertificate(null).getFingerprintSHA()));
				sb.append(Constants.LINE_SEPARATOR);
			} catch (CertInfoStoreException e) {
				// ignore
			}
		}

		return sb.toString();
	}
}
