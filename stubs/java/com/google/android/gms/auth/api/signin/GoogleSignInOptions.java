// Stand-in for Play Services' GoogleSignInOptions (not served): what the sign-in asks for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    /**
     * This asks for no profile, while Play Services' DEFAULT_SIGN_IN includes it.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false, false);

    final String idTokenClientId;
    final boolean email;
    final boolean profile;

    private GoogleSignInOptions(String idTokenClientId, boolean email, boolean profile) {
        this.idTokenClientId = idTokenClientId;
        this.email = email;
        this.profile = profile;
    }

    public static final class Builder {

        private String idTokenClientId;
        private boolean email;
        private boolean profile;

        public Builder(GoogleSignInOptions options) {
            idTokenClientId = options.idTokenClientId;
            email = options.email;
            profile = options.profile;
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(idTokenClientId, email, profile);
        }
    }
}
