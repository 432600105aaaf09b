/*
 * Gives concrete cert stores a bulk removal built on a hook that removes one certificate, and a
 * helper that turns the generic default selectors into the selectors of a named store type.
 * Subclasses implement the single removal. The array version calls it for each entry in order and
 * collects the failures, so one certificate that can't be removed does not stop the rest.
 * convertDefaultCertSelector dispatches on the concrete selector class to the matching factory and
 * passes on that selector's search values and the store type string.
 */
package iaik.pki.store.certstore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.selector.CertSelector;
import iaik.pki.store.certstore.selector.DefaultCertSelector;
import iaik.pki.store.certstore.selector.email.DefaultEmailCertSelector;
import iaik.pki.store.certstore.selector.email.EmailCertSelectorFactory;
import iaik.pki.store.certstore.selector.is.DefaultIssuerSerialCertSelector;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorFactory;
import iaik.pki.store.certstore.selector.kv.DefaultKeyValueCertSelector;
import iaik.pki.store.certstore.selector.kv.KeyValueCertSelectorFactory;
import iaik.pki.store.certstore.selector.sdn.DefaultSubjectDNCertSelector;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorFactory;
import iaik.pki.store.certstore.selector.ski.DefaultSubjectKeyIdentifierCertSelector;
import iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelectorFactory;
import iaik.x509.X509Certificate;

import java.util.Vector;

/**
 * Base class of the cert stores. Removing several certificates is done here, one at a time,
 * through {@link #removeCertificate(X509Certificate, TransactionId)}.
 */
public abstract class AbstractCertStore implements CertStore {

  /**
   * Reference to the logging subsystem.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Creates a new cert store.
   */
  public AbstractCertStore() {
  }

  /**
   * Removes one certificate.
   *
   * @param cert the certificate to remove
   * @param tid the transaction id for logging
   * @return <code>true</code> if the certificate was removed or wasn't in the store
   * @throws CertStoreException if the certificate can't be removed
   */
  protected abstract boolean removeCertificate(X509Certificate cert, TransactionId tid)
    throws CertStoreException;

  /**
   * Removes the given certificates one by one. A certificate whose removal returns
   * <code>false</code> or fails with an exception is returned as not removed. A read only store
   * removes nothing.
   *
   * @param certs the certificates to remove
   * @param tid the transaction id for logging
   * @return the certificates that were not removed, an empty array if all were removed
   */
  public X509Certificate[] removeCertificate(X509Certificate[] certs, TransactionId tid) {
    if (certs == null) {
      throw new NullPointerException("Argument \"certs\" must not be null.");
    }
    // The read only check comes first, so a read only store never calls the subclass hook.
    if (isReadOnly()) {
      log_.warn(tid, "Can't remove certificates from read only cert store \"" + getUniqueID()
        + "\".", null);
      // A clone is returned, so the result holds every input certificate as not removed but is a
      // separate array from the caller's.
      return (X509Certificate[]) certs.clone();
    }

    // The Vector keeps the certificates that were not removed in input order. Example: removing
    // [a, b, c] where b returns false and c throws gives [b, c].
    Vector notRemoved = new Vector();
    for (int i = 0; i < certs.length; i++) {
      try {
        // Each certificate is tried on its own, so a false result or an exception for one entry
        // does not end the loop.
        if (!removeCertificate(certs[i], tid)) {
          notRemoved.add(certs[i]);
        }
      } catch (CertStoreException e) {
        // The exception is logged and not rethrown; the certificate goes into the result instead.
        // That is why this bulk method declares no CertStoreException.
        log_.warn(tid, "Could not remove certificate from cert store \"" + getUniqueID() + "\".",
          e);
        notRemoved.add(certs[i]);
      }
    }
    // An empty input or a run where every removal succeeds yields a zero length array, never null.
    return (X509Certificate[]) notRemoved.toArray(new X509Certificate[notRemoved.size()]);
  }

  /**
   * Converts a default cert selector to the selector the factories give for the given store
   * type.
   *
   * @param selector the selector to convert
   * @param type the store type, for example "database"
   * @param tid the transaction id for logging
   * @return the converted selector, or <code>null</code> if the selector is no default one
   * @throws CertStoreException if the selector cannot be created
   */
  protected static CertSelector convertDefaultCertSelector(CertSelector selector, String type,
    TransactionId tid) throws CertStoreException {
    // Anything not derived from DefaultCertSelector, null included, gives null. DBStore treats
    // that as an unsupported selector.
    if (!(selector instanceof DefaultCertSelector)) {
      return null;
    }
    log_.debug(tid, "Converting default cert selector to a selector of type " + type + ".", null);
    // Each branch reads the search value of its selector kind and lets the matching factory build
    // a selector for the given type string.
    if (selector instanceof DefaultSubjectDNCertSelector) {
      return SubjectDNCertSelectorFactory.createCertSelector(
        ((DefaultSubjectDNCertSelector) selector).getSubjectDN(), type);
    } else if (selector instanceof DefaultEmailCertSelector) {
      return EmailCertSelectorFactory.createCertSelector(
        ((DefaultEmailCertSelector) selector).getEmailAddress(), type);
    } else if (selector instanceof DefaultIssuerSerialCertSelector) {
      DefaultIssuerSerialCertSelector isSelector = (DefaultIssuerSerialCertSelector) selector;
      // An issuer-serial selector needs two values, so both the normalized issuer and the serial
      // number go to the factory.
      return IssuerSerialCertSelectorFactory.createCertSelector(
        isSelector.getNormalizedIssuer(), true, isSelector.getSerialNumber(), type);
    } else if (selector instanceof DefaultKeyValueCertSelector) {
      return KeyValueCertSelectorFactory.createCertSelector(
        ((DefaultKeyValueCertSelector) selector).getPublicKey(), type);
    } else if (selector instanceof DefaultSubjectKeyIdentifierCertSelector) {
      return SubjectKeyIdentifierCertSelectorFactory.createCertSelector(
        ((DefaultSubjectKeyIdentifierCertSelector) selector).getSubjectKeyIdentifier(), type);
    }
    // A DefaultCertSelector of some other subclass has no factory here, so it is reported as not
    // convertible, the same as a non-default selector.
    return null;
  }
}
