/*
 * Reuses the directory store's issuer and serial number selector creation for the indexed
 * directory store, overriding only the reported store type.
 */
package iaik.pki.store.certstore.directory.indexed;

import iaik.pki.store.certstore.directory.is.IssuerSerialCertSelectorHandler;

/**
 * Creates the issuer name and serial number selectors of the indexed directory cert store (type
 * "indexeddirectory"). Its index table computes the same index under the same name as the
 * virtual store of the directory cert store, so the selectors are those of the directory store.
 */
public class IndexedIssuerSerialCertSelectorHandler extends IssuerSerialCertSelectorHandler {

	/**
	 * Gets the store type of this handler.
	 *
	 * @return "indexeddirectory"
	 */
	public String getSupportedType() {
		// Both getCertSelector overloads are inherited unchanged, so selectors still report
		// "issuerserial".
		return "indexeddirectory";
	}
}
