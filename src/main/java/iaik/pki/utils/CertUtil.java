/*
 * Static helpers that decide whether one certificate may have issued another, and that pull names
 * and addresses out of certificates. The two checkIssuers methods filter candidates by calling
 * checkIssuer for each: either CertInfo entries, turned into CertIssuer objects through the
 * CertInfoStore, or existing CertIssuer objects. checkIssuer tests the authority key identifier,
 * comparing names through NameUtils and getName, and then the validity through checkValidity.
 * checkPKIXChainNaming is the separate name test that checkIssuer leaves out. No state is kept
 * besides the shared debug log.
 */
package iaik.pki.utils;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.certinfo.CertIssuer;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.math.BigInteger;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Helper methods for certificates.
 */
public class CertUtil {

	/**
	 * Log for debug messages.
	 */
	protected static Log log_ = LogFactory.getLog("pki");

	/**
	 * Holds only static methods, so no instance is needed.
	 */
	private CertUtil() {
	}

	/**
	 * Returns the SHA-1 fingerprint of the given certificate as hex string without separators.
	 * It identifies the certificate in the directory stores and in the maps of alternative
	 * distribution points.
	 *
	 * @param cert the certificate
	 * @return the hex encoded SHA-1 fingerprint
	 */
	public static String getFingerPrintSHA(X509Certificate cert) {
		// The empty separator joins the hex digits of the bytes directly, so the 20-byte SHA-1
		// digest gives a 40-character string.
		return Util.toString(cert.getFingerprintSHA(), "");
	}

	/**
	 * Checks whether the issuer name of the subject certificate equals the subject name of the
	 * issuer certificate, after normalization.
	 *
	 * @param issuer the possible issuer certificate
	 * @param subject the certificate whose issuer is searched
	 * @return <code>true</code> if the names chain
	 * @throws UtilsException if a name cannot be normalized
	 */
	public static boolean checkPKIXChainNaming(X509Certificate issuer, X509Certificate subject)
		throws UtilsException {
		// Both names go through the same normalization, so names that differ only in case, spacing
		// or the order of a multi-valued RDN still chain.
		String subjectIssuer = NameUtils.getNormalizedName((Name) subject.getIssuerDN());
		String issuerSubject = NameUtils.getNormalizedName((Name) issuer.getSubjectDN());
		return subjectIssuer.equals(issuerSubject);
	}

