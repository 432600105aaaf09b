/*
 * Holds an IP address with either an explicit subnet mask or a CIDR prefix length, which
 * subclasses parse into the protected fields, and tests whether one address falls inside another's
 * range. Subclasses supply the IPv4/IPv6 checks and the conversion of an address string to a long
 * array. isIpEqual, isSubnetMaskEqual and isSubordinate read indexes 0 and 1 of that array, so it
 * must have at least two elements. isSubordinate is called on the address to test, with the
 * constraint as its argument.
 */
package iaik.pki.pathvalidation;

abstract class AbstractIpHolder {
	protected String ip = null;

	protected String subnetmask = null;

	protected String originalString = null;

	/**
	 * The value -1 means no prefix length was set; isSubordinate returns false for any negative
	 * value when CIDR notation is present.
	 */
	protected int cidrNumber = -1;

	protected boolean ipv4 = false;

	protected boolean ipv6 = false;

	abstract boolean isValidIpv4Address(String ipString);

	boolean isValidIpv4Address() {
		return ipv4;
	}

	abstract boolean isValidIpv6Address(String ipString);

	boolean isValidIpv6Address() {
		return ipv6;
	}

	boolean containsCIDRNotation() {
		return containsCIDRNotation(originalString);
	}

	boolean containsCIDRNotation(final String string) {
		if (string == null || string.length() < 1) {
			return false;
		}
		final String subnetString = string.substring(
				string.indexOf("/") + 1, string.length());
		if (string.indexOf("/") != -1 && subnetString.length() < 4) {
			return true;
		} else {
			return false;
		}
	}

	String getIpString() {
		return ip;
	}

	String getSubnetMaskString() {
		return subnetmask;
	}

	int getCidrNumber() {
		return cidrNumber;
	}

	int getIpStringLength() {
		return ip != null ? ip.length() : 0;
	}

	int getSubnetMaskStringLength() {
		return subnetmask != null ? subnetmask.length() : 0;
	}

	long[] getIpAsLongRepresentation() {
		return getStringAsLongRepresentation(ip);
	}

	long[] getSubnetmaskAsLongRepresentation() {
		return getStringAsLongRepresentation(subnetmask);
	}

	protected abstract long[] getStringAsLongRepresentation(final String ipv);

	protected String[] splitStringBySeperator() {
		return splitStringBySeperator(originalString);
	}

	protected String[] splitStringBySeperator(final String inStr) {
		// Returns null when there is no slash; otherwise splits at the first slash, so "a/b" gives
		// {"a", "b"}.
		if (inStr == null || inStr.indexOf("/") == -1) {
			return null;
		}
		final String[] ret = new String[2];
		ret[0] = inStr.substring(0, inStr.indexOf("/"));
		ret[1] = inStr.substring(inStr.indexOf("/") + 1, inStr.length());
		return ret;
	}

	@Override
	public String toString() {
		return new StringBuilder("iPAddress: ").append(ip)
				.append(", SubnetMask: ").append(subnetmask).append("\n")
				.toString();
	}

	boolean isIpEqual(final AbstractIpHolder otherIpHolder) {
		if (otherIpHolder == null) {
			return false;
		}
		// Both halves must match, and index 1 is read even for IPv4.
		if (getIpAsLongRepresentation()[0] == otherIpHolder
				.getIpAsLongRepresentation()[0]
				&& getIpAsLongRepresentation()[1] == otherIpHolder
						.getIpAsLongRepresentation()[1]) {
			return true;
		}
		return false;
	}

	boolean isSubnetMaskEqual(final AbstractIpHolder otherIpHolder) {
		if (otherIpHolder == null) {
			return false;
		}
		if (getSubnetmaskAsLongRepresentation()[0] == otherIpHolder
				.getSubnetmaskAsLongRepresentation()[0]
				&& getSubnetmaskAsLongRepresentation()[1] == otherIpHolder
						.getSubnetmaskAsLongRepresentation()[1]) {
			return true;
		}
		return false;
	}

