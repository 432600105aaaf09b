package iaik.pki.store.certstore.directory.indexed;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.directory.DirectoryCertSelector;
import iaik.pki.store.certstore.selector.is.DefaultIssuerSerialCertSelector;
import iaik.pki.store.certstore.utils.IssuerSerialIndexer;

import java.math.BigInteger;

/**
 * A {@link DirectoryCertSelector} for the index table "issuerserial", with the index as
 * computed by {@link IssuerSerialIndexer}.
 */
class IndexedIssuerSerialCertSelector extends DefaultIssuerSerialCertSelector
	implements DirectoryCertSelector {

	/**
	 * The index of the issuer name and serial number.
	 */
	String index_;

	IndexedIssuerSerialCertSelector(Name issuerDN, BigInteger serialNumber)
		throws CertStoreException {
		super(issuerDN, serialNumber);
		index_ = IssuerSerialIndexer.getInstance().getIssuerSerialIndex(issuer_, true, serialNumber_);
	}

	IndexedIssuerSerialCertSelector(String issuer, boolean isNormalized, BigInteger serialNumber)
		throws CertStoreException {
		super(issuer, isNormalized, serialNumber);
		index_ = IssuerSerialIndexer.getInstance().getIssuerSerialIndex(issuer_, true, serialNumber_);
	}

	/**
	 * Gets the index of the issuer name and serial number.
	 *
	 * @return the index
	 */
	public String getIndex() {
		return index_;
	}

	/**
	 * Gets the name of the index table to search.
	 *
	 * @return "issuerserial"
	 */
	public String getSelectorName() {
		return "issuerserial";
	}
}
