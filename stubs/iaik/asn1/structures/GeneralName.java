/* Stand-in for the outside toolkit class iaik.asn1.structures.GeneralName: only the members this
   project calls, backed by Bouncy Castle (org.bouncycastle.asn1.x509.GeneralName). */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;

/**
 * One GeneralName. {@link #getName()} gives a String for rfc822Name, dNSName,
 * uniformResourceIdentifier and iPAddress, a {@link Name} for directoryName, an
 * {@link ObjectID} for registeredID and an {@link ASN1Object} for the other types.
 */
public class GeneralName {

    /** Type rfc822Name [1]. */
    public static final int rfc822Name = 1;
    /** Type dNSName [2]. */
    public static final int dNSName = 2;
    /** Type directoryName [4]. */
    public static final int directoryName = 4;
    /** Type uniformResourceIdentifier [6]. */
    public static final int uniformResourceIdentifier = 6;
    /** Type iPAddress [7]. */
    public static final int iPAddress = 7;
    /** Type registeredID [8]. */
    public static final int registeredID = 8;

    private final org.bouncycastle.asn1.x509.GeneralName name_;

    /** The directoryName as Name, null for other types. */
    private final Name directoryName_;

    /**
     * Creates a general name of the given type.
     *
     * @param type the type (tag number), e.g. {@link #directoryName}
     * @param value a Name for directoryName; a String for rfc822Name, dNSName,
     *        uniformResourceIdentifier, iPAddress ("a.b.c.d[/mask]") and registeredID;
     *        an ObjectID for registeredID; an ASN1Object for the other types
     * @throws IllegalArgumentException if the value does not fit the type
     */
    public GeneralName(int type, Object value) {
        ASN1Encodable encodable;
        if (value instanceof Name) {
            encodable = ((Name) value).toASN1Object().toASN1Primitive();
        } else if (value instanceof ObjectID) {
            encodable = new ASN1ObjectIdentifier(((ObjectID) value).getID());
        } else if (value instanceof ASN1Object) {
            encodable = ((ASN1Object) value).toASN1Primitive();
        } else if (value instanceof String) {
            encodable = null;
        } else {
            throw new IllegalArgumentException("Unsupported GeneralName value: " + value);
        }
        name_ = encodable != null ? new org.bouncycastle.asn1.x509.GeneralName(type, encodable)
            : new org.bouncycastle.asn1.x509.GeneralName(type, (String) value);
        directoryName_ = toDirectoryName(name_);
    }

    /**
     * Decodes a general name.
     *
     * @param obj the GeneralName as ASN.1 (tagged value)
     * @throws CodingException if obj is no GeneralName
     */
    public GeneralName(ASN1Object obj) throws CodingException {
        try {
            name_ = org.bouncycastle.asn1.x509.GeneralName.getInstance(obj.toASN1Primitive());
            directoryName_ = toDirectoryName(name_);
        } catch (IllegalArgumentException e) {
            throw new CodingException("Invalid GeneralName: " + e.getMessage(), e);
        }
    }

    private static Name toDirectoryName(org.bouncycastle.asn1.x509.GeneralName name) {
        if (name.getTagNo() != directoryName) {
            return null;
        }
        try {
            return new Name(new ASN1Object(name.getName()));
        } catch (CodingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Returns the type (tag number).
     *
     * @return the type, e.g. {@link #uniformResourceIdentifier}
     */
    public int getType() {
        return name_.getTagNo();
    }

    /**
     * Returns the name value (see the class description for the value types).
     *
     * @return the value
     */
    public Object getName() {
        switch (name_.getTagNo()) {
            case rfc822Name:
            case dNSName:
            case uniformResourceIdentifier:
                return ((ASN1String) name_.getName()).getString();
            case iPAddress:
                return ipToString(ASN1OctetString.getInstance(name_.getName()).getOctets());
            case directoryName:
                return directoryName_;
            case registeredID:
                return new ObjectID(ASN1ObjectIdentifier.getInstance(name_.getName()).getId());
            default:
                return new ASN1Object(name_.getName());
        }
    }

    /**
     * Formats an address: "a.b.c.d" for IPv4, eight colon-separated hex groups for IPv6; an
     * address followed by a mask of the same length is written as "address/mask".
     */
    private static String ipToString(byte[] ip) {
        if (ip.length == 8 || ip.length == 32) {
            int half = ip.length / 2;
            return ipToString(Arrays.copyOfRange(ip, 0, half)) + "/"
                + ipToString(Arrays.copyOfRange(ip, half, ip.length));
        }
        StringBuilder sb = new StringBuilder();
        if (ip.length == 4) {
            for (int i = 0; i < 4; i++) {
                if (i > 0) {
                    sb.append('.');
                }
                sb.append(ip[i] & 0xff);
            }
        } else if (ip.length == 16) {
            for (int i = 0; i < 16; i += 2) {
                if (i > 0) {
                    sb.append(':');
                }
                sb.append(Integer.toHexString(((ip[i] & 0xff) << 8) | (ip[i + 1] & 0xff)));
            }
        } else {
            for (int i = 0; i < ip.length; i++) {
                sb.append(String.format("%02x", ip[i] & 0xff));
            }
        }
        return sb.toString();
    }

    /**
     * Compares type and value (directory names as {@link Name}, other types by encoding).
     *
     * @param obj the object to compare with
     * @return true if equal
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GeneralName)) {
            return false;
        }
        GeneralName other = (GeneralName) obj;
        if (getType() != other.getType()) {
            return false;
        }
        if (directoryName_ != null) {
            return directoryName_.equals(other.directoryName_);
        }
        return new ASN1Object(name_).equals(new ASN1Object(other.name_));
    }

    /**
     * Hash code consistent with {@link #equals(Object)}.
     *
     * @return the hash code
     */
    public int hashCode() {
        return 31 * getType() + (directoryName_ != null ? directoryName_.hashCode()
            : new ASN1Object(name_).hashCode());
    }

    /**
     * Returns the type and value as text, e.g. "uniformResourceIdentifier: http://host/x.crl".
     *
     * @return the text
     */
    public String toString() {
        String[] types = {"otherName", "rfc822Name", "dNSName", "x400Address", "directoryName",
            "ediPartyName", "uniformResourceIdentifier", "iPAddress", "registeredID"};
        int type = getType();
        return (type >= 0 && type < types.length ? types[type] : String.valueOf(type)) + ": "
            + getName();
    }
}
