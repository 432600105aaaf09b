package iaik.pki.utils;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

public class URLEncoder {
	/**
	 * Byte values whose bit is set are written unchanged. Every other byte, including all values
	 * from 128 up, becomes %XX.
	 */
	private static BitSet doNotEncode_;

	static {
		URLEncoder.doNotEncode_ = new BitSet(256);
		for (int i = 'a'; i <= 'z'; i++) {
			URLEncoder.doNotEncode_.set(i);
		}
		for (int i = 'A'; i <= 'Z'; i++) {
			URLEncoder.doNotEncode_.set(i);
		}
		for (int i = '0'; i <= '9'; i++) {
			URLEncoder.doNotEncode_.set(i);
		}
		URLEncoder.doNotEncode_.set('$');
		URLEncoder.doNotEncode_.set('-');
		URLEncoder.doNotEncode_.set('_');
		URLEncoder.doNotEncode_.set('.');
		URLEncoder.doNotEncode_.set('+');
		URLEncoder.doNotEncode_.set('!');
		URLEncoder.doNotEncode_.set('*');
		URLEncoder.doNotEncode_.set('\'');
		URLEncoder.doNotEncode_.set('(');
		URLEncoder.doNotEncode_.set(')');
		URLEncoder.doNotEncode_.set(',');
		URLEncoder.doNotEncode_.set('"');
		
		// Reserved URL delimiters are kept as well, so an encoded whole URL stays parseable. A
		// space becomes %20, not '+'.
		URLEncoder.doNotEncode_.set(';');
		URLEncoder.doNotEncode_.set('/');
		URLEncoder.doNotEncode_.set('?');
		URLEncoder.doNotEncode_.set(':');
		URLEncoder.doNotEncode_.set('@');
		URLEncoder.doNotEncode_.set('=');
		URLEncoder.doNotEncode_.set('&');
	}

	/**
	 * Encodes the given String by percent-encoding every byte of its
	 * encoded form that is not an alphanumeric character or one of the
	 * allowed special characters.
	 * 
	 * @param s
	 *            the String to encode.
	 * @param encoding
	 *            the name of the charset used to convert the String to bytes.
	 * @return the encoded String.
	 */
	public static String encode(String s, String encoding)
		throws UnsupportedEncodingException {
			
		byte barr[] = s.getBytes(encoding);
		
		ByteArrayInputStream bin = new ByteArrayInputStream(barr);
		StringWriter out = new StringWriter();
		
		// read() yields 0 to 255, and -1 only at the end, so no negative index reaches the BitSet.
		int b = bin.read();
		while(b >= 0) {
			encode(b, out);
			b = bin.read();
		}
		return out.toString();
	}

	private static void encode(int ch, StringWriter out){
		if(URLEncoder.doNotEncode_.get(ch)) {
			out.write(ch);
		} else {
			encodeHex(ch, out);
		}
	}

	private static void encodeHex(int ch, StringWriter out){
		
 		out.write('%');
		String hex = Integer.toHexString(ch).toUpperCase();
		// Pads one-digit values: 10 gives "%0A", 233 gives "%E9".
		if (hex.length() < 2) {
			out.write('0');
		} else {
			out.write(hex.charAt(hex.length()-2));
		}
		out.write(hex.charAt(hex.length()-1));
	}

}
