/*
 * Applies a certificate's NameConstraints extension to the running validation state. It merges the
 * permitted subtrees into the status's permitted tree and the excluded subtrees into its excluded
 * tree. Non-critical extensions are still applied, with a warning. The critical flag is passed on
 * so the trees reject unsupported subtree forms only when the extension is critical.
 */
package iaik.pki.pathvalidation;

import iaik.asn1.structures.GeneralSubtree;
import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.NameConstraints;

/**
 * The default NameConstraintsHandler
 */
class NameConstraintsHandler extends ExtensionHandler {

  /**
   * Creates a new NameConstraintsHandler
   */
  protected NameConstraintsHandler() {
    super();
  }

  /**
   * @see iaik.pki.pathvalidation.ExtensionHandler#handleExtension(iaik.pki.pathvalidation.ValidationStatus, iaik.x509.X509Certificate, iaik.x509.V3Extension, iaik.logging.TransactionId)
   */
  public boolean handleExtension(ValidationStatus currentStatus,
                                 X509Certificate cert,
                                 V3Extension extension,
                                 TransactionId tid) throws ValidationException {
    if (extension == null) {
      // no extension to process
      return true;
    }
    
    log_.debug(tid, "Processing NameConstraints extension.", null);

    // The cast assumes that only NameConstraints extensions reach this handler.
    NameConstraints nameConstraints = (NameConstraints)extension;

    // get the list of permitted and excluded subtrees
    GeneralSubtree[] pSubtree = nameConstraints.getPermittedSubtrees();
    GeneralSubtree[] eSubtree = nameConstraints.getExcludedSubtrees();

    // determine whether the name constraints are to be treated as critical or not
    boolean critical = nameConstraints.isCritical();
    if (!critical) {
      // NameConstraintsExtension should be marked as critical;
      // non-critical name constraints are processed anyway
      log_.warn(tid, "NameConstriants extension is not marked as critical. Processing anyway.", null);
    }

    // Empty means neither list is present; an extension with either list set goes on to the tree
    // updates.
    if (pSubtree == null && eSubtree == null) {
      // NameConstraintsExtension present, but empty:
      // the extension must contain at least one non-empty subtree
      // specification, so the certificate is rejected

      log_.info(tid, "NameConstraintsExtension present, but empty.", null);

      return false;
    }

    // add GeneralNames from permitted subtrees to constraints
    if (pSubtree != null) {
      // Permitted subtrees are processed first; a failure here returns before the excluded
      // subtrees are touched, leaving the excluded tree as it was.
      if (!currentStatus.getPermittedSubtrees().updateTrees(pSubtree, critical, tid)) {
        // tree update not permitted (depending on critical flag)
        return false;
      }
    }

    // add GeneralNames from excluded subtrees to constraints
    if (eSubtree != null) {
      // Both trees are changed in place on the shared ValidationStatus, so a failure here leaves
      // the permitted tree already updated.
      if (!currentStatus.getExcludedSubtrees().updateTrees(eSubtree, critical, tid)) {
        // tree update not permitted (depending on critical flag)
        return false;
      }
    }
    
    return true;
  }

}
