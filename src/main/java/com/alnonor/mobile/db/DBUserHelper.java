/*
 * Stores, caches and authenticates User rows. getUserById serves users from a 30-entry LRU cache
 * keyed by server user id and fills it from the database on a miss. deleteUser, deleteAllUsers and
 * saveCredentials keep that cache in step with their writes. Login state is the is_logged_in flag;
 * markLoggedIn sets it on at most one user and clears it on all others in a single transaction.
 * For offline sign-in, a salted PBKDF2 hash of the password is saved with its salt, and group role
 * names are joined into the roles column and passed to PermissionManager.
 */
package com.alnonor.mobile.db;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import com.google.common.base.Joiner;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.crypto.AESHelper;
import com.alnonor.mobile.db.sugarorm.Account;
import com.alnonor.mobile.db.sugarorm.User;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.tools.PermissionManager;
import com.alnonor.mobile.webservices.models.UserInfo;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Database interface for DB component: User.
 */
public class DBUserHelper {

	private static final String TAG = "DBUserHelper";
    /**
     * Holds live User objects, so a change saved through one caller is seen by the next
     * getUserById. Only users actually found in the database are added.
     */
    private final static LruCache<Integer, User> mUserCache = new LruCache<>(30);

    public static User getUserById(int user_id) {
        User match = mUserCache.get(user_id);
        if (match == null){
            List<User> userList = User.find(User.class, "userid = ?", user_id + "");
            if ((userList != null) && (!userList.isEmpty())) {
                match = userList.get(0);
            } else {
                match = null;
            }
            if (match != null) {
                mUserCache.put(user_id, match);
            }
        }

        return match;
    }


    /**
     * 
     * Stores a single {@link User} from an {@link UserInfo.Result.User} object.
     * 
     * @param model
     *            The {@link UserInfo.Result.User} piece.
     * @param sync_complete
     *            Has the record been fully sync'd/downloaded from Web.
     */
    public static User createUser(UserInfo.Result.User model, boolean sync_complete) {
        // When the server id is already stored, that row is reused, so the record is updated in
        // place and keeps its local primary key.
        User match = DBUserHelper.getUserById(model.id);
        if (match == null) {
            match = new User(model);
        }else
        {
            match.copyProperties(model);
        }

        match.sync_complete = (sync_complete) ? 1 : 0;
        // Stores seconds since the epoch, e.g. 5000 ms becomes 5. An incomplete sync stores -1.
        match.sync_date = (sync_complete) ? (int) (new Date().getTime() / 1000L) : -1;
        match.save();

        return match;
    }

    /**
     *
     * Removes the record with the given {@code user_id}
     *
     * @param user_id
     *            The {@link User} to remove.
     */
    public static void deleteUser(int user_id) {

        User dbUser = DBUserHelper.getUserById(user_id);
        if (dbUser != null){
			// remove Photo -> User Assignments.
			DBPhotoContactsHelper.removeAssignmentsToUser(dbUser);
            dbUser.delete();
        }

        // Evicted even when no row matched, so a stale cache entry cannot outlive the delete.
        mUserCache.remove(user_id);
    }

    /**
     * Clear DB {@link User}.
     */
    public static void deleteAllUsers() {
        // Delete all User
        User.deleteAll(User.class);
        mUserCache.evictAll();
    }

    /**
     * Get a list of users from the database that are not the logged in user.
     * 
     * @return List of users who are not the logged in user.
     */
    public static List<User> getUsersExceptMe() {
    	CacheManager cm = CacheManager.getInstance(VerifiedMobileApplication.getContext());
    	int userID = cm.getUserID();
    	// Returns only users whose canassign flag is 1, excluding the logged-in user.
    	return User.find(User.class, "userid != ? AND canassign = ? ", "" + userID, "1");
    	
    }

