package iaik.pki.pathvalidation;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectAltName;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Checks a certificate's subject DN and subjectAltName names against the permitted and excluded
 * subtrees of the validation state. The fields are overwritten on every handleExtension call, so
 * the name helpers always use the subtrees and transaction id of the most recent call.
 */
class SubjectAltNameHandler extends ExtensionHandler {

    /*
     * The excluded subtree
     */
    protected ExcludedSubtrees eSubtree_ = null;

    /*
     * The permitted subtree
     */
    protected PermittedSubtrees pSubtree_ = null;

    /*
     * The current transaction id, only needed for Logging
     */
    protected TransactionId tid_ = null;

    /**
     * Creates an instance of SubjectAltNameHandler
     *
     */
    protected SubjectAltNameHandler() {
    }

    /**
     * This method handles the SubjectAltName extension of
     * the given certificate.
     *
     * @param currentState holds the current ValidationStatus
     * @param cert the certificate whose subject DN is checked
     * @param extension the extension to evaluate
     * @param tid used for logging
     *
     * @return true, if the name constraints hold, else
     *         false
     */
    public boolean handleExtension(ValidationStatus currentState, 
        X509Certificate cert, V3Extension extension, TransactionId tid)
        throws ValidationException {
        log_.debug(tid, 
            "Applying NameConstraints to SubjectDN and SubjectAltName.", null);
        // Stored in fields because the per-name helpers and the default-case logging read them.
        tid_ = tid;
        eSubtree_ = currentState.getExcludedSubtrees();
        pSubtree_ = currentState.getPermittedSubtrees();
	Name subjectDN = (Name) cert.getSubjectDN();
	GeneralNames subjectAltName = null;

	// If extension is null or some other extension type, only the subject DN is checked.
	if (extension instanceof SubjectAltName) {
	    SubjectAltName subjectAltNameEx = (SubjectAltName) extension;
	    subjectAltName = subjectAltNameEx.getGeneralNames();
	}

	// Fails here only when both names are missing. With a null DN but a subjectAltName present,
	// the DN check below passes only when there are no directory-name constraints, because a null
	// Name is rejected otherwise.
	if (subjectDN == null) {
	    if (subjectAltName == null) {
		log_.info(tid, "Could not apply name constraints. " +
		    "Neither SubjectDN nor SubjectAltName present.", null);
		return false;
	    }
	} else {
	    // An empty subject DN is accepted only together with a critical subjectAltName extension.
	    // With no extension at all, checking continues.
	    if ((subjectDN.isEmpty() == true) && (extension != null) 
		&& (extension.isCritical() == false)) {
		log_.info(tid, "No SubjectDN, but SubjectAltName extension " +
		    "is not critical.", null);
		return false;
	    }
	}
        boolean result = true;
	// &= evaluates both checks without short-circuiting, and the result is false if either fails.
	result &= handleNameConstraint(subjectDN);
	if (subjectAltName != null) {
	    result &= handleNameConstraint(subjectAltName);
	} 
	return result;
    }

    /**
     * This method checks that the SubjectDN does not hold any name/value
     * pairs that would violate any constraint.
     *
     * @param sDN the SubjectDN
     *
     * @return true if and only if the given SubjectDN
     *         is inside the permitted subtree if there is any
     *         and is not inside the excluded subtree.
     */
    public boolean handleNameConstraint(Name sDN) {
	
	// If both directory-name constraint sets pass NameTrees.emptyCheck, only an emailAddress RDN
	// of the DN is checked, against the rfc822 constraints.
	if (NameTrees.emptyCheck(pSubtree_.directoryNameSet_) 
	    && NameTrees.emptyCheck(eSubtree_.directoryNameSet_)) {
	    //  No need to check DirectoryName constraints (permitted or excluded)
	    return sDN == null || sDN.getRDN(ObjectID.emailAddress) == null
		|| handleNameConstraintRFC822Name(sDN.getRDN(ObjectID.emailAddress));
	} else {
            return handleNameConstraintDirectoryName(sDN);
	}
    }

    /**
     * This method checks that the SubjectAltName does not hold any
     * names that violate a constraint.
     *
     * @param sAN the SubjectAltName extension
     *
     * @return true if and only if the given SubjectAltName
     *         holds only names that conform with all name constraints
     *         given in the certificate.
     */
    public boolean handleNameConstraint(GeneralNames sAN) {
	boolean result = true;
	// Every name is checked even after one has failed. An empty GeneralNames yields true.
	Enumeration names = sAN.getNames(); 
	while (names.hasMoreElements()) {
	    GeneralName name = (GeneralName) names.nextElement();
	    result &= handleNameConstraint(name.getName(), name.getType());
	} 
	return result;
    }

