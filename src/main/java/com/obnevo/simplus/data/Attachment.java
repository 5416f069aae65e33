/*
 * Plain holder for an attachment's id, MIME type, title and file path.
 */
package com.obnevo.simplus.data;

public class Attachment {

	public int id;
	public String mimeType;
	public String title;
	public String path;

}