    public static List<User> getUsersExceptMe(int account_id) {
        CacheManager cm = CacheManager.getInstance(VerifiedMobileApplication.getContext());
        int userID = cm.getUserID();

        // An account id below 1, or one with no stored Account, falls back to all assignable
        // users.
        if ( account_id < 1 ) {
            return getUsersExceptMe();
        }

        Account account = DBAccountHelper.getAccountById(account_id);
        if ( account == null) {
            Log.w(TAG, "passed an invalid accountId?  Defaulting to 'all'");
            return getUsersExceptMe();
        }

        // The account column is compared with the Account's local primary key, not with the
        // account id passed in.
        return User.find(User.class, "userid != ? AND canassign = ? AND account = ? ", "" + userID, "1", "" + account.getId());

    }
    
    public static String getFormattedUserNameByID(long createdbyuserid) {
		String profilename = "Unknown";
		User user = DBUserHelper.getUserById((int)createdbyuserid); 
		
		if (user != null){
			String first_name = user.firstname;
			String last_name = user.lastname;
			// Uses whichever name parts exist, e.g. "Ann" and null give "Ann". No user, or both
			// names null, gives "Unknown".
			if ((first_name != null) || (last_name != null)){
				if (last_name == null){
					profilename = first_name;
				}
				else if (first_name == null){
					profilename = last_name;
				}
				else {
					profilename = String.format("%1$s %2$s", first_name, last_name);
				}
			}
		}
		return profilename;

	}

    public static User getLoggedInUser() {
        // If several rows are flagged, the first row returned wins.
        List<User> logged_in_users = User.find(User.class, "isloggedin = ?", "1"); // there should be only one at a time.
        if (logged_in_users != null && logged_in_users.size() != 0) {
            return logged_in_users.get(0);
        } else {
            return null;
        }
    }

    public static void markLoggedIn(String username, boolean loggedIn) {
        User user = Select.from(User.class).where(Condition.prop("username").eq(username)).first();
        if (user != null) {
            // Delegates by server user id. An unknown username changes nothing.
            markLoggedIn(user.user_id, loggedIn);
        }
    }

