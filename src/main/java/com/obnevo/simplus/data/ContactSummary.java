/*
 * Serializable contact row without number or label; defaults are rowId -1, empty strings and
 * photoId 0.
 */
package com.obnevo.simplus.data;

import java.io.Serializable;

public class ContactSummary implements Serializable {
	private static final long serialVersionUID = -6919461967497580381L;

	public int rowId = -1;
	public String name = "";
	public String sortKey = "";
	public Long photoId = 0L;
}
