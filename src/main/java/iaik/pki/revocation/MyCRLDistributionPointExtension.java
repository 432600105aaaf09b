package iaik.pki.revocation;

import iaik.asn1.ASN1Type;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;

import java.util.List;

/**
 * Implementation of a CRL distribution point.
 */
class MyCRLDistributionPointExtension {
    /**
     * Debug object.
     */
    protected static Log log_ = LogFactory.getLog("pki");

    /**
     * URL extracted from the CRL DP.
     */
    protected String url_;

    /**
     * All URLs extraced from the CRL DP.
     */
    protected List urls_;

    /**
     * Normalized issuer derived from the CRL DP.
     */
    protected String issuer_;

    /**
     * Issuer distinguished name from CRL DP (may be <code>null</code>).
     */
    protected Name issuerDN_;

    /**
     * Reasons from the CRL DP.
     */
    protected int reasonCode_;

    /**
     * The distribution point name from the CRL DP.
     */
    protected ASN1Type dpName_;

    /**
     * Whether this is an alternative distribution point.
     */
    protected boolean isAlternativeDistributionPoint_;

    /**
     * Creates a new instance from the given <code>URL</code> and <code>reasonCode</code>.
     *
     * @param url          the URL for the just created CDP
     * @param reasonCode   the reasonCode for the just created CDP
     * @param tid          for debug output
     */
    MyCRLDistributionPointExtension(String url, int reasonCode, TransactionId tid) {
        super();
        // The URL is rejected eagerly, so getUrl never returns null for this form. The tid
        // argument is not used.
        if (url == null) {
            throw new NullPointerException("Url must not be null");
        }
        url_ = url;
        reasonCode_ = reasonCode;
        // Only the two URL-based constructors set this flag. The DistributionPoint constructor
        // leaves it false. No issuer is given here, so issuer_, issuerDN_, urls_ and dpName_ stay
        // null, and getUrls returns null.
        isAlternativeDistributionPoint_ = true;
        return;
    }

    /**
     * Creates a new instance from the given arguments.
     *
     * @param alternativeDistributionPointUrl  the alternative distribution point url
     * @param dpURLs                           all URLs
     * @param issuerDN                         the issuer DN
     * @param reasonCode                       the reason code
     * @param tid                              for debug output
     */
    MyCRLDistributionPointExtension(String alternativeDistributionPointUrl,
                                    List dpURLs,
                                    Name issuerDN,
                                    int reasonCode,
                                    TransactionId tid) {
        super();
        if (alternativeDistributionPointUrl == null) {
            throw new NullPointerException("Url must not be null");
        }
        url_ = alternativeDistributionPointUrl;
        // The list is kept by reference and may be null. Later changes by the caller show through
        // getUrls.
        urls_ = dpURLs;
        if (issuerDN != null) {
            issuerDN_ = issuerDN;
            try {
                issuer_ = NameUtils.getNormalizedName(issuerDN);
            } catch (UtilsException e) {
                // Normalization failure falls back to the raw DN string, so issuer_ is non-null
                // whenever an issuer DN was passed.
                issuer_ = issuerDN.getName();
            }
        }
        reasonCode_ = reasonCode;
        isAlternativeDistributionPoint_ = true;
        return;
    }

    /**
     * Creates a new instance from the given <code>DistributionPoint</code> argument.
     *
     * @param dp               the DistributionPoint to build this CDP from
     * @param tid          for debug output
     * @exception StatusCheckingException  if an error occurs while handling the CDP.
     */
    MyCRLDistributionPointExtension(iaik.asn1.structures.DistributionPoint dp, TransactionId tid) throws StatusCheckingException {
        super();
        if (dp == null) {
            throw new NullPointerException("Distribution point must not be null.");
        }

        final ASN1Type dpName = dp.getDistributionPointName();
        boolean warn = true;
        if (dpName != null) {
            dpName_ = dpName;
            // Only a GeneralNames name yields URLs. Other name forms are kept in dpName_ but leave
            // urls_ and url_ null.
            if ((Object)dpName instanceof GeneralNames) {
                urls_ = CertUtil.getURLs((GeneralNames)(Object)dp.getDistributionPointName());
                // An empty URL list leaves url_ null while urls_ is an empty list rather than
                // null.
                if (!urls_.isEmpty()) {
                    warn = false;
                    url_ = (String)urls_.get(0);
                }
            }
        }
        // A missing or non-URL name only logs a warning. The instance is still built and getUrl
        // returns null.
        if (warn) {
            log_.warn(tid, "Only URL distribution points supported. " +
                      "Continuing anyway; maybe a supplemental CRL is available.",
                      null);
        }

        /*
        Compute the issuer
         */

        final Name name = CertUtil.getName(dp.getCrlIssuer());
        // When no issuer name is derived, both issuer fields stay null.
        if (name != null) {
            issuerDN_ = name;
            try {
                issuer_ = NameUtils.getNormalizedName(name);
            } catch (UtilsException e) {
                // Only issuerDN_ is set on failure; issuer_ stays null, so equals and hashCode
                // treat this point as having no issuer.
                log_.warn(tid, "Error normalizing issuer.", e);
            }
        }

        /*
        Extract the reason code
         */

        reasonCode_ = dp.getReasonFlags();

        return;
    }

