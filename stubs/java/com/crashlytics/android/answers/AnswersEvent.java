// Stand-in for Answers' event base (analytics is not served): attributes are taken and kept nowhere.
package com.crashlytics.android.answers;

public abstract class AnswersEvent<T extends AnswersEvent> {

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, String value) {
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, Number value) {
        return (T) this;
    }
}
