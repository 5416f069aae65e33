/*
 * Serializable contact row with number and label, where rowId -1 and empty strings mark an unset
 * record.
 */
package com.obnevo.simplus.data;

import java.io.Serializable;

public class ContactRecord implements Serializable {
	private static final long serialVersionUID = -6919461967497580382L;

	public int rowId = -1;
	public String name = "";
	public String label = "";
	public String number = "";
	public String sortKey = "";
	public Long photoId = 0L;
}
