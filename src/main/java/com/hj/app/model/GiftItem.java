/*
 * Public fields of one gift item, including the int price.
 */
package com.hj.app.model;

public class GiftItem
{
	public	int		index;
	public	String	title;
	public	String	code;
	public	String	img;
	public	int		price;
}
