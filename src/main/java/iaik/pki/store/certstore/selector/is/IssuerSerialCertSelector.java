package iaik.pki.store.certstore.selector.is;

import iaik.pki.store.certstore.selector.CertSelector;

/**
 * Selects certificates by issuer name and serial number.
 */
public interface IssuerSerialCertSelector extends CertSelector {
}
