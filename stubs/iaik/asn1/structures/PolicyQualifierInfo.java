/* Stand-in for the outside toolkit class iaik.asn1.structures.PolicyQualifierInfo: only the
   members this project calls, backed by Bouncy Castle
   (org.bouncycastle.asn1.x509.PolicyQualifierInfo, UserNotice, NoticeReference). */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.NoticeReference;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.UserNotice;

/**
 * One policy qualifier: a CPS URI or a user notice. Compared by value.
 */
public class PolicyQualifierInfo {

    private final org.bouncycastle.asn1.x509.PolicyQualifierInfo info_;

    /** The user notice, null for other qualifiers. */
    private final UserNotice notice_;

    /**
     * Decodes a policy qualifier.
     *
     * @param obj the PolicyQualifierInfo as ASN.1 SEQUENCE
     * @throws CodingException if obj is no PolicyQualifierInfo
     */
    public PolicyQualifierInfo(ASN1Object obj) throws CodingException {
        try {
            info_ = org.bouncycastle.asn1.x509.PolicyQualifierInfo.getInstance(obj.toASN1Primitive());
            notice_ = PolicyQualifierId.id_qt_unotice.equals(info_.getPolicyQualifierId())
                ? UserNotice.getInstance(info_.getQualifier()) : null;
        } catch (IllegalArgumentException e) {
            throw new CodingException("Invalid PolicyQualifierInfo: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the qualifier as ASN.1 SEQUENCE.
     *
     * @return the ASN.1 value
     */
    public ASN1Object toASN1Object() {
        return new ASN1Object(info_);
    }

    /**
     * Returns the qualifier id, e.g. {@link ObjectID#id_pkix_cps}.
     *
     * @return the qualifier id
     */
    public ObjectID getPolicyQualifier() {
        return new ObjectID(info_.getPolicyQualifierId().getId());
    }

    /**
     * Returns the CPS URI.
     *
     * @return the URI, null if this is no CPS qualifier
     */
    public String getCPSuri() {
        ASN1Encodable qualifier = info_.getQualifier();
        if (!PolicyQualifierId.id_qt_cps.equals(info_.getPolicyQualifierId())
            || !(qualifier instanceof ASN1String)) {
            return null;
        }
        return ((ASN1String) qualifier).getString();
    }

    /**
     * Returns the organization of the user notice's notice reference.
     *
     * @return the organization (its value is the text), or null
     */
    public ASN1Object getOrganization() {
        NoticeReference reference = notice_ == null ? null : notice_.getNoticeRef();
        return reference == null ? null : new ASN1Object(reference.getOrganization());
    }

    /**
     * Returns the notice numbers of the user notice's notice reference.
     *
     * @return the numbers, or null
     */
    public int[] getNoticeNumbers() {
        NoticeReference reference = notice_ == null ? null : notice_.getNoticeRef();
        if (reference == null) {
            return null;
        }
        ASN1Integer[] numbers = reference.getNoticeNumbers();
        int[] result = new int[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            result[i] = numbers[i].intValueExact();
        }
        return result;
    }

    /**
     * Returns the explicit text of the user notice.
     *
     * @return the text (its value is the text), or null
     */
    public ASN1Object getExplicitText() {
        return notice_ == null || notice_.getExplicitText() == null ? null
            : new ASN1Object(notice_.getExplicitText());
    }

    /**
     * Compares the encodings.
     *
     * @param obj the object to compare with
     * @return true if equal
     */
    public boolean equals(Object obj) {
        return obj instanceof PolicyQualifierInfo && toASN1Object().equals(((PolicyQualifierInfo) obj).toASN1Object());
    }

    /**
     * Hash code of the encoding.
     *
     * @return the hash code
     */
    public int hashCode() {
        return toASN1Object().hashCode();
    }
}