	boolean isSubordinate(final AbstractIpHolder constIpHolder) {
		if (constIpHolder == null) {
			return false;
		}
		boolean result = true;

		final long[] certIpComparator = getIpAsLongRepresentation();
		final long[] constSubnetAddressComparator = constIpHolder
				.getIpAsLongRepresentation();
		long[] constSubnetMaskComparator = new long[2];

		// If the constraint contains a CIDR suffix, build the subnet mask
		// from it; otherwise use the constraint's explicit subnet mask
		if (constIpHolder.containsCIDRNotation()) {
			if (constIpHolder.getCidrNumber() < 0) {
				return false;
			}
			boolean ipv6 = false;
			// A prefix length from 33 to 128 builds an IPv6 mask even when the constraint is not
			// flagged as IPv6.
			if (constIpHolder.isValidIpv6Address()
					|| (constIpHolder.getCidrNumber() > 32
					&& constIpHolder.getCidrNumber() <= 128)) {
				ipv6 = true;
			}
			// Shifts in up to 32 one-bits, then pads with zeros to 32 bits: prefix 24 gives
			// 0xFFFFFF00 in element 0, and prefix 0 leaves the mask all zeros.
			for (int i = 0; i < constIpHolder.getCidrNumber() && i < 32; i++) {
				constSubnetMaskComparator[0] = constSubnetMaskComparator[0] << 1 | 0x1L;
			}
			for (int i = constIpHolder.getCidrNumber(); i < 32; i++) {
				constSubnetMaskComparator[0] = constSubnetMaskComparator[0] << 1;
			}
			if (ipv6) {
				// For IPv6, element 0 holds mask bits 0 to 63 and element 1 holds bits 64 to 127.
				// With prefix 48, element 0 gets 48 ones and then 16 zero shifts, so its top 48
				// bits are set, and element 1 stays 0.
				for (int i = 32; i < constIpHolder.getCidrNumber(); i++) {
					if (i < 64) {
						constSubnetMaskComparator[0] = constSubnetMaskComparator[0] << 1 | 0x1L;
					} else if (i >= 64 && i < 128) {
						constSubnetMaskComparator[1] = constSubnetMaskComparator[1] << 1 | 0x1L;
					}
				}
				for (int i = Math.max(constIpHolder.getCidrNumber(), 32); i < 128; i++) {
					if (i < 64) {
						constSubnetMaskComparator[0] = constSubnetMaskComparator[0] << 1;
					} else if (i >= 64 && i < 128) {
						constSubnetMaskComparator[1] = constSubnetMaskComparator[1] << 1;
					}

				}
			}
		} else {
			constSubnetMaskComparator = constIpHolder
					.getSubnetmaskAsLongRepresentation();
		}
		// Both masked halves must equal the constraint's address. With an IPv4 mask, element 1 is
		// 0, so the constraint's element 1 must also be 0 for a match.
		for (int i = 0; i < 2; i++) {
			if ((certIpComparator[i] & constSubnetMaskComparator[i]) == constSubnetAddressComparator[i]) {
				result &= true;
			} else {
				result &= false;
			}
		}
		return result;
	}

	@SuppressWarnings("unused")
	private void debug(final AbstractIpHolder certIpHolder,
			final AbstractIpHolder constIpHolder, final long certIp,
			final long constSubnetMask, final long constSubnetAddress) {
		System.out
				.println("============================================");
		System.out.println(new StringBuilder("cert ip:              ")
				.append(getIpString()).toString());
		System.out.println(new StringBuilder("constraint:           ")
				.append(constIpHolder.getIpString()).toString());
		System.out.println("--------------------------------------------");
		System.out.println(new StringBuilder("cert ip:              ")
				.append(certIp).toString());
		System.out.println(new StringBuilder("subnet:               ")
				.append(constSubnetMask).toString());
		System.out.println(new StringBuilder("certip&subnet:        ")
				.append((certIp & constSubnetMask)).toString());
		System.out.println(new StringBuilder("consubnetaddress:     ")
				.append(constSubnetAddress).toString());
	}
}
