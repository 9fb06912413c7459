// Stand-in for PiracyChecker's LibraryUtilsKt (com.github.javiersantos.piracychecker.utils): a(Context)
// is the app's signing certificate digest (SHA, Base64).
package com.github.javiersantos.piracychecker.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LibraryUtilsKt {
    /** The SHA digest of the (last) signing certificate in Base64, or "" when there is none. */
    public static String a(Context context) {
        String signature = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null)
                for (Signature s : info.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(s.toByteArray());
                    signature = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return signature;
    }
}
