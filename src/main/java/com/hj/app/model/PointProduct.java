/*
 * Public-field product record whose constructor fills inappId, point, bonus and price in the order
 * given.
 */
package com.hj.app.model;

/**
 * One in-app product: its Play id, the points and bonus points it gives, and its price in won.
 */
public class PointProduct
{
	public	String	inappId;
	public	int		point;
	public	int		bonus;
	public	int		price;

	public PointProduct(String inappId, int point, int bonus, int price)
	{
		this.inappId = inappId;
		this.point = point;
		this.bonus = bonus;
		this.price = price;
	}
}
