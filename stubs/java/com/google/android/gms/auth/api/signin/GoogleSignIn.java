// Stand-in for Play Services' GoogleSignIn (not served): the sign-in intent's result carries the account that the
// caller put in it, else the task fails with ApiException.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    public static final String EXTRA_ACCOUNT = "googleSignInAccount";

    /** Status code of a sign-in that gave no account (cancelled). */
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null : (GoogleSignInAccount) data.getParcelableExtra(EXTRA_ACCOUNT);
        // Every missing account counts as cancelled; Play Services also reports other status
        // codes.
        if (account == null) return Tasks.forException(new ApiException(SIGN_IN_CANCELLED));
        return Tasks.forResult(account);
    }
}
