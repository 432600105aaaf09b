package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIModule;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.store.revocation.SupplementalRevocationSources;

import java.util.Date;
import java.util.List;

/**
 * Validates certification paths.
 */
public interface Validator {

    /**
     * Validates a chain.
     *
     * @param chain the chain: <code>CertInfo</code> objects, the end entity first and the trust
     *        anchor last; all but the first are <code>CertIssuer</code> objects
     * @param date the validation date
     * @param pkiModule the module the validation runs for; it validates the signers of
     *        revocation information
     * @param rProfile the revocation settings
     * @param supplementalRevocationData CRLs and OCSP responses given by the caller
     * @param noCheck <code>true</code> if the status of the last certificate is not checked
     * @param tid the transaction id for logging
     * @return the validation result
     * @throws PKIException if the validation cannot be performed
     */
    ValidationResult validateChain(List chain, Date date, PKIModule pkiModule,
        RevocationProfile rProfile, SupplementalRevocationSources supplementalRevocationData,
        boolean noCheck, TransactionId tid) throws PKIException;
}
