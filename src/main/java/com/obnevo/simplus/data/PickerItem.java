/*
 * Picker list item with title, subtitle, value, icon URI and two flags.
 */
package com.obnevo.simplus.data;

public class PickerItem {
	public boolean downloading;
	public String iconUri;
	public String title;
	public String value;
	public boolean enabled;
	public String subtitle;
}
