/*
 * Parses and checks IPv4 address strings, optionally with a CIDR prefix or a dotted subnet mask,
 * for the IP handling of AbstractIpHolder. The constructor splits the string, validates it and
 * records the prefix length. getStringAsLongRepresentation turns addresses, masks and prefixes
 * into 32-bit values held in a long.
 */
package iaik.pki.pathvalidation;

/**
 * holder for IPv4 addresses, given as "a.b.c.d", "a.b.c.d/nn" (CIDR prefix length)
 * or "a.b.c.d/m.m.m.m" (subnet mask)
 */
class Ipv4Holder extends AbstractIpHolder {

  /**
   * default constructor
   */
  Ipv4Holder() {
  }

  /**
   * Creates a holder for the given IPv4 address, optionally with prefix length or subnet mask.
   * A string that is no IPv4 address gives a holder whose {@link #isValidIpv4Address()} is false.
   *
   * @param ip the address string
   */
  Ipv4Holder(String ip) {
    originalString = ip;
    // splitStringBySeperator returns the address and the part after the separator, or null when
    // there is no separator. In the null case the whole string is the address and subnetmask stays
    // unset.
    String[] tmp = splitStringBySeperator(ip);
    if (tmp != null) {
      this.ip = tmp[0];
      subnetmask = tmp[1];
    } else {
      this.ip = ip;
    }
    // Validity is judged on the whole original string, so a mask or prefix must be well formed
    // too. Because the prefix is parsed only after this check, Integer.parseInt sees only digits
    // forming a value of at most 32.
    ipv4 = isValidIpv4Address(ip);
    if (ipv4 && containsCIDRNotation() && subnetmask != null) {
      cidrNumber = Integer.parseInt(subnetmask);
    }
  }

  /**
   * Accepts "a.b.c.d", "a.b.c.d/nn" with nn from 0 to 32 and "a.b.c.d/m.m.m.m".
   *
   * @see iaik.pki.pathvalidation.AbstractIpHolder#isValidIpv4Address(java.lang.String)
   */
  boolean isValidIpv4Address(String ip) {
    if (ip == null) {
      return false;
    }
    String[] tmp = splitStringBySeperator(ip);
    if (tmp == null) {
      return isDottedQuad(ip);
    }
    if (!isDottedQuad(tmp[0])) {
      return false;
    }
    if (containsCIDRNotation(ip)) {
      if (tmp[1].length() == 0) {
        return false;
      }
      for (int i = 0; i < tmp[1].length(); i++) {
        if (!Character.isDigit(tmp[1].charAt(i))) {
          return false;
        }
      }
      return Integer.parseInt(tmp[1]) <= 32;
    }
    // Without CIDR notation, the part after the separator must be a dotted subnet mask, such as
    // 255.255.255.0.
    return isDottedQuad(tmp[1]);
  }

  /**
   * @see iaik.pki.pathvalidation.AbstractIpHolder#isValidIpv6Address(java.lang.String)
   */
  boolean isValidIpv6Address(String ip) {
    // An IPv4 holder never reports an IPv6 address.
    return false;
  }

  /**
   * Returns the 32 bit value of an address or subnet mask in the first element; the second
   * element is 0. A prefix length (as in "a.b.c.d/nn") gives the value of its subnet mask.
   */
  protected long[] getStringAsLongRepresentation(String str) {
    long[] ret = new long[2];
    // A string without dots is a prefix length. For 24, 0xFFFFFFFF shifted left by 8 and masked to
    // 32 bits gives 0xFFFFFF00. For 0, the shift of 32 moves every one bit above bit 31, so the
    // mask is 0.
    if (str.indexOf('.') == -1) {
      int prefix = Integer.parseInt(str);
      ret[0] = (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
      return ret;
    }
    String[] parts = str.split("\\.");
    for (int i = 0; i < parts.length; i++) {
      ret[0] = (ret[0] << 8) | (Long.parseLong(parts[i]) & 0xFF);
    }
    return ret;
  }

  /**
   * Checks for four decimal numbers from 0 to 255, separated by dots.
   */
  private static boolean isDottedQuad(String str) {
    // The limit -1 keeps trailing empty strings, so "1.2.3." yields four parts with an empty last
    // one and is rejected, instead of passing as three parts.
    String[] parts = str.split("\\.", -1);
    if (parts.length != 4) {
      return false;
    }
    for (int i = 0; i < parts.length; i++) {
      // Allowing at most three digits keeps Integer.parseInt in range before the 255 bound is
      // applied.
      if (parts[i].length() == 0 || parts[i].length() > 3) {
        return false;
      }
      for (int j = 0; j < parts[i].length(); j++) {
        if (!Character.isDigit(parts[i].charAt(j))) {
          return false;
        }
      }
      if (Integer.parseInt(parts[i]) > 255) {
        return false;
      }
    }
    return true;
  }
}