    /**
     * Returns the extracted first URL.
     *
     * @return  the first extracted URL, or <code>null</code> if no URL was found
     */
    String getUrl() {
        return url_;
    }

    /**
     * Returns the extracted URLs.
     *
     * @return  all URLs extracted from the CDP.
     */
    List getUrls() {
        return urls_;
    }

    /**
     * Returns the computed normalized issuer name of the DistributionPoint that corresponds to this CDP.
     *
     * @return  the computed normalized issuer name of the DistributionPoint that corresponds to this CDP.
     */
    String getNormalizedIssuerName() {
        return issuer_;
    }

    /**
     * Returns the issuer distinguished name of the DistributionPoint that corresponds to this CDP.
     *
     * @return  the issuer distinguished name, or <code>null</code> if none is set.
     */
    Name getIssuerDN() {
        return issuerDN_;
    }

    /**
     * Returns the ReasonCodes from the corresponding DistributionPoint.
     *
     * @return the ReasonCodes from the corresponding DistributionPoint.
     */
    int getReasonFlags() {
        return reasonCode_;
    }

    /**
     * Returns the distribution point name from the corresponding DistributionPoint.
     *
     * @return the distribution point name from the corresponding DistributionPoint
     */
    ASN1Type getDistributionPointName() {
        return dpName_;
    }

    /**
     * Indicates whether some other object is equal to this one.
     * The result is <code>true</code> if and only if the argument is not <code>null</code>, is a
     * MyCRLDistributionPointExtension object, and all of its fields are equal.
     * @param other  the reference object with which to compare.
     * @return <code>true</code> if this object is the same as the <code>obj</code> argument; <code>false</code> otherwise.
     */
    public boolean equals(Object other) {
        // Compares reason flags, first URL, normalized issuer and DP name only. urls_, issuerDN_
        // and the alternative flag are ignored, so an alternative point can equal a DP-based one.
        // A null argument fails instanceof.
        if (!(other instanceof MyCRLDistributionPointExtension)) {
            return false;
        }
        final MyCRLDistributionPointExtension ext = (MyCRLDistributionPointExtension)other;
        if (reasonCode_ != ext.getReasonFlags()) {
            return false;
        }
        if (url_ == null) {
            if (ext.getUrl() != null) {
                return false;
            }
        }
        else if (!url_.equals(ext.getUrl())) {
            return false;
        }
        if (issuer_ == null) {
            if (ext.getNormalizedIssuerName() != null) {
                return false;
            }
        }
        else {
            if (!issuer_.equals(ext.getNormalizedIssuerName())) {
                return false;
            }
        }
        if (dpName_ == null) {
            if (ext.getDistributionPointName() != null) {
                return false;
            }
        }
        else {
            if (!dpName_.equals(ext.getDistributionPointName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the hash code value for this object.
     *
     * @return a hash code value for this object
     */
    public int hashCode() {
        // Uses a subset of the fields equals compares, which keeps it consistent with equals.
        // Example: url "a" (hash 97), reason 2, no issuer gives 99. Sums wrap on int overflow.
        int rv = (url_ == null) ? reasonCode_ : url_.hashCode() + reasonCode_;
        rv = (issuer_ == null) ? rv : issuer_.hashCode() + rv;
        return rv;
    }

    /**
     * Returns whether this CDP is an alternative distribution point (i.e. without a corresponding DistributionPoint).
     *
     * @return  <code>true</code>, if this CDP is an alternative distribution point,
     *          <code>false</code> if this CDP corresponds to a DistributionPoint.
     */
    public boolean getIsAlternativeDistributionPoint() {
        return isAlternativeDistributionPoint_;
    }

    /**
     * Returns a string-representation of this CDP.
     *
     * @return a string representation of this CDP, i.e. issuer, URL, reason code.
     */
    public String toString() {
        // Null fields are printed as "null".
        final StringBuffer sb = new StringBuffer("URL: ");
        sb.append(url_);
        sb.append("; ReasonFlags: ");
        sb.append(reasonCode_);
        sb.append(" ;Issuer: ");
        sb.append(issuer_);
        return sb.toString();
    }
}