    /**
     * This method handles the RFC822Name of SubjectAltName.
     * It checks whether the given email address is valid with
     * respect to all name constraints given in the certificate.
     *
     * @param nameString the email address name string
     *
     * @return true if and only if the given email address nameString
     *         conforms to all name constraints given in the certificate
     *         for the RFC822Name
     */
    private boolean handleNameConstraintRFC822Name(String nameString) {
 	Collection currentConstraintSet = null;
	nameString = nameString.toLowerCase();
	String host = nameString.substring(nameString.indexOf('@') + 1);
	// Excluded subtrees are checked first, and any match rejects the address whatever the
	// permitted set holds. After that, a non-empty permitted set needs at least one match, while
	// an empty one allows anything.
	currentConstraintSet = eSubtree_.rfc822NameSet_;
	if (!NameTrees.emptyCheck(currentConstraintSet)) {
	    Iterator setIter = currentConstraintSet.iterator();
	    while (setIter.hasNext()) {
	        if (eSubtree_.checkRFC822Constraint(nameString, host, 
	            (String) setIter.next(), false)) {
	            return false; // this is excluded by some name constraint
	        }
	    }
	}
	boolean result = true;
	currentConstraintSet = pSubtree_.rfc822NameSet_;
	if (!NameTrees.emptyCheck(currentConstraintSet)) {
	    Iterator setIter = currentConstraintSet.iterator();
		while (setIter.hasNext()) {
		    if (pSubtree_.checkRFC822Constraint(nameString, host, 
		    	(String) setIter.next(), true)) {
			return true; // cool, we found one matching constraint
		    }
		}
		// if we reach here we did not find any matching constraint,
		// thus return false;
		result = false;
	} 
	return result;
    }

    /**
     * This method handles the DNSName of SubjectAltName.
     * It checks whether the given dns name is valid with
     * respect to all name constraints given in the certificate.
     *
     * @param nameString the dns name
     *
     * @return true if and only if the given dns name nameString
     *         conforms to all name constraints given in the certificate
     *         for the DNSName
     */
    private boolean handleNameConstraintDNSName(String nameString) {
 	Collection currentConstraintSet = null;
	// Same rule as for email: any excluded match rejects, and a non-empty permitted set needs one
	// match. Only the name is lower-cased.
	nameString = nameString.toLowerCase();
	currentConstraintSet = eSubtree_.dNSNameSet_;
	if (!NameTrees.emptyCheck(currentConstraintSet)) {
	    Iterator setIter = currentConstraintSet.iterator();
	    while (setIter.hasNext()) {
	        if (eSubtree_.checkDNSConstraint(nameString, 
	            (String) setIter.next(), false)) {
	            return false; 
                    // this is not allowed by some name constraint
	        }
	    }
	}
	boolean result = true;
	currentConstraintSet = pSubtree_.dNSNameSet_;
	if (!NameTrees.emptyCheck(currentConstraintSet)) {
	    Iterator setIter = currentConstraintSet.iterator();
	    while (setIter.hasNext()) {
	        if (pSubtree_.checkDNSConstraint(nameString, 
		    (String) setIter.next(), true)) {
		    return true; // cool, we found a matching constraint
		}
	    }
	    // if we reach here we did not find any matching constraint,
	    // thus return false;
	    result = false;
	} 
	return result;
    }

    /**
     * This method handles the DirectoryName of SubjectAltName.
     * It checks whether the given directory name is valid with
     * respect to all name constraints given in the certificate.
     *
     * @param name the name
     *
     * @return true if and only if the given directory name
     *	       conforms to all name constraints given in the certificate
     *     for the DirectoryName
     */
    private boolean handleNameConstraintDirectoryName(Name name) {
	Collection currentConstraintSet = null;
	if (name == null) {
	    return false;
	}

	// An email address held in the DN is checked against the rfc822 constraints. It is then
	// removed, so the directory-name comparison runs on the DN without it.
	String eMailString = name.getRDN(ObjectID.emailAddress);
	Name newName = null;
	if (eMailString != null) {
	    if (handleNameConstraintRFC822Name(eMailString) == false) {
	    	return false;
	    }
	    newName = removeEmailAddressFromDN(name);
	} else {
	    newName = name;
	}

	currentConstraintSet = eSubtree_.directoryNameSet_;
	// One excluded match rejects. If permitted directory names exist, checkDNConstraint must
	// accept the name.
	if (!NameTrees.emptyCheck(currentConstraintSet))
	    if (eSubtree_.checkDNConstraint(newName, currentConstraintSet))
		return false; // this is excluded by some name constraint

	currentConstraintSet = pSubtree_.directoryNameSet_;
	if (!NameTrees.emptyCheck(currentConstraintSet))
            if (!pSubtree_.checkDNConstraint(newName, currentConstraintSet))
                return false; // not confirm to any name constraint

	return true;
    }

