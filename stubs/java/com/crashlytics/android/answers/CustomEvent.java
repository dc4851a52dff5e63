// Stand-in for Answers' CustomEvent (analytics is not served).
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {

    public CustomEvent(String name) {
    }
}
