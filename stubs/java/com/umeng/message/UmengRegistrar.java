// Stand-in for the Umeng push SDK's registrar: a device without push registration has an empty id.
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {
    public static String getRegistrationId(Context context) {
        return "";
    }
}
