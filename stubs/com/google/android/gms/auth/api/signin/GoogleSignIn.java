// Stand-in for Google sign-in: signed out at first. A sign-in result Intent that carries the
// account's email in the extra EXTRA_ACCOUNT signs that account in; it is kept in the app's
// SharedPreferences ("gms.signin"), where getLastSignedInAccount reads it. A result without an
// account fails with the message it carries in EXTRA_ERROR (none if absent).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import api.ApiCallException;

public final class GoogleSignIn {
    /** Extra of a sign-in result Intent: the signed-in account's email. */
    public static final String EXTRA_ACCOUNT = "account";
    /** Extra of a failed sign-in result Intent: the failure's message. */
    public static final String EXTRA_ERROR = "error";

    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(appContext);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = store(context).getString(EXTRA_ACCOUNT, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (email == null) {
            return Tasks.forException(new ApiCallException(data == null ? null : data.getStringExtra(EXTRA_ERROR)));
        }
        store(appContext).edit().putString(EXTRA_ACCOUNT, email).apply();
        return Tasks.forResult(new GoogleSignInAccount(email));
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("gms.signin", Context.MODE_PRIVATE);
    }
}
