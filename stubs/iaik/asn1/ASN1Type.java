/* Stand-in for the outside toolkit interface iaik.asn1.ASN1Type: only what this project needs
   (a marker for ASN.1 structures such as RDN and GeneralNames). */
package iaik.asn1;

/**
 * Marker for a stand-in class that represents an ASN.1 structure.
 */
public interface ASN1Type {
}
