package com.syvilia.interop.enterprise.architect;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encoding and decoding of strings in the Enterprise Architect encryption format.
 */
public class EAEncryption {

	/**
	 * Pattern to detect encoded special characters in an EA string.
	 */
	private static final Pattern ENCODED_CHAR_PATTERN = Pattern.compile("\\{([^}]+)\\}");

	/**
	 * Pattern to detect /extract the length and the origin message.
	 */
	private static final Pattern MESSAGE_PATTERN = Pattern.compile("^(?<length>\\d+):(?<message>.*)$");


	/**
	 * Extra stuff added to message before encryption.
	 */
	private static final String PADDING = "d1XL|@";

	/**
	 * Key used for encryption/decryption.
	 */
	private static final byte[] SHARED_KEY = "SHARED_KEY_PLACEHOLDER".getBytes();

	/**
	 * Performs the encryption of the given plain text.
	 * 
	 * @param plain plain text
	 * @return encoded value
	 */
	public static String encode(String plain) {
		
		// Escaping first leaves only chars 0x20–0x7d other than braces, so the text is plain ASCII
		// and the brace groups can be found again on decode.
		String plainEscaped = escapeSpecialChars(plain);
		// The prefix counts escaped chars, not original ones; decode(String) uses it to cut off
		// the padding. Example: "ab" becomes "2:ab".
		String plainWithLength = plainEscaped.length() + ":" + plainEscaped; 
		// Appends 6 - ((L + 6) % 7) padding chars so the total length is a multiple of 7, as
		// getMixed requires. Example: L = 4 ("2:ab") gives index 3, so 3 chars are appended, 7 in
		// all; L = 7 appends nothing.
		String toEncode = plainWithLength + PADDING.substring((plainWithLength.length() + PADDING.length()) % 7);
		String encoded = encode(toEncode.getBytes());
		// getMixed returns null only for empty input, which cannot occur here because the length
		// prefix is at least two chars.
		return getMixed(encoded);
	}
	

	/**
	 * Performs the decryption of the given encrypted text.
	 * 
	 * @param encrypted already encrypted input
	 * @return plain text
	 */
	public static String decode(String encrypted) {
		
		String ordered = getOrdered(encrypted);
		// Null or empty input decodes to "", which fails MESSAGE_PATTERN and ends in the
		// IllegalStateException below.
		String decoded = ordered == null ? "" : decode(ordered.getBytes());
		
		Matcher matcher = MESSAGE_PATTERN.matcher(decoded);
		if(matcher.matches()) {
			// #1 get length of the escaped message
			int length = Integer.parseInt(matcher.group("length"));
			
			// #2 cut off the padding
			String message = matcher.group("message").substring(0, length);
			
			// #3 restore encoded special chars
			return unescapeSpecialChars(message);
		} else throw new IllegalStateException("Decoded but no known EA encryption: " + decoded);
	}
	
	/**
	 * Replaces all special character (umlauts, etc.) by an alternative format only consisting of printable
	 * characters (ASCII chars 0x20 - 0x7d without braces) 
	 * 
	 * @param unescaped input text
	 * @return encoded special chars text
	 */
	public static String escapeSpecialChars(String unescaped) {
		StringBuilder sb = new StringBuilder();
		
		for(int i = 0; i < unescaped.length(); i++) {
			char c = unescaped.charAt(i);
			
			// Braces are escaped too because they delimit the escape groups.
			if(c >= 0x7e || c <= 0x1f || c == '{' || c == '}') {
				sb.append("{");
				
				// convert char to base 90 digits, each shifted into the printable range starting at 0x20
				List<Integer> characters = new ArrayList<>();
				int charCode = c;
				do {
					// Digits are collected most significant first. Example: 'ä' (228) = 2 * 90 +
					// 48 gives digits 2 and 48, written as {"P}. Any char needs at most three
					// digits.
					int part = charCode % 90;
					characters.add(0, part);
					charCode /= 90;
				} while(charCode > 0);
				
				byte[] bytes = new byte[characters.size()];
				for(int j = 0; j < characters.size(); j++) {
					// Digits 0–89 map to 0x20–0x79, a range without '{' and '}', so
					// ENCODED_CHAR_PATTERN finds the group end.
					bytes[j] = (byte)(characters.get(j) + 0x20);
				}
				
				sb.append(new String(bytes));
				
				sb.append("}");
			} else sb.append(c);
		}
		
		return sb.toString();
	}
	