	private static String hashPassword(String userPassword, String salt) {
		try {
			// A slow salted key derivation, so a copied database does not give the password away.
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
					new PBEKeySpec(userPassword.toCharArray(), salt.getBytes(), 10000, 256)).getEncoded();
			// Base64.DEFAULT ends the 32-byte hash with a newline, which chomp strips so saved and
			// recomputed hashes compare equal.
			return chomp(Base64.encodeToString(hash, Base64.DEFAULT));
		} catch (GeneralSecurityException e) {
			// Rethrows algorithm lookup failures unchecked, so callers need no handling.
			throw new IllegalStateException(e);
		}
	}

	private static String chomp(String saltyPassword) {
		// strip trailing new line characters added by Base64 encoding.
		while (saltyPassword.endsWith("\n")){
			saltyPassword = saltyPassword.substring(0,saltyPassword.lastIndexOf("\n"));
		}
		return saltyPassword;
	}

	private static String getRandomSalt() {
		// The salt is stored Base64-encoded with its trailing newline. hashPassword uses the bytes
		// of that encoded string as the PBKDF2 salt, so the exact stored string must be passed
		// back when checking.
		return Base64.encodeToString(AESHelper.getRandomSalt(),Base64.DEFAULT);
	}


	public static void saveCredentials(String userName, String userPassword, String auth_token, List<UserInfo.Result.User.Groups> groups, boolean loggedIn) {
		// A new salt is made on every call, so each save replaces both the salt and the hash.
		String saltString = getRandomSalt();
		String hashedPassword = hashPassword(userPassword,saltString);

        User user = Select.from(User.class).where(Condition.prop("username").eq(userName)).first();
        if (user != null) {
            // Clears every other user's login flag. The assignment two lines down then sets this
            // user's flag from loggedIn.
            markLoggedIn(user.user_id,true); // mark only this user as logged in
            user.offlinePasswordHash = hashedPassword;
            user.passwordSalt = saltString;
            user.is_logged_in = loggedIn ? 1 : 0;
            // A null token keeps the token already stored.
            user.auth_token = (auth_token == null) ? user.auth_token : auth_token;
            user.save();

            // save permissions to cache
            String permissions = savePermissions(groups);
            user.roles = permissions;
            user.save();
            // The sync updates users through this cache, so it must hold the row saved here.
            mUserCache.put(user.user_id, user);
        }
    }

    private static String savePermissions(List<UserInfo.Result.User.Groups> groups)
    {
        List<String> permissions = new ArrayList<>();
        List<UserInfo.Result.User.Groups.GroupRoles> group_roles;
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                group_roles = groups.get(i).group_roles;
                if (group_roles != null) {
                    for (int y = 0; y < group_roles.size(); y++) {
                        String name = group_roles.get(y).name;

                        // Skips null or empty names but keeps duplicates across groups, e.g. roles
                        // [a,b] and [b] give "a,b,b".
                        if (!TextUtils.isEmpty(name)) {
                            permissions.add(name);
                        }
                    }
                }
            }
        }

		// set cache permissions
		PermissionManager.getInstance().setPermissions(permissions);
        return Joiner.on(",").join(permissions);
    }

	public static boolean testOfflinePassword(String username, String enteredPassword) {
        User user = Select.from(User.class).where(Condition.prop("username").eq(username)).first();
        if (user != null && user.passwordSalt != null && user.offlinePasswordHash != null) {
            // Rehashes the entered password with the user's stored salt so it can be compared to
            // the saved hash.
            String enteredPasswordHash = hashPassword(enteredPassword, user.passwordSalt);
            // A hash saved in the earlier single SHA-1 form is still read, and saved again in the slow form.
            if (chomp(Base64.encodeToString(AESHelper.hashStringWithSalt(enteredPassword, user.passwordSalt.getBytes(),
                    AESHelper.MessageDigestAlgorithm.SHA_1), Base64.DEFAULT)).equals(user.offlinePasswordHash)) {
                user.offlinePasswordHash = enteredPasswordHash;
                user.save();
            }
            // After an older-form match, the stored hash was just replaced with
            // enteredPasswordHash, so this comparison succeeds.
            return enteredPasswordHash.equals(user.offlinePasswordHash);
        }
        // Fails for an unknown user or a row missing its salt or hash.
        return false;
	}

    public static void markLoggedIn(final int user_id, boolean isLoggedIn){
        // Loads every user so all other flags are cleared. With isLoggedIn false, every row ends
        // logged out.
        List<User> users = Select.from(User.class).list();

        for(User user : users){
            user.is_logged_in = (isLoggedIn && (user_id == user.user_id)) ? 1 : 0;
        }

        if (users.size() > 0) {
            // Saves all changed rows in one transaction; an empty table skips the write.
            SugarRecord.saveInTx(users);
        }

    }

    public static void setMyPermissions(List<String> permissions){
        User user = getLoggedInUser();
        if (user != null) {
            // Overwrites roles on the logged-in row only; PermissionManager is not updated here.
            user.roles = Joiner.on(",").join(permissions);
            user.save();
        }
    }
    public static List<String> getMyPermissions(){

        User user = getLoggedInUser();
        if (user == null || user.roles == null){
            return new ArrayList<>(0);
        }
        List<String> permissions = new ArrayList<>();
        // An empty roles string yields a list holding one empty string, because splitting ""
        // returns [""].
        Collections.addAll(permissions, user.roles.split(","));
        return permissions;
    }

    public static User getUserByName(String username) {
        // Queries the database directly and neither reads nor fills the id cache.
        List<User> userList = SugarRecord.find(User.class, "username = ?", username);
        if ((userList != null) && (!userList.isEmpty())){
            return userList.get(0);
        }
        return null;
    }

}
