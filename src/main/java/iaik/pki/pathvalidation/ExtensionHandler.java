/*
 * Dispatches certificate extensions to per-OID handlers during path validation. The static
 * initializer fills a map once, with one shared handler instance per supported extension. The
 * static handleExtension consults that map and either decides an unknown OID by its criticality or
 * parses the extension and calls the subclass's handleExtension. One handler instance serves every
 * certificate and chain, so per-chain state is passed in through the ValidationStatus argument.
 */
package iaik.pki.pathvalidation;

import iaik.asn1.ObjectID;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.InhibitAnyPolicy;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.PolicyConstraints;
import iaik.x509.extensions.PolicyMappings;
import iaik.x509.extensions.SubjectAltName;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Processes a certificate extension during path validation. The static part holds the handler
 * of each extension the validator processes, by the extension's OID, and hands an extension to
 * its handler.
 */
public abstract class ExtensionHandler {

    /**
     * Log used by all extension handlers.
     */
    protected static Log log_ = LogFactory.getLog("pki");

    /**
     * The registered handlers, keyed by the extension OID as dotted string.
     */
    protected static Map handlers_ = new HashMap();

    static {
        // Keys are the dotted-string form from getID(), the same form the static handleExtension
        // receives as oid. A handler registered under any other form would never be found.
        handlers_.put(BasicConstraints.oid.getID(), new BasicConstraintsHandler());
        handlers_.put(KeyUsage.oid.getID(), new KeyUsageHandler());
        handlers_.put(CertificatePolicies.oid.getID(), new CertificatePoliciesHandler());
        handlers_.put(PolicyMappings.oid.getID(), new PolicyMappingsHandler());
        handlers_.put(PolicyConstraints.oid.getID(), new PolicyConstraintsHandler());
        handlers_.put(InhibitAnyPolicy.oid.getID(), new InhibitAnyPolicyHandler());
        handlers_.put(NameConstraints.oid.getID(), new NameConstraintsHandler());
        handlers_.put(SubjectAltName.oid.getID(), new SubjectAltNameHandler());
    }

    /**
     * Processes the extension of a certificate.
     *
     * @param validationStatus the state of the validation, updated by the handler
     * @param cert the certificate being validated
     * @param extension the extension, or <code>null</code> if the certificate has none
     * @param tid the transaction id for logging
     * @return <code>true</code> if the certificate passes, <code>false</code> if the chain is
     *         invalid
     * @throws ValidationException if the extension cannot be processed
     */
    public abstract boolean handleExtension(ValidationStatus validationStatus,
        X509Certificate cert, V3Extension extension, TransactionId tid) throws ValidationException;

    /**
     * Hands the extension with the given OID to its handler. A registered handler is called
     * whether or not the certificate contains the extension; it gets <code>null</code> then.
     * An extension without handler passes if it is non-critical and fails if it is critical.
     * A registered extension that cannot be parsed fails.
     *
     * @param oid the extension OID as dotted string
     * @param validationStatus the state of the validation
     * @param cert the certificate being validated
     * @param tid the transaction id for logging
     * @return <code>true</code> if the certificate passes
     * @throws ValidationException if the handler cannot process the extension
     */
    static boolean handleExtension(String oid, ValidationStatus validationStatus,
        X509Certificate cert, TransactionId tid) throws ValidationException {
        // The lookup comes before parsing, so an extension without a handler is never parsed. A
        // malformed unknown extension therefore still passes if it is non-critical.
        ExtensionHandler handler = (ExtensionHandler) handlers_.get(oid);
        if (handler == null) {
            // A null set of critical OIDs is read as no critical extensions, so the unknown OID
            // passes.
            Set criticalOids = cert.getCriticalExtensionOIDs();
            if (criticalOids != null && criticalOids.contains(oid)) {
                log_.info(tid, "Unknown critical extension " + oid + ".", null);
                return false;
            }
            log_.debug(tid, "Ignoring unknown non-critical extension " + oid + ".", null);
            return true;
        }

        V3Extension extension;
        try {
            // Parsing happens here, so a parse error turns into a failed certificate (false)
            // rather than a ValidationException.
            extension = cert.getExtension(ObjectID.getObjectID(oid));
        } catch (X509ExtensionInitException e) {
            log_.info(tid, "Cannot parse extension " + oid + ".", e);
            return false;
        }
        // The handler's verdict is returned unchanged, and a ValidationException thrown by the
        // handler propagates to the caller.
        return handler.handleExtension(validationStatus, cert, extension, tid);
    }
}
