/*
 * Holds an account for the web service. It is built either from a stored Account row or empty, to
 * be filled field by field.
 */
package com.alnonor.mobile.webservices.models;

import com.alnonor.mobile.db.sugarorm.Account;

public class AccountModel
{
	public int id;
	public int account_type_id;
	public String account_name;
	public int language_id;
	public int misc_photoset_id;

	public AccountTypeModel account_type;

	public AccountModel(Account dbAccount)
	{
		this.id = dbAccount.account_id;
		this.account_type_id = dbAccount.account_type_id;
		this.account_name = dbAccount.account_name;
		this.language_id = dbAccount.language_id;
		// The stored photoset id is cast to int for this model.
		this.misc_photoset_id = (int) dbAccount.misc_photoset_id;
	}

	public AccountModel(){}

	public class AccountTypeModel
	{
		public int id;
		public String account_type;
	}
}
