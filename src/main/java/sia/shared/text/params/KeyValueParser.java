package sia.shared.text.params;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Splits text such as "a=1&b=2" or a header's "form-data; name=\"f\"; filename=\"x;y.txt\"" into
 * name/value pairs. Pairs are separated by the given character, except inside double quotes; names
 * and values are trimmed, and one pair of surrounding double quotes is taken off a value. A pair
 * without '=' maps its name to null. Values are not URL-decoded. A later pair replaces an earlier
 * one with the same name.
 */
public class KeyValueParser {

	private boolean lowerCaseKeys = false;

	public void setLowerCaseKeys(boolean lowerCaseKeys) {
		this.lowerCaseKeys = lowerCaseKeys;
	}

	/**
	 * Null text gives an empty map.
	 */
	public Map<String, String> parse(String text, char separator) {
		Map<String, String> params = new HashMap<String, String>();
		if (text == null) {
			return params;
		}
		int start = 0;
		boolean quoted = false;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || (text.charAt(i) == separator && !quoted)) {
				putPair(params, text.substring(start, i));
				start = i + 1;
			} else if (text.charAt(i) == '"') {
				quoted = !quoted;
			}
		}
		return params;
	}

	private void putPair(Map<String, String> params, String pair) {
		int eq = pair.indexOf('=');
		String name = (eq == -1 ? pair : pair.substring(0, eq)).trim();
		if (name.isEmpty()) {
			return;
		}
		String value = null;
		if (eq != -1) {
			value = pair.substring(eq + 1).trim();
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
		}
		params.put(lowerCaseKeys ? name.toLowerCase(Locale.ENGLISH) : name, value);
	}
}
