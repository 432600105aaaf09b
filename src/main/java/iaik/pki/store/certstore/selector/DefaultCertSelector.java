package iaik.pki.store.certstore.selector;

/**
 * Marks the selectors that have no store specific parts. Stores convert them into their own
 * selectors through the selector factories.
 */
public interface DefaultCertSelector extends CertSelector {
}
