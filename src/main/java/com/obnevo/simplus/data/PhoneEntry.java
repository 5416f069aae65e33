/*
 * Serializable phone number entry with owner name, type and label, where rowId -1 means no row.
 */
package com.obnevo.simplus.data;

import java.io.Serializable;

import com.obnevo.simplus.util.PhoneUtils;

public class PhoneEntry implements Serializable {

	public int rowId = -1;
	public String name;
	public String number;
	public String normalizedNumber;
	public int type;
	public String label;

	public PhoneEntry() {
	}

	/**
	 * normalizedNumber comes from PhoneUtils.formatPhoneNumber applied to the number.
	 */
	public PhoneEntry(int rowId, String name, String number, int type, String label) {
		this.rowId = rowId;
		this.name = name;
		this.number = number;
		this.normalizedNumber = PhoneUtils.formatPhoneNumber(number);
		this.type = type;
		this.label = label;
	}

	/**
	 * Copies the number unchanged into normalizedNumber and leaves name null and rowId at -1.
	 */
	public PhoneEntry(String number, int type, String label) {
		this.number = number;
		this.normalizedNumber = number;
		this.type = type;
		this.label = label;
	}

}
