/*
 * Serializable row holding a serial, title, code, quantity, description, memo and status, built
 * through five constructors. Three of them delegate to the six-argument one and fill in 0, "" or
 * "0" for the values they omit.
 */
package unnamed;

import java.io.Serializable;

public class InvoiceRecord implements Serializable {
	private String title, description, code, memo;
	private int status = 0, serial, quantity;

	/**
	 * This is the only constructor that sets memo; code stays null and status keeps its initial 0.
	 */
	public InvoiceRecord(int serial, String title, int quantity, String description, String memo) {
		setSerial(serial);
		setQuantity(quantity);
		setTitle(title);
		setDescription(description);
		setMemo(memo);
	}

	public InvoiceRecord(int serial, String title, String code, int quantity, String description, int status) {
		setSerial(serial);
		setTitle(title);
		setCode(code);
		setQuantity(quantity);
		setDescription(description);
		setStatus(status);
	}

	/**
	 * Example: new InvoiceRecord(3, "x", "A1") gives quantity 0, description "" and status 0, and
	 * leaves memo null.
	 */
	public InvoiceRecord(int serial, String title, String code) {
		this(serial, title, code, 0, "", 0);
	}

	public InvoiceRecord(int serial, String title, String code, String description) {
		this(serial, title, code, 0, description, 0);
	}

	/**
	 * Here code becomes the string "0" rather than null, and description becomes "".
	 */
	public InvoiceRecord(int serial, String title, int status) {
		this(serial, title, "0", 0, "", status);
	}

	public String getTitle() {
		return title;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSerial() {
		return serial;
	}

	public String getCode() {
		return code;
	}

	public int getQuantity() {
		return quantity;
	}

	public String getDescription() {
		return description;
	}

	public String getMemo() {
		return memo;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSerial(int serial) {
		this.serial = serial;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
