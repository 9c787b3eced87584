/*
 * Pairs a key with arbitrary data plus a display label, subtitle and level. The constructor sets
 * only key and data, so label and subtitle start null and level starts at 0.
 */
package com.galsaza.model.entry;

public class KeyValueItem 
{							
	public KeyValueItem(String key, Object data)
	{
		this.key = key;
		this.data = data;
	}
	
	// list item title	
	String label;
	// list item subtitle
	String subtitle;
	// list item level
	int level;
	
	// meta data
	String 	key = "";
	Object data = "";
	
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	public int getLevel() {
		return level;
	}	
	
}
