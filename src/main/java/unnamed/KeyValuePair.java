/*
 * Pair of two strings that cannot change, because the setters are private and only the constructor
 * calls them.
 */
package unnamed;

public class KeyValuePair {
	private String key, value;

	public KeyValuePair(String key, String value) {
		setKey(key);
		setValue(value);
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	private void setKey(String key) {
		this.key = key;
	}

	private void setValue(String value) {
		this.value = value;
	}
}
