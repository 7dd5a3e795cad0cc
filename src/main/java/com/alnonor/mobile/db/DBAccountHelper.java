/*
 * Reads and writes locally stored Account records through Sugar ORM, with a small in-memory cache
 * in front of lookups by account id. getAccountById is the one lookup path. The create methods,
 * the misc photoset lookup and the all-accounts record all go through it, so an existing record is
 * updated in place rather than duplicated.
 */
package com.alnonor.mobile.db;

import android.support.v4.util.LruCache;

import com.orm.SugarRecord;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.sugarorm.Account;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.webservices.models.AccountModel;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DBAccountHelper {
    /**
     * Holds up to five accounts keyed by account id. It stays null until the first lookup creates
     * it.
     */
    private static LruCache<Integer, Account> mAccountCache;

    public static Account getAccountById(int accountId) {
        if(mAccountCache == null) {
            mAccountCache = new LruCache<>(5);
        }
        Account account = mAccountCache.get(accountId);
        // On a cache miss the first row whose accountid column matches is used. A row missing from
        // the database is not cached, so later calls query again.
        if(account == null) {
            List<Account> arr = Account.find(Account.class, "accountid = ?", "" + accountId);
            if (arr != null && !arr.isEmpty()) {
                account =  arr.get(0);
            } else {
                account =  null;
            }
            if(account != null)  {
                mAccountCache.put(accountId, account);
            }
        }
        return account;
    }

    public static void createAccount(AccountModel account, boolean onlyCreateNoUpdate) {
        if (account != null) {
            Account accountRecord = getAccountById(account.id);
            if (accountRecord == null) {
                // When no record exists yet and the flag is set, nothing is written; otherwise a
                // new row is built and filled.
                if(onlyCreateNoUpdate) return;
                accountRecord = new Account();
            }
            accountRecord.copyProperties(account);
            // Sync time is stored in whole seconds since the epoch. A cached record is changed in
            // place, so the cache holds the saved values.
            accountRecord.sync_date = System.currentTimeMillis() / 1000L;
            accountRecord.sync_complete = 1;
            accountRecord.save();
        }
    }

    public static void createAccount(Account account, boolean onlyCreateNoUpdate) {
        if (account != null) {
            Account accountRecord = getAccountById(account.account_id);
            if (accountRecord == null) {
                if(onlyCreateNoUpdate) return;
                accountRecord = new Account();
            }
            accountRecord.copyProperties(account);
            accountRecord.sync_date = System.currentTimeMillis() / 1000L;
            accountRecord.sync_complete = 1;
            accountRecord.save();
        }
    }

    public static long getMiscPhotosetId() {
        int account_id = CacheManager.getInstance(VerifiedMobileApplication.getContext()).getAccountId();
        return getMiscPhotosetId(account_id);
    }

    public static long getMiscPhotosetId(int account_id) {
        Account accountRecord = getAccountById(account_id);
        // Returns 0 when no account with that id is stored.
        return accountRecord == null ? 0 : accountRecord.misc_photoset_id;
    }

    public static List<Account> getAccounts() {
        final Locale currentLocale = DBResourceHelper.getCurrentUserLanguageLocale();
        List<Account> accounts = SugarRecord.find(Account.class, "");
        Collections.sort(accounts, new Comparator<Account>() {
            @Override
            public int compare(Account lhs, Account rhs) {
                // An account with id 0 sorts ahead of the rest. The others are ordered by name,
                // lower-cased in the user's language locale.
                if (lhs.account_id == 0)
                    return -1;
                else if (rhs.account_id == 0)
                    return 1;
                else
                    return lhs.account_name.toLowerCase(currentLocale).compareTo(rhs.account_name.toLowerCase(currentLocale));
            }

        });
        return accounts;
    }

    public static void createAllAccountsRecord(String name) {
        Account account = new Account();
        account.account_name = name;
        // Passing false lets the record be inserted when absent or refreshed when it already
        // exists.
        account.account_id = Account.mAllAccountsID;
        createAccount(account, false);
    }
}
