/*
 * Immutable pair of a display name and an enabled flag for one lighting option.
 */
package com.galsaza.model.creative.lighting;

public class LightingOption 
{
	String name;
	boolean enabled;
	
	public LightingOption(String name, boolean enabled)
	{
		this.name = name;
		this.enabled = enabled;
	}

	public String getName()
	{
		return name;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
