/*
 * Serializable pair of a timestamp and a text; only the text can change after construction.
 */
package unnamed;

import java.io.Serializable;

public class TimestampedText implements Serializable {
	private long timestamp = 0;
	private String text = "";

	public TimestampedText(long timestamp, String text) {
		this.timestamp = timestamp;
		this.text = text;
	}

	/**
	 * The cast keeps only the low 32 bits of the stored long.
	 */
	public int getTimestamp() {
		return (int) timestamp;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
