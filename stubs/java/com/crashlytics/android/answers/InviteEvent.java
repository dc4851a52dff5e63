// Stand-in for Answers' InviteEvent (analytics is not served).
package com.crashlytics.android.answers;

public class InviteEvent extends AnswersEvent<InviteEvent> {

    public InviteEvent putMethod(String method) {
        return this;
    }
}