	/**
	 * Checks whether a certificate can be the issuer of another one, by the key identifiers
	 * and, if a date is given, by the validity of the issuer at that date. The names are not
	 * compared.
	 * <p>
	 * The rules of the key identifier check are those of the path validation: a subject
	 * without authority key identifier is accepted only if it is self-issued; a key identifier
	 * must equal the subject key identifier of the issuer; without key identifier, the
	 * authority cert issuer and serial number must name the issuer certificate. If the
	 * extensions cannot be parsed, the key identifiers are not checked.
	 * </p>
	 *
	 * @param issuer the possible issuer certificate
	 * @param cert the certificate whose issuer is searched
	 * @param selfIssued whether <code>cert</code> is self-issued
	 * @param date the date at which the issuer must be valid, or <code>null</code> to skip the
	 *        validity check
	 * @param tid the transaction id for logging
	 * @return <code>true</code> if <code>issuer</code> can be the issuer of <code>cert</code>
	 */
	public static boolean checkIssuer(X509Certificate issuer, X509Certificate cert,
		boolean selfIssued, Date date, TransactionId tid) {
		try {
			// Reading an extension may throw X509ExtensionInitException; it is caught below, and
			// then the key identifier test is skipped instead of rejecting the issuer.
			AuthorityKeyIdentifier aki =
				(AuthorityKeyIdentifier) cert.getExtension(AuthorityKeyIdentifier.oid);
			if (aki == null) {
				// A self-issued certificate without an authority key identifier goes straight on
				// to the validity check.
				if (!selfIssued) {
					log_.debug(tid, "Issuer rejected: no AuthorityKeyIdentifier in certificate.", null);
					return false;
				}
			} else {
				byte[] keyId = aki.getKeyIdentifier();
				// A key identifier wins: when it is present, the authority cert issuer and serial
				// number are not looked at, even if they are set too.
				if (keyId != null) {
					SubjectKeyIdentifier ski =
						(SubjectKeyIdentifier) issuer.getExtension(SubjectKeyIdentifier.oid);
					// An issuer without a subject key identifier is rejected whenever the subject
					// names a key identifier.
					if (ski == null || !Arrays.equals(keyId, ski.get())) {
						log_.debug(tid, "Issuer rejected: key identifiers don't match.", null);
						return false;
					}
				} else {
					// Only the first directoryName counts, so an authority cert issuer holding
					// other name types only gives null and a rejection.
					Name authorityCertIssuer = getName(aki.getAuthorityCertIssuer());
					BigInteger serialNumber = aki.getAuthorityCertSerialNumber();
					if (authorityCertIssuer == null || serialNumber == null) {
						log_.debug(tid, "Issuer rejected: AuthorityKeyIdentifier names no key "
							+ "identifier and no issuer with serial number.", null);
						return false;
					}
					String akiIssuer = NameUtils.getNormalizedName(authorityCertIssuer);
					// The authority cert issuer names the CA that issued the issuer certificate,
					// so it is compared with the issuer's issuer name, while the serial number is
					// that of the issuer certificate itself.
					String issuerIssuer = NameUtils.getNormalizedName((Name) issuer.getIssuerDN());
					if (!akiIssuer.equals(issuerIssuer)
						|| !serialNumber.equals(issuer.getSerialNumber())) {
						log_.debug(tid, "Issuer rejected: AuthorityCertIssuer and serial number "
							+ "don't match the issuer certificate.", null);
						return false;
					}
				}
			}
		} catch (X509ExtensionInitException e) {
			// No return here, so an unparsable extension leaves only the validity check to decide.
			log_.debug(tid, "Key identifiers not checked, extension cannot be parsed: "
				+ e.getMessage(), null);
		} catch (UtilsException e) {
			// A name that cannot be normalized always rejects, unlike an unparsable extension.
			log_.debug(tid, "Issuer rejected: names cannot be compared: " + e.getMessage(), null);
			return false;
		}

		// checkValidity returns 0 only for a valid certificate, so both expired (-1) and not yet
		// valid (1) reject; with a null date every issuer that passed the key test is accepted.
		if (date != null && checkValidity(issuer, date, tid) != 0) {
			log_.debug(tid, "Issuer rejected: not valid at " + date + ".", null);
			return false;
		}
		return true;
	}

	/**
	 * Returns the candidates that pass {@link #checkIssuer(X509Certificate, X509Certificate,
	 * boolean, Date, TransactionId)} as issuers of the given certificate. Each is created as
	 * {@link CertIssuer} with status 2 (key identifiers checked) through the given store.
	 * Candidates that cannot be loaded or created are left out.
	 *
	 * @param candidates the possible issuers
	 * @param cert the certificate whose issuers are searched
	 * @param selfIssued whether <code>cert</code> is self-issued
	 * @param infoStore the store that creates the <code>CertIssuer</code> objects
	 * @param date the date at which the issuers must be valid, or <code>null</code>
	 * @param tid the transaction id for logging
	 * @return a Set of <code>CertIssuer</code> objects, never <code>null</code>
	 */
	public static Set checkIssuers(CertInfo[] candidates, X509Certificate cert, boolean selfIssued,
		CertInfoStore infoStore, Date date, TransactionId tid) {
		Set issuers = new HashSet();
		for (int i = 0; i < candidates.length; i++) {
			try {
				// Both loading the certificate and createCertIssuer may throw
				// CertInfoStoreException; the catch skips just that candidate and the loop goes
				// on, so an empty array or all failures give an empty set.
				X509Certificate candidate = candidates[i].getCertificate(tid);
				if (checkIssuer(candidate, cert, selfIssued, date, tid)) {
					issuers.add(infoStore.createCertIssuer(candidates[i], 2, tid));
				}
			} catch (CertInfoStoreException e) {
				log_.debug(tid, "Issuer candidate skipped: " + e.getMessage(), null);
			}
		}
		return issuers;
	}

