package com.mp.roundtable.user;

import android.app.Activity;

/** Lets tests of other packages use the school picker steps of AccountTest. */
public class AccountTestAccess {
    public static RegisterMain pickUniversity(Activity caller) {
        return AccountTest.pickUniversity(caller);
    }

    public static int listSize(Activity a) {
        return AccountTest.listSize(a);
    }
}
