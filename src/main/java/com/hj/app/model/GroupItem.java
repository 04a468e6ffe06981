/*
 * Public fields of one gift group; GiftGroupActivity passes them on as extras.
 */
package com.hj.app.model;

public class GroupItem
{
	public	int		index;
	public	String	title;
	public	String	code;
	public	String	img;
}
