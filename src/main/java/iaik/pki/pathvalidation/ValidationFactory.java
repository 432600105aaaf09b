package iaik.pki.pathvalidation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.revocation.CertificateStatusCheckerFactory;
import iaik.pki.revocation.StatusCheckingException;

/**
 * This singleton class can be used to retrieve a Validator instance 
 * for a given configuration. It also holds a CertificateStatusCheckerFactory 
 * which supplies the status checker used by the created validators.
 */
public class ValidationFactory {
    protected static Log log_ = LogFactory.getLog("pki");

    /**
     * This is the instance of this class (the singleton pattern)
     */
    protected static ValidationFactory instance_;
    
    /**
     * This is the validation configuration
     */
    protected ValidationConfiguration config_;
    
    /**
     * This is the CertificateStatusCheckerFactory instance
     */
    protected CertificateStatusCheckerFactory statusCheckerFactory_;


    /**
     * Creates an instance of ValidationFactory.
     */
    protected ValidationFactory() {
    }

        
    /**
     * Get an instance of the ValidationFactory.
     *
     * @return the ValidationFactory instance
     */
    public static ValidationFactory getInstance() {
        // Lazily created singleton. The null check inside the synchronized block keeps two threads
        // from both creating an instance.
        if (instance_ == null) {
            synchronized (ValidationFactory.class) {
                if (instance_ == null) {
                    instance_ = new ValidationFactory();
                }
            }
        }
        return instance_;
    }
    
    /**
     * Configure the ValidationFactory. This method must be called before 
     * the getPathValidator() method can be used.
     */
    public synchronized void configure(ValidationConfiguration config,
            CertificateStatusCheckerFactory statusCheckerFactory, 
            TransactionId tid) {
        // Calling this again replaces the configuration and factory for validators created
        // afterwards.
        if (config == null) {
            throw new java.lang.NullPointerException(
                    "Valdiation configuration must not be null.");
        }
        if (statusCheckerFactory == null) {
	    throw new java.lang.NullPointerException(
                    "CertificateStatusChecker must not be null.");
	}

        config_ = config;
        statusCheckerFactory_ = statusCheckerFactory;
        log_.debug(tid, "Validation factory successfully configured.", null);
    }
    
    /**
     * Create a Validator configured for this profile.
     *
     * @param profile the validator profile
     * @param tid the transaction id, needed for logging
     * @throws java.lang.NullPointerException if the profile is null
     * @throws iaik.pki.pathvalidation.ValidationException if something 
     * goes wrong
     * @throws iaik.pki.revocation.StatusCheckingException if something 
     * goes wrong
     */
    public synchronized Validator getPathValidator(ValidationProfile profile, 
            TransactionId tid) 
             throws ValidationException, StatusCheckingException {
        if (profile == null) {             
	    throw new java.lang.NullPointerException(
                        "Validation profile must not be null.");
        } 
        // Each call builds a new validator with its own status checker. Before configure has run,
        // statusCheckerFactory_ is null and line 939 throws a NullPointerException.
        ValidatorImpl validator = new ValidatorImpl(profile);      
        validator.configure(config_, tid);
        validator.setCertificateStatusChecker(statusCheckerFactory_.
                getCertificateStatusChecker());
        return validator;
    }
}
