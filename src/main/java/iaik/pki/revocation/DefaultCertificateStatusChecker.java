/*
 * Dispatches a revocation status query to one handler per source type ("crl" and "ocsp" are
 * registered at construction). The handlers are tried in the order given by the revocation profile
 * until one returns a final answer. configure must be called once before getCertificateStatus, and
 * it forwards the same configuration to every registered handler. The revocation source store is
 * also passed on to each handler, so all handlers share it.
 */
package iaik.pki.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIRuntimeException;
import iaik.pki.store.revocation.RevocationSourceStore;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class DefaultCertificateStatusChecker implements CertificateStatusChecker {

    /**
     * The log utility.
     */
    protected static Log log_ = LogFactory.getLog("pki");

    /**
     * This field is set only by the first configure call; it stays null until then, and
     * getCertificateStatus rejects calls while it is null.
     */
    protected RevocationConfiguration config_;

    /**
     * Collects one status checking handler for each source type.
     */
    protected Map statusCheckingHandler_;

    /**
     * Registering a handler under a type that already has one replaces it, so at most one handler
     * exists per source type.
     */
    public DefaultCertificateStatusChecker() throws StatusCheckingException {
        statusCheckingHandler_ = new HashMap();
        addStatusCheckingHandler("crl",
                new CRLCertificateStatusChecker());
        addStatusCheckingHandler("ocsp",
                new OCSPCertificateStatusChecker());
    }

    /**
     * Only handlers registered at the time of this call receive the store; a handler added later
     * through addStatusCheckingHandler does not get it.
     */
    public void setRevocationSourceStore(RevocationSourceStore store) {
        for (Iterator i = statusCheckingHandler_.values().iterator(); i
                .hasNext();) {
            CertificateStatusChecker csc = (CertificateStatusChecker) i.next();
            csc.setRevocationSourceStore(store);
        }
    }

    public synchronized void configure(RevocationConfiguration config) throws StatusCheckingException {
        if (config == null) {

            throw new NullPointerException("Can't configure with null");
        }

        // config_ is assigned before the handlers are configured, so if a handler throws, this
        // object still counts as configured and a retry fails with the "configured twice"
        // exception.
        if (config_ == null) {

            config_ = config;

        } else {

            throw new StatusCheckingException("Same object mustn't be "
                    + "configured twice", null, getClass().getName() + ":1");
        }

        CertificateStatusChecker csc;
        for (Iterator i = statusCheckingHandler_.values().iterator(); i
                .hasNext();) {
            csc = (CertificateStatusChecker) i.next();
            csc.configure(config);
        }
    }

    public RevocationStatus getCertificateStatus(X509Certificate certificate, boolean caBooleanSet,
            X509Certificate issuerCertificate, PublicKey issuerPublicKey, Date concernedDate, String chainingMode,
            SupplementalRevocationSources supplementalRevocationSources, RevocationTrustProfile tProfile,
            RevocationProfile rProfile, TransactionId tid) throws X509ExtensionException, StatusCheckingException {

        if (config_ == null) {

            throw new StatusCheckingException(
                    "Status checking not yet configured", null, getClass()
                    .getName() + ":2");
        }

        if (rProfile == null) {

            throw new NullPointerException("profile mustn't be null");
        }

        RevocationStatus certificateStatus = null;
        /*
         * The order in which the certificate status shall be determined.
         */
        String[] serviceOrder = rProfile.getPreferredServiceOrder(certificate);

        // Types in the profile's order that have no registered handler are logged and skipped. If
        // the profile lists no known type, the loop below never runs and the method returns the
        // NoServiceConfigured fallback.
        ArrayList certificateCheckerList = new ArrayList(2);
        {
            /*
             * Determine the status checkers in the order given by the profile.
             */
            CertificateStatusChecker checker;
            for (int i = 0; i < serviceOrder.length; i++) {
                checker = (CertificateStatusChecker) statusCheckingHandler_
                        .get(serviceOrder[i]);
                if (checker != null) {
                    certificateCheckerList.add(checker);
                } else {
                    log_.warn(tid, "No serivce configured for "
                            + serviceOrder[i] + ", ... ignored", null);
                }
            }
        }

        CertificateStatusChecker currentStatusChecker;
        for (Iterator i = certificateCheckerList.iterator(); i.hasNext();) {

            currentStatusChecker = (CertificateStatusChecker) i.next();

            try {

                // Each handler receives the same arguments, including the transaction id that is
                // used for logging.
                RevocationStatus status = currentStatusChecker.getCertificateStatus(certificate, caBooleanSet,
                        issuerCertificate, issuerPublicKey, concernedDate, chainingMode,
                        supplementalRevocationSources, tProfile, rProfile, tid);
                // a checker that had no service to ask keeps the reason of an earlier one that looked
                if ((certificateStatus == null) || !(status instanceof RevocationStatusUnknown)
                        || !"NoServiceConfigured".equals(((RevocationStatusUnknown) status).getUnknownReason())) {
                    // A later status replaces an earlier one unless it is Unknown with reason
                    // NoServiceConfigured. For example, if CRL returns Unknown with some reason R
                    // and OCSP then returns Unknown with NoServiceConfigured, the result keeps
                    // reason R.
                    certificateStatus = status;
                }

                // Valid and Invalid end the search, and so does Unknown with reason
                // CertificateOnHold; any other Unknown lets the next handler try.
                if ((certificateStatus.getStatusCode() == "Valid")
                        || (certificateStatus.getStatusCode() == "Invalid")) {

                    log_.debug(tid, "Revocation status checked", null);
                    break;
                } else if (certificateStatus.getStatusCode() == "Unknown") {
                    if (((RevocationStatusUnknown) certificateStatus).getUnknownReason() == "CertificateOnHold") {

                        log_.debug(tid, "Revocation status checked", null);
                        break;
                    }
                }

                // Trying next source
            } catch (StatusCheckingException ex) {

                // A failing handler leaves certificateStatus unchanged, so the status from an
                // earlier handler, if any, is still returned.
                log_.error(tid, "Error getting certificate status ("
                        + ex.getMessage() + "). Trying next service.", null);
            }
        }

        if (certificateStatus == null) {

            // The fallback is dated with concernedDate, the time the query is about.
            certificateStatus = new Unknown(concernedDate,
                    "NoServiceConfigured");
        }
        return certificateStatus;
    }

    public void addStatusCheckingHandler(String type,
            CertificateStatusChecker handler) {

        // Only source types listed in RevocationSourceTypes.ALL are accepted, and an unknown type
        // throws at runtime.
        if (!RevocationSourceTypes.ALL.contains(type)) {

            throw new PKIRuntimeException(
                    "Illegal revocation source type " + type, null,
                    getClass().getName() + ":1");
        }

        statusCheckingHandler_.put(type, handler);
    }
}
