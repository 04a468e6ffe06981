/*
 * Public-field record with no initialisers: id reads 0 and every String reads null until the
 * parser assigns it.
 */
package com.hj.app.model;

/**
 * One cash-back request of the history list; dates are "yyyy-MM-dd HH:mm..." strings.
 */
public class CashbackRecord
{
	public	int		id;
	public	String	bankAccount;
	public	String	point;
	public	String	refundPoint;
	public	String	eventTime;
	public	String	refundTime;
	public	String	status;
}