	/**
	 * Reverse method of {@link #escapeSpecialChars(String)}.
	 * 
	 * @param escaped input text
	 * @return output text
	 */
	public static String unescapeSpecialChars(String escaped) {
		Matcher matcher = ENCODED_CHAR_PATTERN.matcher(escaped);
		
		int idx = 0;
		StringBuilder sb = new StringBuilder();
		// Text outside brace groups is copied as is; an unmatched '{' stays literal.
		while(matcher.find()) {
			sb.append(escaped.subSequence(idx, matcher.start()));
			idx = matcher.end();
			String characters = matcher.group(1);
			
			byte[] bytes = characters.getBytes();
			char decodedChar = 0;
			for(int i = 0; i < bytes.length; i++) {
				// Inverse of the base-90 split in escapeSpecialChars; values too large for a char
				// wrap modulo 65536.
				decodedChar = (char)(decodedChar * 90 + bytes[i] - 0x20);
			}
			
			sb.append(decodedChar);
		}
		sb.append(escaped.subSequence(idx, escaped.length()));
		
		return sb.toString();
	}
	
	/**
	 * Encodes the given bytes with the shared key.
	 * 
	 * @param decBytes input bytes
	 * @return encoded image of the input
	 */
	private static String encode(byte[] decBytes) {
		int keyOffset = getKeyOffset(decBytes.length);
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < decBytes.length; i++) {
			// The key position advances with each byte and wraps around the key.
			int repetendOffset = (keyOffset + i) % SHARED_KEY.length;
			// Adds the key byte modulo 94 so the result lies in 0x20–0x7d; decode(byte[])
			// subtracts it again.
			char c = (char)(32 + (decBytes[i] + SHARED_KEY[repetendOffset] + 94 - 32) % 94);
			sb.append(c);
		}
		
		return sb.toString();
	}
	
	/**
	 * Decodes the given bytes with the shared key.
	 * 
	 * @param encBytes input bytes
	 * @return decoded input bytes
	 */
	private static String decode(byte[] encBytes) {
		int keyOffset = getKeyOffset(encBytes.length);
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < encBytes.length; i++) {
			int repetendOffset = (keyOffset + i) % SHARED_KEY.length;
			// floorMod because the difference is often negative, where % would give a negative
			// remainder.
			char c = (char)(32 + Math.floorMod(encBytes[i] - SHARED_KEY[repetendOffset] - 32, 94));
			sb.append(c);
		}
		
		return sb.toString();
	}
	
	/**
	 * Excerpt of the inner part of the {@link #encode(String)} and {@link #decode(String)} methods.
	 * 
	 * @param length needed  length
	 * @return first key offset used for individual encryption parts
	 */
	private static int getKeyOffset(int length) {
		// Start of the last 7-char block, reduced modulo the key length. Example: length 14 gives
		// 7, length 15 gives 14. Encode and decode see the same length, so both pick the same
		// offset.
		int expectedOffset = ((length - 1)/7 * 7); 
		return expectedOffset % SHARED_KEY.length;
	}
	
	/**
	 * Maps the reordered (mixed) string back to the ordered version.
	 * 
	 * @param mixed mixed string
	 * @return ordered version
	 */
	private static String getOrdered(String mixed) {
		if (mixed == null || mixed.isEmpty())
			return null;
		// Only output of getMixed can be ordered, and that is always a multiple of 7 long.
		if ((mixed.length() % 7) != 0)
			throw new IllegalArgumentException("string length is expected to be a multiple of 7 but it's not: " + mixed.length());

		StringBuilder ordered = new StringBuilder();
		int blocks = mixed.length() / 7;

		for (int i = 0; i < blocks; i++) {
			String block = mixed.substring(i * 7, i * 7 + 7);
			// Inverse of the permutation in getMixed; the two must be changed together.
			ordered.append(block.charAt(4));
			ordered.append(block.charAt(2));
			ordered.append(block.charAt(0));
			ordered.append(block.charAt(6));
			ordered.append(block.charAt(3));
			ordered.append(block.charAt(1));
			ordered.append(block.charAt(5));
		}
		return ordered.toString();
	}

	/**
	 * Reverse the reordering done by {@link #getOrdered(String)}.
	 * 
	 * @param ordered ordered input text
	 * @return reordered text
	 */
	private static String getMixed(String ordered) {
		if (ordered == null || ordered.isEmpty()) {
			return null;
		}

		if ((ordered.length() % 7) != 0) {
			throw new IllegalArgumentException("string length is expected to be a multiple of 7 but it's not: " + ordered.length());
		}

		StringBuilder mixed = new StringBuilder();
		int blocks = ordered.length() / 7;
		for (int i = 0; i < blocks; i++) {
			String block = ordered.substring(i * 7, i * 7 + 7);
			// In each 7-char block, output position p takes input char {2,5,1,4,0,6,3}[p].
			mixed.append(block.charAt(2));
			mixed.append(block.charAt(5));
			mixed.append(block.charAt(1));
			mixed.append(block.charAt(4));
			mixed.append(block.charAt(0));
			mixed.append(block.charAt(6));
			mixed.append(block.charAt(3));
		}

		return mixed.toString();
	}
}
