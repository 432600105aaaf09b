/*
 * Reads the CRL distribution points extension of an X.509 certificate and matches its entries
 * against revocation reason codes. Reason code n corresponds to the reason-flag bit 1 << n, for
 * codes 1 to 6. A flag value of -1 or 0 counts as unspecified, which means the entry covers every
 * reason.
 */
package iaik.pki.revocation;

import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CRLDistributionPoints;

import java.util.Enumeration;

class CRLUtils {

    protected CRLUtils() {
        /*
         * Empty constructor.
         */
    }

    /**
     * This enumeration is shared and has no state, so every certificate without the extension can
     * reuse it; nextElement returns null and does not throw.
     */
    protected static final Enumeration EMPTY_ENUMERATION = new Enumeration() {
        public boolean hasMoreElements() {
            return false;
        }

        public Object nextElement() {
            return null;
        }
    };

    /**
     * The result is never null; it is empty when the certificate has no distribution points
     * extension, so callers can loop over it without a null check.
     */
    public static Enumeration getCRLDistributionPoints(
            X509Certificate certificate) throws X509ExtensionInitException {

        CRLDistributionPoints crlDistributionPoints = (CRLDistributionPoints) certificate
                .getExtension(CRLDistributionPoints.oid);

        Enumeration enumeratedDistributionPoints;
        if (crlDistributionPoints != null) {
            enumeratedDistributionPoints = crlDistributionPoints
                    .getDistributionPoints();
        } else {
            enumeratedDistributionPoints = EMPTY_ENUMERATION;
        }

        return enumeratedDistributionPoints;
    }

    /**
     * Returns the first CRL DistributionPoint suitable for a CRL for the passed
     * reasonCode.
     * 
     * @param certificate
     *            the certificate.
     * @param reasonCode
     *            the reason code.
     * @return the found distribution point or null.
     * @throws X509ExtensionInitException
     *             if an error occurs initializing the Distribution Points.
     */
    public static iaik.asn1.structures.DistributionPoint getCRLDistributionPoint(
            X509Certificate certificate, int reasonCode)
            throws X509ExtensionInitException {

        // The result stays null when the extension is absent or when no entry covers reasonCode.
        iaik.asn1.structures.DistributionPoint distributionPoint = null;

        CRLDistributionPoints crlDistributionPoints = (CRLDistributionPoints) certificate
                .getExtension(CRLDistributionPoints.oid);
        if (crlDistributionPoints != null) {
            Enumeration enumeratedDistributionPoints = crlDistributionPoints
                    .getDistributionPoints();
            // Entries are tested in their order within the extension, and the first match is
            // returned.
            while (enumeratedDistributionPoints.hasMoreElements()) {
                iaik.asn1.structures.DistributionPoint currentDistributionPoint = (iaik.asn1.structures.DistributionPoint) enumeratedDistributionPoints
                        .nextElement();
                int reasonFlags = currentDistributionPoint.getReasonFlags();
                // An unspecified entry matches any reasonCode, including codes with no branch
                // below.
                if (reasonFlags == -1 || reasonFlags == 0) {
                    // unspecified
                    return currentDistributionPoint;
                } else if ((reasonFlags & 2) != 0
                        && reasonCode == 1) {
                    // Each branch tests bit 1 << reasonCode; for example, reasonCode 3 needs
                    // (reasonFlags & 8) != 0, so flags 0x0A (bits 1 and 3) match codes 1 and 3 but
                    // not code 2.
                    return currentDistributionPoint;
                } else if ((reasonFlags & 4) != 0
                        && reasonCode == 2) {
                    return currentDistributionPoint;
                } else if ((reasonFlags & 8) != 0
                        && reasonCode == 3) {
                    return currentDistributionPoint;
                } else if ((reasonFlags & 0x10) != 0
                        && reasonCode == 4) {
                    return currentDistributionPoint;
                } else if ((reasonFlags & 0x20) != 0
                        && reasonCode == 5) {
                    return currentDistributionPoint;
                } else if ((reasonFlags & 0x40) != 0
                        && reasonCode == 6) {
                    return currentDistributionPoint;
                }

            }
        }

        return distributionPoint;

    }

    /**
     * Unlike getCRLDistributionPoint, reason code 0 is covered only by unspecified flags (-1 or
     * 0). A set bit never covers code 0, and any code outside 0 to 6 yields false.
     */
    public static boolean coversReasonCode(int reasonFlags, int reasonCode) {
        boolean coversReason = false;
        switch (reasonCode) {
        case 0:
            coversReason = reasonFlags == -1 || reasonFlags == 0;
            break;
        case 1:
            coversReason = (reasonFlags & 2) != 0;
            break;
        case 2:
            coversReason = (reasonFlags & 4) != 0;
            break;
        case 3:
            coversReason = (reasonFlags & 8) != 0;
            break;
        case 4:
            coversReason = (reasonFlags & 0x10) != 0;
            break;
        case 5:
            coversReason = (reasonFlags & 0x20) != 0;
            break;
        case 6:
            coversReason = (reasonFlags & 0x40) != 0;
            break;
        }
        return coversReason;
    }
}
