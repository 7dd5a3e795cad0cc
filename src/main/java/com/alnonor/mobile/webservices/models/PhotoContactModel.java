/*
 * Turns a stored User into the contact form nested in photos, comments and user lists. The
 * constructor leaves groups empty, credentials_expired false, and account, locked and auth_token
 * at their defaults.
 */
package com.alnonor.mobile.webservices.models;

import com.alnonor.mobile.db.sugarorm.User;

import java.util.ArrayList;
import java.util.List;

public class PhotoContactModel
{
	public int id;
	public final String username;
	public final boolean enabled;
	public final boolean credentials_expired;
	public final int created_at;
	public final String firstname;
	public final String lastname;
	public final int account_id;
	public final List<Groups> groups;
	public AccountModel account;
	public boolean locked;
	public String auth_token;

	public class Groups
	{
		public int id;
		public String name;
		public List<GroupRoles> group_roles;

		public class GroupRoles
		{
			public int id;
			public String name;
			public String description;
		}
	}

	public PhotoContactModel( final User DBUser) {
		this.id = DBUser.user_id;
		this.username = DBUser.username;
		// Only the stored value 1 counts as enabled; 0 or any other number gives false.
		this.enabled = DBUser.enabled == 1;
		this.credentials_expired = false;
		this.created_at = DBUser.created_at;
		this.firstname = DBUser.firstname;
		this.lastname = DBUser.lastname;
		// DBUser.account must be set, or this line throws NullPointerException.
		this.account_id = DBUser.account.account_id;
		this.groups = new ArrayList<>(0);
	}
}
