/*
 * Keeps one shared store that writes three fields of a feedback form into a private preferences
 * file and can wipe that file again. Each call reopens the preferences through the application
 * object, so that object must be set before any method here runs.
 */
package com.galsaza.logging;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;

/**
 * Keeps the feedback a user could not send (prefs "feedback_draft") until one is sent.
 */
public class FeedbackDraftStore {
    private static FeedbackDraftStore instance;

    public static synchronized FeedbackDraftStore getInstance() {
        if (instance == null) {
            instance = new FeedbackDraftStore();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return WAApplication.instance.getSharedPreferences("feedback_draft", Context.MODE_PRIVATE);
    }

    /**
     * Only subject, email and description are kept; the form's other fields are not stored.
     * apply() queues the disk write and returns at once.
     */
    public void saveDraft(FeedbackForm form) {
        prefs().edit()
                .putString("subject", form.subject)
                .putString("email", form.email)
                .putString("description", form.description)
                .apply();
    }

    /**
     * Removes every key in the file, not only the three that saveDraft writes.
     */
    public void clearDraft() {
        prefs().edit().clear().apply();
    }
}