	/**
	 * Returns the given issuers that pass {@link #checkIssuer(X509Certificate, X509Certificate,
	 * boolean, Date, TransactionId)} for the given certificate. Issuers that cannot be loaded are
	 * left out.
	 *
	 * @param issuers a Set of <code>CertIssuer</code> objects
	 * @param cert the certificate whose issuers are searched
	 * @param selfIssued whether <code>cert</code> is self-issued
	 * @param date the date at which the issuers must be valid, or <code>null</code>
	 * @param tid the transaction id for logging
	 * @return a new, modifiable Set of <code>CertIssuer</code> objects
	 */
	public static Set checkIssuers(Set issuers, X509Certificate cert, boolean selfIssued, Date date,
		TransactionId tid) {
		// The given set is only read; the result is a new set holding the same CertIssuer objects
		// that passed.
		Set checked = new HashSet();
		Iterator it = issuers.iterator();
		while (it.hasNext()) {
			CertIssuer issuer = (CertIssuer) it.next();
			try {
				if (checkIssuer(issuer.getCertificate(tid), cert, selfIssued, date, tid)) {
					checked.add(issuer);
				}
			} catch (CertInfoStoreException e) {
				log_.debug(tid, "Issuer skipped: " + e.getMessage(), null);
			}
		}
		return checked;
	}

	/**
	 * Checks the validity of a certificate at the given date.
	 *
	 * @param cert the certificate
	 * @param date the date
	 * @param tid the transaction id for logging
	 * @return 0 if the certificate is valid, -1 if it is expired and 1 if it is not yet valid
	 */
	public static int checkValidity(X509Certificate cert, Date date, TransactionId tid) {
		try {
			// checkValidity throws for a date outside the validity period, and the two exception
			// types are mapped to the signed result.
			cert.checkValidity(date);
			return 0;
		} catch (CertificateExpiredException e) {
			log_.debug(tid, "Certificate expired at " + date + ".", null);
			return -1;
		} catch (CertificateNotYetValidException e) {
			log_.debug(tid, "Certificate not yet valid at " + date + ".", null);
			return 1;
		}
	}

	/**
	 * Returns the email addresses of a certificate (emailAddress attributes of the subject and
	 * rfc822Name alternative names), in lower case and trimmed.
	 *
	 * @param cert the certificate
	 * @return a Collection of Strings without duplicates, never <code>null</code>
	 */
	public static Collection getEmailAddresses(X509Certificate cert) {
		// The Set removes duplicates after lower-casing and trimming, so two addresses that differ
		// only in case or surrounding blanks are returned once.
		Set emailAddresses = new HashSet();
		String[] addresses = cert.getEmailAddresses();
		for (int i = 0; i < addresses.length; i++) {
			emailAddresses.add(addresses[i].toLowerCase().trim());
		}
		return emailAddresses;
	}

	/**
	 * Returns the uniformResourceIdentifier names of the given general names, in order.
	 *
	 * @param generalNames the general names, may be <code>null</code>
	 * @return a List of Strings, never <code>null</code>
	 */
	public static List getURLs(GeneralNames generalNames) {
		List urls = new ArrayList();
		if (generalNames == null) {
			return urls;
		}
		Enumeration names = generalNames.getNames();
		while (names.hasMoreElements()) {
			GeneralName name = (GeneralName) names.nextElement();
			// Other name types, such as directoryName or dNSName, are skipped without notice.
			if (name.getType() == GeneralName.uniformResourceIdentifier) {
				urls.add(name.getName());
			}
		}
		return urls;
	}

	/**
	 * Returns the first directoryName of the given general names.
	 *
	 * @param generalNames the general names, may be <code>null</code>
	 * @return the name, or <code>null</code> if there is no directoryName
	 */
	public static Name getName(GeneralNames generalNames) {
		if (generalNames == null) {
			return null;
		}
		Enumeration names = generalNames.getNames();
		while (names.hasMoreElements()) {
			GeneralName name = (GeneralName) names.nextElement();
			// Returns at the first match, so later directoryNames are never seen; checkIssuer
			// relies on this for the authority cert issuer.
			if (name.getType() == GeneralName.directoryName) {
				return (Name) name.getName();
			}
		}
		return null;
	}
}
