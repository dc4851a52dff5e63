// Stand-in for Answers (analytics is not served): every event is dropped.
package com.crashlytics.android.answers;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
    }

    public void logLogin(LoginEvent event) {
    }

    public void logInvite(InviteEvent event) {
    }

    public void logContentView(ContentViewEvent event) {
    }
}
