/*
 * Plain stand-in for the Intercom SDK (no registry serves it), written from this app's calls only.
 * It talks to no server: it keeps the registered user, always has 0 unread conversations, and
 * opening the conversation list only writes a log line.
 */
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import io.intercom.android.sdk.identity.Registration;

/**
 * The messenger client, one for the app.
 */
public class Intercom {
    private static final String TAG = "Intercom";
    private static final Intercom INSTANCE = new Intercom();

    private Registration registration;
    private final List<UnreadConversationCountListener> listeners = new ArrayList<UnreadConversationCountListener>();

    /**
     * Called once at start; the stand-in needs neither key.
     */
    public static void initialize(Application application, String apiKey, String appId) {
        Log.i(TAG, "stand-in initialized");
    }

    public static Intercom client() {
        return INSTANCE;
    }

    public void registerIdentifiedUser(Registration registration) {
        this.registration = registration;
    }

    public void handlePushMessage() {
    }

    /**
     * Always 0: the stand-in has no conversations.
     */
    public int getUnreadConversationCount() {
        return 0;
    }

    /**
     * Listeners are only stored and are never told a count, whereas the SDK calls them whenever
     * the unread count changes.
     */
    public void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.add(listener);
    }

    public void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.remove(listener);
    }

    public void displayConversationsList() {
        Log.i(TAG, "stand-in: no conversation list to show");
    }

    /**
     * Forgets the registered user.
     */
    public void logout() {
        registration = null;
    }
}
