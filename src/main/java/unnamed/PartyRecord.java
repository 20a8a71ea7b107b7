/*
 * Holds a payee's id, name and type. Only the name can change after construction.
 */
package unnamed;

import java.io.Serializable;

/**
 * One payee_table row: id, payee_name and type.
 */
public class PartyRecord implements Serializable {
	private long id = 0;
	private String name = "";
	private int type = 0;

	public PartyRecord(long id, String name, int type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public int getId() {
		// The id is stored as a long but returned narrowed to int, so values above the int range
		// wrap.
		return (int) id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}
}
