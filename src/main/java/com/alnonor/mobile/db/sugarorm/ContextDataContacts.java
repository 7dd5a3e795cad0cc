package com.alnonor.mobile.db.sugarorm;

import android.annotation.SuppressLint;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One row per user and assignee pair. Queries address the this_user field as column thisuser.
 */
public class ContextDataContacts extends SugarRecord  {

    User this_user;

    User assigned_user;

    /** Runs the assignee writes one at a time, in the order they were asked for. */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();

    @SuppressLint("unused")
    public ContextDataContacts() {}

    public ContextDataContacts(User this_user, User assigned_user) {
        this.this_user = this_user;
        this.assigned_user = assigned_user;
    }

    /**
     * Replaces the user's assignees on a background thread and returns at once. Calls are written
     * one after another, so the last call's list is what stays. A null list leaves existing rows
     * untouched.
     */
    public static void setAssignedUsersForUser(final User user, final List<User> assignedUsers) {
        Runnable writeAssignees = new Runnable() {
            public void run() {
                if (assignedUsers != null) {
                    deleteAssignmentsForUser(user);
                    for (User assignee : assignedUsers) {
                        ContextDataContacts assignment = new ContextDataContacts(user, assignee);
                        assignment.save();
                    }
                }
            }
        };

        WRITER.execute(writeAssignees);
    }

    public static void deleteAssignmentsForUser(User user) {
        if(user != null) {
            deleteAll(ContextDataContacts.class, "thisuser = ?", ""+user.getId());
        }
    }

    /**
     * Empty list for a null user or when no rows exist.
     */
    public static List<User> getAssignedUsersForUser(User user) {
        List<User> arr = new ArrayList<>(0);
        if(user != null) {
            Iterator<ContextDataContacts> iterator = Select.from(ContextDataContacts.class)
                    .where(Condition.prop("thisuser").eq(user.getId()))
                    .iterator();

            while (iterator != null && iterator.hasNext()) {
                arr.add(iterator.next().assigned_user);
            }
        }
        return arr;
    }
}
