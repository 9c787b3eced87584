/*
 * Serializable record of an item's length, name, path, id and image URL.
 */
package com.galsaza.model.data;

import java.io.Serializable;

public class InfoBean implements Serializable
{
	public long length = 0;
	public String name = "";
	public String path = "";
	public long id = 0;
	public String imageUrl = "";
}
