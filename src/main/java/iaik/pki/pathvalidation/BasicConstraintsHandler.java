package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;

/**
 * Extension handler class for the <code>BasicConstraints</code> extension of
 * X.509v3 certificates as defined in RFC 3280, Section 4.2.1.10 (see, Basic
 * Constraints).
 */
class BasicConstraintsHandler extends ExtensionHandler {

    /** Creates new <code>BasicConstraintsHandler</code> object */
    protected BasicConstraintsHandler() {
    }

    /**
     * Processes and handles the <code>BasicConstraints</code> certificate
     * extension.
     * 
     * @param validationStatus
     *            the current validation status.
     * @param cert
     *            the X.509 certificate that passes the validation process.
     * @param ext
     *            the extension to process.
     * @param tid
     *            the id of the transaction used for logging.
     * @return true if the extension has been processed successfully.
     * @throws iaik.pki.pathvalidation.ValidationException
     *             if the extension has been handled successfully however the
     *             validation should be aborted.
     */
    public boolean handleExtension(final ValidationStatus validationStatus,
	    final X509Certificate cert, final V3Extension ext,
	    final TransactionId tid) throws ValidationException {
	// The last certificate in the path is not required to be a CA, so it passes without any
	// checks.
	if (validationStatus.isLastCertificate()) {
	    return true;
	}

	// Sect. 5.2.4: conforming CAs MUST NOT use the pathLenConstraint field
	// unless the cA boolean is asserted and the key usage extension
	// asserts the key Cert Sign bit (see section 4.2.1.3). Also: If the
	// basic constraints extension is not present in a version 3 certificate,
	// the certificate MAY be used to verify digital signatures, but not to
	// verify the signature of CA certificates.
	// ==> we reject version 1 and version 2 certs for CA certs
	if (cert.getVersion() < 3) {
	    log_
		    .info(tid, new StringBuilder(
			    "Certificate is a V").append(cert.getVersion())
			    .append(
				    " certificate. Not accepted as CA certificate: \n")
			    .append(cert).toString(), null);
	    return false;
	}

	// Without an extension the certificate stays a non-CA, and the result is false.
	boolean ca = false;
	if (ext != null) {
	    ca = checkBasicConstraints(validationStatus, cert, ext, tid);
	} else {
	    log_.debug(tid, "No BasicConstraints extension extension included.",
		    null);
	}

	// there was no extension or no BasicConstraints extension found in the
	// certificate
	if (!ca) {
	    log_.info(tid, new StringBuilder("Not a ca certificate ").append(
		    cert).toString(), null);
	}
	return ca;
    }

    /**
     * Checks/processes the <code>BasicConstraints</code> extension.
     * 
     * @param validationStatus
     *            the current validation status.
     * @param cert
     *            the X.509 certificate that passes the validation process.
     * @param ext
     *            the <code>BasicConstraints</code> extension.
     * @param tid
     *            the id of the transaction used for logging.
     * @return true if the current certificate is a <i>cA</i> certificate and
     *         the extension could be processed successfully.
     * @throws iaik.pki.pathvalidation.ValidationException
     *             if the extension cannot be processed successfully.
     */
    protected boolean checkBasicConstraints(
	    final ValidationStatus validationStatus, final X509Certificate cert,
	    final V3Extension ext, final TransactionId tid)
	    throws ValidationException {

	// Repeats the guard in handleExtension for callers that reach this method directly.
	if (validationStatus.isLastCertificate()) {
	    return true;
	}

	// The cA flag and the path length are read from validationStatus, not decoded from ext. Here
	// ext only selects this branch.
	final boolean ca = validationStatus.isCaBooleanSet();
	// Sect. 5.2.4: The cA boolean indicates whether the certified public
	// key may be used to verify certificate signatures.
	log_.debug(tid, "Processing BasicConstraints extension ...", null);
	if (ca) {
	    // this is a ca cert, so the pathLenConstraint field in
	    // BasicConstraints says if and how many intermediate ca cert may
	    // follow
	    // RFC 3280, Section 5.2.4
	    final int len = validationStatus.getPathLenConstraint();
	    log_.debug(tid, "Ca boolean is set.", null);
	    log_.debug(tid, new StringBuilder("PathLengthConstraint = ").append(
		    len).append(".").toString(), null);
	    // A constraint can only lower maxPathLength, never raise it, and negative values are
	    // ignored. With maxPathLength 5, a constraint of 2 sets it to 2, while 7 leaves it at 5.
	    if (len >= 0 && len < validationStatus.getMaxPathLength()) {
		// a smaller path length constraint reduces the current
		// maxPathLength
		log_.debug(tid, new StringBuilder(
			"Changing maxPathLength variable from ").append(
			validationStatus.getMaxPathLength()).append(" to ")
			.append(len).append(".").toString(), null);
		validationStatus.setMaxPathLength(len);
	    }
	}
	return ca;
    }
}
