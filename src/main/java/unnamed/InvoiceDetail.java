/*
 * Serializable line-item record with public mutable fields, filled through one of three
 * constructors that each set more of them. Any field a constructor leaves out keeps its default of
 * 0 or null, and no constructor sets category.
 */
package unnamed;

import java.io.Serializable;

public class InvoiceDetail implements Serializable {
	public int serialNo, category, price, quantity, stock, total, sequence, weight;
	public String itemName, itemCode, brand, spec, unit, remark, origin, grade;

	/**
	 * Sets only quantity, name, code and spec; serialNo, price, total and every other field stay 0
	 * or null.
	 */
	public InvoiceDetail(int quantity, String name, String code, String spec) {
		this.quantity = quantity;
		itemName = name;
		itemCode = code;
		this.spec = spec;
	}

	/**
	 * Leaves weight, origin, grade and category at their defaults; the fifteen-argument overload
	 * below also sets weight, origin and grade.
	 */
	public InvoiceDetail(int serialNo, String name, int quantity, String code, String brand, String spec,
						 int price, int sequence, String unit, int stock, String remark, int total) {
		this.serialNo = serialNo;
		this.quantity = quantity;
		itemName = name;
		itemCode = code;
		this.brand = brand;
		this.spec = spec;
		this.price = price;
		this.sequence = sequence;
		this.unit = unit;
		this.stock = stock;
		this.total = total;
		this.remark = remark;
	}

	public InvoiceDetail(int serialNo, String name, int quantity, String code, String brand, String spec,
						 int price, int sequence, String unit, int stock, String remark, int total,
						 int weight, String origin, String grade) {
		this.serialNo = serialNo;
		this.quantity = quantity;
		itemName = name;
		itemCode = code;
		this.brand = brand;
		this.spec = spec;
		this.price = price;
		this.sequence = sequence;
		this.unit = unit;
		this.stock = stock;
		this.total = total;
		this.remark = remark;
		this.weight = weight;
		this.origin = origin;
		this.grade = grade;
	}
}
