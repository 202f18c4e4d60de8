package sengine.model;

/**
 * Reads the tokens of an MD5 text file: words, numbers, quoted strings (returned with their
 * quotes, so they never match a keyword), and braces and parentheses. Skips // comments.
 */
class Md5Reader {

	final String text;
	int pos = 0;

	Md5Reader(String text) {
		this.text = text;
	}

	/** The next token, or null at the end of the text. */
	String next() {
		int length = text.length();
		while (pos < length) {
			char c = text.charAt(pos);
			if (Character.isWhitespace(c))
				pos++;
			else if (c == '/' && pos + 1 < length && text.charAt(pos + 1) == '/') {
				while (pos < length && text.charAt(pos) != '\n')
					pos++;
			} else
				break;
		}
		if (pos >= length)
			return null;
		int start = pos;
		char c = text.charAt(pos++);
		if (c == '"') {
			while (pos < length && text.charAt(pos) != '"')
				pos++;
			pos++;
		} else if ("{}()".indexOf(c) == -1) {
			while (pos < length && !Character.isWhitespace(text.charAt(pos)) && "{}()\"".indexOf(text.charAt(pos)) == -1)
				pos++;
		}
		return text.substring(start, Math.min(pos, length));
	}

	/** The next token, which must be a quoted string, without its quotes. */
	String nextString() {
		String token = next();
		if (token == null || !token.startsWith("\""))
			throw new RuntimeException("Expected a quoted string, found " + token);
		return token.substring(1, token.length() - 1);
	}

	int nextInt() {
		return Integer.parseInt(next());
	}

	float nextFloat() {
		return Float.parseFloat(next());
	}

	void expect(String expected) {
		String token = next();
		if (!expected.equals(token))
			throw new RuntimeException("Expected " + expected + ", found " + token);
	}

	/** Reads "( x y z )" into the array at offset. */
	void readVector(float[] out, int offset, int count) {
		expect("(");
		for (int i = 0; i < count; i++)
			out[offset + i] = nextFloat();
		expect(")");
	}

	/** The w of a unit quaternion from its x, y and z, negative as MD5 stores it. */
	static float computeW(float x, float y, float z) {
		return -(float) Math.sqrt(Math.max(0, 1 - x * x - y * y - z * z));
	}
}
