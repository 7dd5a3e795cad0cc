/*
 * Stores a user row and fills it from one of two service shapes: the login user info or a photo
 * contact. Private setters report whether each field changed, and both copyProperties methods OR
 * those results. The account is linked through DBAccountHelper. can_assign marks users that belong
 * to the current account or that were passed in as assignable.
 */
package com.alnonor.mobile.db.sugarorm;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBAccountHelper;
import com.alnonor.mobile.db.DBUserHelper;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.webservices.models.PhotoContactModel;
import com.alnonor.mobile.webservices.models.UserInfo;

public class User extends SugarRecord {

    @Ignore
    private static String tableName = "USER";
    @Unique
    public int user_id;
    @Unique
    public String username;
    public int enabled;
    public int created_at;
    public String firstname;
    public String lastname;
    public int is_logged_in;
    public String auth_token;
    public String offlinePasswordHash;
    public String passwordSalt;
    public Account account;
    public int sync_date;
    public int can_assign;
    public int sync_complete;
    public String roles;

    public User(UserInfo.Result.User user) {
	    copyProperties(user);
    }

    public User() {}

    public User(PhotoContactModel photoContactModel, boolean canAssign) {
	    copyProperties(photoContactModel, canAssign);
    }

    public static String getTableName() { return tableName; }

    @Override
    public long save() {
        return super.save();
    }

    /**
     * user_id is written without affecting the result. can_assign is true exactly when the user's
     * account matches the cached account id, so it can also be cleared here. enabled and the sync
     * fields are not touched.
     */
    public boolean copyProperties(UserInfo.Result.User user) {
        user_id = user.id;
        boolean dirty = setUsername(user.username);
        dirty |= setCreated_at(user.created_at);
        dirty |= setFirstname(user.firstname);
        dirty |= setLastname(user.lastname);
        dirty |= setAuth_token(user.auth_token);
	    dirty |= setAccount(DBAccountHelper.getAccountById(user.account_id));

        int myAccountId = CacheManager.getInstance(VerifiedMobileApplication.getContext()).getAccountId();
	    dirty |= setCan_assign(user.account_id == myAccountId);
        return dirty;
    }

    public boolean copyProperties(PhotoContactModel user, boolean assignedUser) {
        user_id = user.id;
        boolean dirty = setUsername(user.username);
        dirty |= setEnabled(user.enabled);
        dirty |= setCreated_at(user.created_at);
        dirty |= setFirstname(user.firstname);
        dirty |= setLastname(user.lastname);
        dirty |= setAuth_token(user.auth_token);

        // The account id comes from account_id when it is positive, otherwise from the nested
        // account, and otherwise stays 0.
        int accountId = 0;
        if ( user.account_id > 0 ) {
            accountId = user.account_id;
        } else if ( user.account != null ) {
            accountId = user.account.id;
        }
        dirty |= setAccount(DBAccountHelper.getAccountById(accountId));

        // Here can_assign is only raised, never cleared.
        if (assignedUser)
	        dirty |= setCan_assign(true);

	    // The sync stamp is set without counting as a change.
	    sync_date = (int) (System.currentTimeMillis() / 1000L);
	    sync_complete = 1;

        return dirty;
    }

    @Override
    @Ignore
    public String toString() {
	    return DBUserHelper.getFormattedUserNameByID(user_id);
    }

    @Ignore
    public String getFirstname() {
        return firstname;
    }

    @Ignore
    public String getLastname() {
        return lastname;
    }

	private boolean setUsername(String username) {
		boolean dirty =  this.username == null || !this.username.equals(username);
		this.username = username;
		return dirty;
	}

	private boolean setEnabled(boolean enabled) {
		boolean dirty =  (this.enabled == 1) != enabled;
		this.enabled = (enabled) ? 1 : 0;
		return dirty;
	}

	private boolean setCreated_at(int created_at) {
		boolean dirty =  this.created_at!= created_at;
		this.created_at = created_at;
		return dirty;
	}

	private boolean setFirstname(String firstname) {
		boolean dirty =  this.firstname == null || !this.firstname.equals(firstname);
		this.firstname = firstname;
		return dirty;
	}

	private boolean setLastname(String lastname) {
		boolean dirty =  this.lastname == null || !this.lastname.equals(lastname);
		this.lastname = lastname;
		return dirty;
	}

	/**
	 * A null token is ignored and the stored token is kept. An unchanged token is not rewritten.
	 */
	private boolean setAuth_token(String auth_token) {
		boolean dirty =  false;
		if (auth_token != null) {
			if (this.auth_token == null || !this.auth_token.equals(auth_token))
				dirty =  true;
			if (dirty)
				this.auth_token = auth_token;
		}

		return dirty;
	}

	/**
	 * A null account is ignored. Otherwise the new account replaces the old one when there was
	 * none, or when its account id or name differs.
	 */
	private boolean setAccount(Account _account) {
		boolean dirty =  false;
		if (_account != null) {
			if (account == null || account.account_id != _account.account_id || !account.account_name.equals(_account.account_name))
				dirty =  true;
			if (dirty)
				account = _account;
		}
		return dirty;
	}

	private boolean setCan_assign(boolean can_assign) {
		boolean dirty =  (this.can_assign == 1) != can_assign;
		this.can_assign = (can_assign) ? 1 : 0;
		return dirty;
	}
}
