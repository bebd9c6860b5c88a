package net.valrivio.sail.ui;

/**
 * Standard Base64 (A–Z, a–z, 0–9, '+', '/') with '=' padding and no line breaks in the output.
 */
public class Base64 {

	private static char[] ALPHABET = new char[64];

	private final static String LINE_SEPARATOR = System.getProperty("line.separator");

	static {
		char c = 'A';
		int i = 0;
		for (; c <= 'Z'; i++, c++) {
			ALPHABET[i] = c;
		}

		for (c = 'a'; c <= 'z'; i++, c++) {
			ALPHABET[i] = c;
		}

		for (c = '0'; c <= '9'; i++, c++) {
			ALPHABET[i] = c;
		}

		ALPHABET[i] = '+';
		i++;
		ALPHABET[i] = '/';
	}

	/**
	 * Indexed by ASCII code. Characters outside the alphabet stay -1, which decode rejects as
	 * illegal.
	 */
	private static byte[] DECODE_TABLE = new byte[128];

	static {
		// sets all to -1
		for (int i = 0; i < DECODE_TABLE.length; i++) {
			DECODE_TABLE[i] = -1;
		}

		// A byte counter suffices because the alphabet has exactly 64 entries.
		for (byte i = 0; i < ALPHABET.length; i++) {
			DECODE_TABLE[ALPHABET[i]] = i;
		}
	}

	/**
	 * Returns an array of base64-encoded characters to represent the passed data array.
	 * 
	 * 
	 * @param data
	 *            the array of bytes to encode
	 * @return base64-coded character array.
	 */
	public static char[] encode(byte[] data) {
		return encode(data, 0, data.length);
	}

	/**
	 * Returns an array of base64-encoded characters to represent the passed data array.
	 * 
	 * @param data
	 *            the array of bytes to encode
	 * @return base64-coded character array.
	 */
	public static char[] encode(byte[] data, int offset, int length) {
	    // Counts the characters that carry data; the rest of the last 4-char group becomes '='.
	    // For example, 4 bytes give valid = (16+2)/3 = 6 and encoded_length = 8, so the output
	    // ends in "==".
	    int valid_chars_count = (length * 4 + 2) / 3; // base64
	    // characters count
	    int encoded_length = 4 * ((length + 2) / 3);
	    char encoded[] = new char[encoded_length];

	    final int end = length + offset;

	    // Each pass consumes up to 3 bytes and writes 4 chars; bytes past the end are read as 0.
	    for (int char_count = 0, byte_count = offset; byte_count < end; char_count += 4) {
	      final int first;
	         first = 0xff & data[byte_count++];
	      final int second;
	        if (byte_count < end) {
	          second =  0xff & data[byte_count++];
	      } else
	        second = 0;
	      final int third ;
	        if (byte_count < end)
	        third = 0xff & data[byte_count++];
	      else
	        third = 0;

	      final int twoBits = first >>> 2;
	      final int firstNibble = ((first & 0x3) << 4) | (second >>> 4);
	      final int secondNibble = ((second & 0xf) << 2) | (third >>> 6);
	      final int thirdByte = third & 0x3f;

	      encoded[char_count + 0] = ALPHABET[twoBits];
	      encoded[char_count + 1] = ALPHABET[firstNibble];
	      encoded[char_count + 2] = char_count + 2 < valid_chars_count ? ALPHABET[secondNibble] : '=';
	      encoded[char_count + 3] = char_count + 3 < valid_chars_count ? ALPHABET[thirdByte] : '=';
	  }

	    

	    return encoded;
	}

	/**
	 * Decodes a base64-encoded String to raw data.
	 * 
	 * @param s
	 *            the base64-encoded string
	 * @return the string value as byte array.
	 */
	public static byte[] decode(String s) {
		return decode(s.toCharArray());
	}

	/**
	 * Decodes a base64-encoded character data to raw data.
	 * 
	 * @param data
	 *            the base64-encoded character data to convert
	 * @return the input as raw data.
	 */
	public static byte[] decode(char[] data) {
		return decode(data, 0, data.length);
	}

	/**
	 * Decodes a base64-encoded character data to raw data.
	 * 
	 * @param data
	 *            the base64-encoded character data to convert
	 * @return the input as raw data.
	 */
	public static byte[] decode(char[] data, int start, int input_length) {
		// Input must keep its padding, so the full length is a multiple of 4. Empty input yields
		// an empty array.
		if (input_length % 4 != 0) {
			throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
		}

		// Trailing '=' is stripped so output_length counts only real bytes. For example, 8 chars
		// ending "==" become 6, giving 6*3/4 = 4 bytes.
		while (input_length > 0 && data[start + input_length - 1] == '=') {
			input_length--;
		}

		int output_length = (input_length * 3) / 4;
		byte[] output = new byte[output_length];
		int in_cursor = start;
		int out_cursor = 0;

		final int end = start + input_length;

		while (in_cursor < end) {
			// After stripping, the last group may have only 2 or 3 chars. 'A' decodes to 0, so the
			// filler adds no bits.
			final char
			  c1 = data[in_cursor++], c2 = data[in_cursor++], c3  = (in_cursor < end ? data[in_cursor++] : 'A'), c4 =(in_cursor < end ? data[in_cursor++] : 'A');
			
			// Checked before indexing DECODE_TABLE, which has only 128 entries.
			if (c1 > 127 || c2 > 127 || c3  > 127 || c4  > 127) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}

			final byte b1 = DECODE_TABLE[c1];
			final byte b2 = DECODE_TABLE[c2];
			final byte b3 = DECODE_TABLE[c3];
			final byte b4 = DECODE_TABLE[c4];

			if (b1 < 0 || b2 < 0 || b3 < 0 || b4 < 0) {
				throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
			}

			final int c = (b2 & 0xf) << 4 | (b3 >>> 2);
			final int d = (b3 & 0x3) << 6 | b4;
			
			
			output[out_cursor++] = (byte) ((b1 << 2) | (b2 >>> 4));

			// Bytes from a short final group that don't fit output_length are dropped.
			if (out_cursor < output_length) {
				output[out_cursor++] = (byte) c;
			}
			if (out_cursor < output_length) {
				output[out_cursor++] = (byte) d;
			}
		}
		return output;
	}
}
