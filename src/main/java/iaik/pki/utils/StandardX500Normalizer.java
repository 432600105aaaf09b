/*
 * Turns a name into bytes for comparison by encoding the string from NameUtils.getNormalizedName
 * as UTF-8, so two names with the same normalized form give equal bytes.
 */
package iaik.pki.utils;

import iaik.asn1.structures.Name;

import java.nio.charset.Charset;

/**
 * The default {@link X500Normalizer}: the normalized encoding of a name is the UTF-8 encoding of
 * its normalized form as returned by {@link NameUtils#getNormalizedName(Name)}.
 */
public class StandardX500Normalizer extends X500Normalizer {

	/**
	 * Creates a new normalizer.
	 */
	public StandardX500Normalizer() {
	}

	/**
	 * Returns the normalized encoding of the given name.
	 *
	 * @param n the name to normalize
	 * @return the UTF-8 bytes of the normalized name
	 * @throws IllegalArgumentException if the name cannot be normalized
	 */
	public byte[] getNormalized(Name n) {
		try {
			// UTF-8 keeps non-ASCII characters of the values intact in the bytes.
			return NameUtils.getNormalizedName(n).getBytes(Charset.forName("UTF-8"));
		} catch (UtilsException e) {
			// The method declares no checked exceptions, so the UtilsException is turned into an
			// unchecked IllegalArgumentException carrying its message.
			throw new IllegalArgumentException("Cannot normalize name \"" + n + "\": " + e.getMessage());
		}
	}
}
