/*
 * Builds one comparable string per distinguished name by converting between iaik Name objects and
 * X500Principal through the DER encoding. getNormalizedName(Name) encodes the name with
 * toPrincipal, takes the canonical form, cuts it with split into RDNs and attributes, reverses the
 * RDN order and runs each attribute through getNormalizedAttribute. The String and RDN variants
 * first build a Name, with getName or as a one-RDN Name, and then take the same path. KEYWORDS_ is
 * filled once when the class is loaded and is read only by getName.
 */
package iaik.pki.utils;

import iaik.asn1.ASN1;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Helper methods for distinguished names.
 * <p>
 * The normalized form of a name is used to compare names and as key in maps, stores and
 * indices. It lists the RDNs in encoded order, separated by ",", each in the canonical form of
 * RFC 2253 as produced by {@link X500Principal#CANONICAL}: attribute types in lower case (or as
 * dotted OID), values trimmed, inner white space reduced to one blank, lower case, and values of
 * string types other than PrintableString and UTF8String as "#" followed by their hex encoding.
 * For an attribute type given as dotted OID, a value of any directory string type (also
 * TeletexString, UniversalString, BMPString) is given as text in the same way, other values in
 * hex. Multi-valued RDNs have their attributes in a fixed order.
 * </p>
 * <p>
 * Names given as strings list their RDNs in encoded order too, the same order as
 * {@link Name#getName()} produces them (e.g. "C=AT,O=Org,CN=Name"). Values are escaped as in
 * RFC 2253. Normalizing a normalized name gives it unchanged.
 * </p>
 */
public class NameUtils {

	/**
	 * Attribute type keywords (upper case) that names given as strings may use in addition to
	 * those of RFC 2253, mapped to their object identifiers.
	 */
	private static final Map KEYWORDS_ = new HashMap();

	static {
		KEYWORDS_.put("E", "1.2.840.113549.1.9.1");
		KEYWORDS_.put("DN", "2.5.4.46");
		KEYWORDS_.put("PSEUDONYM", "2.5.4.65");
		KEYWORDS_.put("POSTALCODE", "2.5.4.17");
		KEYWORDS_.put("BUSINESSCATEGORY", "2.5.4.15");
		KEYWORDS_.put("ORGANIZATIONIDENTIFIER", "2.5.4.97");
		KEYWORDS_.put("UNSTRUCTUREDNAME", "1.2.840.113549.1.9.2");
		KEYWORDS_.put("UNSTRUCTUREDADDRESS", "1.2.840.113549.1.9.8");
		KEYWORDS_.put("DESCRIPTION", "2.5.4.13");
		KEYWORDS_.put("POSTALADDRESS", "2.5.4.16");
		KEYWORDS_.put("TELEPHONENUMBER", "2.5.4.20");
		KEYWORDS_.put("NAME", "2.5.4.41");
		KEYWORDS_.put("UNIQUEIDENTIFIER", "2.5.4.45");
		KEYWORDS_.put("ROLE", "2.5.4.72");
		KEYWORDS_.put("DATEOFBIRTH", "1.3.6.1.5.5.7.9.1");
		KEYWORDS_.put("PLACEOFBIRTH", "1.3.6.1.5.5.7.9.2");
		KEYWORDS_.put("GENDER", "1.3.6.1.5.5.7.9.3");
		KEYWORDS_.put("COUNTRYOFCITIZENSHIP", "1.3.6.1.5.5.7.9.4");
		KEYWORDS_.put("COUNTRYOFRESIDENCE", "1.3.6.1.5.5.7.9.5");
		KEYWORDS_.put("NAMEATBIRTH", "1.3.36.8.3.14");
		KEYWORDS_.put("JURISDICTIONLOCALITY", "1.3.6.1.4.1.311.60.2.1.1");
		KEYWORDS_.put("JURISDICTIONSTATE", "1.3.6.1.4.1.311.60.2.1.2");
		KEYWORDS_.put("JURISDICTIONCOUNTRY", "1.3.6.1.4.1.311.60.2.1.3");
	}

	/**
	 * Holds only static methods, so no instance is needed.
	 */
	private NameUtils() {
	}

	/**
	 * Returns the normalized form of the given name.
	 *
	 * @param name the name to normalize
	 * @return the normalized name; the empty string for an empty name
	 * @throws UtilsException if the name cannot be encoded
	 * @throws NullPointerException if <code>name</code> is <code>null</code>
	 */
	public static String getNormalizedName(Name name) throws UtilsException {
		// Fails before any encoding is tried, so a null name never reaches toPrincipal.
		if (name == null) {
			throw new NullPointerException("Argument \"name\" must not be null.");
		}
		// For a Name encoded C=AT, O=Org, CN=Name, the canonical form is "cn=name,o=org,c=at".
		String canonical = toPrincipal(name).getName(X500Principal.CANONICAL);
		// The canonical form lists the RDNs last-first; they are put back in encoded order.
		List rdns = split(canonical, ',');
		StringBuffer sb = new StringBuffer(canonical.length());
		// Walking the RDN list from its end turns "cn=name,o=org,c=at" back into
		// "c=at,o=org,cn=name"; an empty name splits into no RDNs and gives "".
		for (int i = rdns.size() - 1; i >= 0; i--) {
			List avas = split((String) rdns.get(i), '+');
			for (int j = 0; j < avas.size(); j++) {
				// The attributes of a multi-valued RDN keep the order the canonical form gives
				// them, joined again with "+".
				sb.append((j > 0) ? "+" : "").append(getNormalizedAttribute((String) avas.get(j)));
			}
			if (i > 0) {
				sb.append(',');
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the normalized form of the name given as string.
	 *
	 * @param name the name, RDNs in encoded order (e.g. "C=AT,O=Org,CN=Name")
	 * @return the normalized name
	 * @throws UtilsException if the string is no valid name
	 * @throws NullPointerException if <code>name</code> is <code>null</code>
	 */
	public static String getNormalizedName(String name) throws UtilsException {
		// Parsing and normalizing both use X500Principal rules, so "C=AT, O=Org" and "c=at,o=org"
		// give the same result.
		return getNormalizedName(getName(name));
	}

	/**
	 * Returns the normalized form of a single RDN, e.g. "cn=name" for a common name.
	 *
	 * @param rdn the RDN to normalize
	 * @return the normalized RDN
	 * @throws UtilsException if the RDN cannot be encoded
	 * @throws NullPointerException if <code>rdn</code> is <code>null</code>
	 */
	public static String getNormalizedRDN(RDN rdn) throws UtilsException {
		if (rdn == null) {
			throw new NullPointerException("Argument \"rdn\" must not be null.");
		}
		// Wrapping the RDN in a one-RDN name makes it follow the name rules exactly; a
		// multi-valued RDN gives "a=x+b=y".
		Name name = new Name();
		name.addRDN(rdn);
		return getNormalizedName(name);
	}

	/**
	 * Parses a name given as string.
	 *
	 * @param name the name, RDNs in encoded order (e.g. "C=AT,O=Org,CN=Name"), values escaped
	 *        as in RFC 2253
	 * @return the parsed name
	 * @throws UtilsException if the string is no valid name
	 * @throws NullPointerException if <code>name</code> is <code>null</code>
	 */
	public static Name getName(String name) throws UtilsException {
		if (name == null) {
			throw new NullPointerException("Argument \"name\" must not be null.");
		}
		Name parsed;
		try {
			// X500Principal rejects an invalid string with an exception; any exception is wrapped,
			// tagged ":1", so callers see only UtilsException.
			X500Principal principal = new X500Principal(name, KEYWORDS_);
			// The principal's DER encoding is parsed again into an iaik Name, which the rest of
			// the library works with.
			parsed = new Name(new ASN1(principal.getEncoded()).toASN1Object());
		} catch (Exception e) {
			throw new UtilsException("Cannot parse name \"" + name + "\".", e,
				NameUtils.class.getName() + ":1");
		}
		// An RFC 2253 string lists the RDNs last-first, so the parsed RDNs are reversed to keep
		// the order of the string.
		RDN[] rdns = parsed.getRDNs();
		Name result = new Name();
		// For "C=AT,O=Org,CN=Name" the principal encodes CN first, and reading its RDNs backwards
		// puts C first again, as in the string.
		for (int i = rdns.length - 1; i >= 0; i--) {
			result.addRDN(rdns[i]);
		}
		return result;
	}

	/**
	 * Returns the name as principal, built from its DER encoding.
	 */
	private static X500Principal toPrincipal(Name name) throws UtilsException {
		try {
			// Normalizing depends on this DER round trip; any failure to encode is wrapped, tagged
			// ":2".
			return new X500Principal(new ASN1(name.toASN1Object()).toByteArray());
		} catch (Exception e) {
			throw new UtilsException("Cannot encode name \"" + name + "\".", e,
				NameUtils.class.getName() + ":2");
		}
	}

	/**
	 * Returns the normalized form of one attribute of a canonical name. The canonical form gives
	 * the value of an attribute type without RFC 2253 keyword as hex of its encoding; a directory
	 * string value of such a type is given as canonical text instead, so that neither its string
	 * type nor its case counts.
	 */
	private static String getNormalizedAttribute(String ava) throws UtilsException {
		// An attribute type with an RFC 2253 keyword starts with a letter, and a value that is not
		// one of the listed string tags keeps its hex; both return unchanged.
		int eq = ava.indexOf('=');
		// UTF8String, PrintableString, TeletexString, UniversalString, BMPString
		if (!Character.isDigit(ava.charAt(0))
			|| !ava.substring(eq + 1).matches("#(0c|13|14|1c|1e).*")) {
			return ava;
		}
		try {
			// substring(eq + 2) skips the "=#" prefix; the remaining hex is the DER value, whose
			// content is read back as a String.
			String text = (String) new ASN1(HexFormat.of().parseHex(ava.substring(eq + 2)))
				.toASN1Object().getValue();
			// the text, escaped as in RFC 2253, is put into canonical form as a common name is
			String cn = new X500Principal("CN=" + text.replaceAll("[,+\"\\\\<>;=#]", "\\\\$0"))
				.getName(X500Principal.CANONICAL);
			// The canonical result starts with "cn=", so substring(3) keeps only the value, put
			// after the original OID and "=".
			return ava.substring(0, eq + 1) + cn.substring(3);
		} catch (Exception e) {
			// Tagged ":3", so the three wrap points of UtilsException can be told apart.
			throw new UtilsException("Cannot normalize attribute \"" + ava + "\".", e,
				NameUtils.class.getName() + ":3");
		}
	}

	/**
	 * Splits an RFC 2253 string at the given separator (',' between RDNs, '+' between the
	 * attributes of an RDN); escaped separators stay in the values.
	 */
	private static List split(String s, char separator) {
		List rdns = new ArrayList();
		// An empty input gives an empty list, which makes an empty name normalize to "".
		if (s.length() == 0) {
			return rdns;
		}
		StringBuffer current = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// An escaped character is copied along with its backslash, so "cn=a\,b,o=x" splits
			// into "cn=a\,b" and "o=x".
			if (c == '\\' && i + 1 < s.length()) {
				current.append(c);
				current.append(s.charAt(++i));
			} else if (c == separator) {
				rdns.add(current.toString());
				current = new StringBuffer();
			} else {
				current.append(c);
			}
		}
		// The last segment is always added, so a string without the separator gives one element.
		rdns.add(current.toString());
		return rdns;
	}
}
