/*
 * Turns percent-escaped strings into text. The private decode collects the escaped and plain bytes
 * and then reads them strictly with one charset; decodeUTF8 and decodeISO8859_1 pick that charset,
 * and decode(TransactionId, String, Log) tries UTF-8 first and falls back to ISO-8859-1. No state
 * is kept between calls.
 */
package iaik.pki.utils;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes percent-encoded strings (URIs). Only "%XX" escapes are decoded; a '+' stays a '+'.
 * The bytes are then read with the given charset. UTF-8 decoding is strict: an invalid byte
 * sequence is an error, so a successful {@link #decodeUTF8(String)} shows that the string was
 * valid UTF-8.
 */
public class URLDecoder {

	/**
	 * Holds only static methods, so no instance is needed.
	 */
	private URLDecoder() {
	}

	/**
	 * Decodes the given percent-encoded string as UTF-8.
	 *
	 * @param s the string to decode
	 * @return the decoded string
	 * @throws IOException if an escape is malformed or the decoded bytes are no valid UTF-8
	 */
	public static String decodeUTF8(String s) throws IOException {
		return decode(s, Charset.forName("UTF-8"));
	}

	/**
	 * Decodes the given percent-encoded string as ISO-8859-1.
	 *
	 * @param s the string to decode
	 * @return the decoded string
	 * @throws IOException if an escape is malformed
	 */
	public static String decodeISO8859_1(String s) throws IOException {
		return decode(s, Charset.forName("ISO-8859-1"));
	}

	/**
	 * Decodes the given percent-encoded string, as UTF-8 if it is valid UTF-8 and as ISO-8859-1
	 * otherwise.
	 *
	 * @param tid the transaction id for logging, may be <code>null</code>
	 * @param s the string to decode
	 * @param log the log to write to
	 * @return the decoded string
	 * @throws IOException if an escape is malformed
	 */
	public static String decode(TransactionId tid, String s, Log log) throws IOException {
		try {
			// Strict UTF-8 decoding fails on invalid byte sequences, which is the signal for the
			// fallback: "%C3%A4" decodes as UTF-8 to "ä".
			return decodeUTF8(s);
		} catch (IOException e) {
			log.debug(tid, "\"" + s + "\" is no valid UTF-8, decoding it as ISO-8859-1.", null);
			// ISO-8859-1 maps every byte to a character, so here only a malformed escape can still
			// throw; "%E4" alone gives "ä".
			return decodeISO8859_1(s);
		}
	}

	/**
	 * Decodes the escapes of the given string and reads the bytes with the given charset. Other
	 * characters are taken as their UTF-8 bytes.
	 */
	private static String decode(String s, Charset charset) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '%') {
				// Two characters must follow the '%': for "a%4", i is 1 and the length is 3, so
				// the escape is reported as incomplete.
				if (i + 2 >= s.length()) {
					throw new IOException("Incomplete escape at position " + i + " of \"" + s + "\".");
				}
				// Character.digit accepts both cases of hex digits and returns -1 for anything
				// else.
				int high = Character.digit(s.charAt(i + 1), 16);
				int low = Character.digit(s.charAt(i + 2), 16);
				if (high < 0 || low < 0) {
					throw new IOException("Invalid escape at position " + i + " of \"" + s + "\".");
				}
				// "%2F" gives 2 << 4 | 15 = 47, one byte.
				bytes.write((high << 4) | low);
				i += 3;
			} else {
				// A run of unescaped characters is written as UTF-8.
				int end = i;
				while (end < s.length() && s.charAt(end) != '%') {
					end++;
				}
				// Unescaped characters become their UTF-8 bytes, so under UTF-8 they decode back
				// unchanged.
				byte[] plain = s.substring(i, end).getBytes("UTF-8");
				bytes.write(plain, 0, plain.length);
				i = end;
			}
		}

		// REPORT makes invalid input throw instead of being replaced, which the fallback in
		// decode(TransactionId, String, Log) depends on.
		CharsetDecoder decoder = charset.newDecoder()
			.onMalformedInput(CodingErrorAction.REPORT)
			.onUnmappableCharacter(CodingErrorAction.REPORT);
		try {
			return decoder.decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
		} catch (CharacterCodingException e) {
			throw new IOException("\"" + s + "\" is no valid " + charset.name() + ".", e);
		}
	}
}