    /**
     * This method handles the URI of SubjectAltName.
     * It checks whether the given uri is valid with
     * respect to all name constraints given in the certificate.
     *
     * @param nameString the uri
     *
     * @return true if and only if the given uri nameString
     *         conforms to all name constraints given in the certificate
     *         for the URI
     */
    private boolean handleNameConstraintURI(String nameString) {
 	Collection currentConstraintSet = null;
	// URIs are lower-cased before matching. IP addresses below are compared as given.
	// The constraints apply to the host part of the URI (RFC 5280 4.2.1.10).
	nameString = nameString.toLowerCase().replaceFirst("^[^:/?#]+://([^/?#@]*@)?([^/?#:]*).*$", "$2");
	currentConstraintSet = eSubtree_.uriSet_;
	if (!NameTrees.emptyCheck(currentConstraintSet)) {
	    Iterator setIter = currentConstraintSet.iterator();
	    while (setIter.hasNext()) {
	        if (eSubtree_.checkURIConstraint(nameString,
                    (String) setIter.next())) {
	            return false; // this one is excluded
	        }
	    }
	}
	boolean result = true;
	currentConstraintSet = pSubtree_.uriSet_;
	if (!NameTrees.emptyCheck(currentConstraintSet)) {
	    Iterator setIter = currentConstraintSet.iterator();
	    while (setIter.hasNext()) {
	        if (pSubtree_.checkURIConstraint(nameString, 
		    (String) setIter.next())) { 
		    return true; // cool, we found one constraint
		}
	    }
	    // if we reach here we did not find any matching constraint,
	    // thus return false;
	    result = false;
	}
	return result;
    }

    /**
     * This method handles the IPAddress of SubjectAltName.
     * It checks whether the given IP address is valid with
     * respect to all name constraints given in the certificate.
     *
     * @param nameString the ip addrress
     *
     * @return true if and only if the given ip address nameString
     *         conforms to all name constraints given in the certificate
     *         for the IPAddress
     */
    private boolean handleNameConstraintIPAddress(String nameString) {
 	Collection currentConstraintSet = null;
	currentConstraintSet = eSubtree_.iPAddressSet_;
	if (!NameTrees.emptyCheck(currentConstraintSet)) {
	    Iterator setIter = currentConstraintSet.iterator();
	    while (setIter.hasNext()) {
		if (eSubtree_.checkIPAddressConstraint(nameString, 
		    (String) setIter.next())) {
		    return false; // this one is excluded
		}
	    }
	}
	boolean result = true;
	currentConstraintSet = pSubtree_.iPAddressSet_;
	if (!NameTrees.emptyCheck(currentConstraintSet)) {
	    Iterator setIter = currentConstraintSet.iterator();
	    while (setIter.hasNext()) {
		if (pSubtree_.checkIPAddressConstraint(nameString, 
		    (String) setIter.next())) {
		    return true; // cool, we found one constraint
		}
	    }
	    // if we reach here we did not find any matching constraint,
	    // thus return false;
	    result = false;
	}
	return result;
    }

    /*
     * This method delegates the handling of the name constraint
     * to the specific methods depending on the GeneralName type.
     *
     */
    private boolean handleNameConstraint(Object name, int type) {
	boolean result = true;
	// The name object must be a String for rfc822, DNS, URI and IP names and a Name for directory
	// names, or the cast throws ClassCastException. Other types have no constraints here.
	switch (type) {
        case GeneralName.rfc822Name:
	    result &= handleNameConstraintRFC822Name((String) name);
			break;
	case GeneralName.dNSName:
	    result &= handleNameConstraintDNSName((String) name);
			break;
	case GeneralName.directoryName:
	    result &= handleNameConstraintDirectoryName((Name) name);
			break;
	case GeneralName.uniformResourceIdentifier:
	    result &= handleNameConstraintURI((String) name);
            break;
	case GeneralName.iPAddress:
	    result &= handleNameConstraintIPAddress((String) name);
			break;
	default: {
	    // name types without constraints are not restricted
	    log_.debug(tid_, 
		"Invalid GeneralName type for SubjectAltName extension: "
		    + type, null);  
	}
	}
	return result;
    }


    /**
     * Remove the emailAddress RDN from a DName.
     *
     */
     public Name removeEmailAddressFromDN(Name name) {
         Name retName = null;
         try {
             // The DN is copied through its ASN.1 encoding, so removeRDN does not change the
             // caller's Name. If encoding fails, the original is returned with its email RDN still
             // in it.
             retName = new Name(name.toASN1Object());
             
         } catch (CodingException exc) {
             return name;
         }
         if (retName.removeRDN(ObjectID.emailAddress)) {
            log_.debug(tid_, "Removed EmailAddress from DirectoryName.", null);
         }
         return retName;
     }


}
