/*
 * Public fields of one brand; GiftBrandActivity passes them on as extras.
 */
package com.hj.app.model;

public class BrandItem
{
	public	int		index;
	public	String	title;
	public	String	code;
	public	String	img;
}
