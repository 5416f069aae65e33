/*
 * Mutable pair of bytes plus a string; the no-argument constructor starts at zero bytes and empty
 * text.
 */
package com.obnevo.simplus.data;

public class ByteStringTuple {
	public byte first;
	public byte second;
	public String text;

	public ByteStringTuple()  {
		this.first = 0;
		this.second = 0;
		this.text = "";
	}
	
	public ByteStringTuple(byte first, byte second, String text)  {
		this.first = first;
		this.second = second;
		this.text = text;
	}
}
