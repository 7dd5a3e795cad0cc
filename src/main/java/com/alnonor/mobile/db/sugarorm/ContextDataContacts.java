package com.alnonor.mobile.db.sugarorm;

import android.annotation.SuppressLint;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One row per user and assignee pair. Queries address the this_user field as column thisuser.
 */
public class ContextDataContacts extends SugarRecord  {

    User this_user;

    User assigned_user;

    @SuppressLint("unused")
    public ContextDataContacts() {}

    public ContextDataContacts(User this_user, User assigned_user) {
        this.this_user = this_user;
        this.assigned_user = assigned_user;
    }

    /**
     * Replaces the user's assignees on a new thread and returns at once. Delete then insert is not
     * atomic, and overlapping calls can interleave. A null list leaves existing rows untouched.
     */
    public static void setAssignedUsersForUser(final User user, final List<User> assignedUsers) {
        Runnable obj = new Runnable() {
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

        new Thread(obj).start();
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
