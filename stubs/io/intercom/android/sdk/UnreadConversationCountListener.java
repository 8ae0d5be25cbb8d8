/*
 * Plain stand-in for the Intercom SDK (no registry serves it), written from this app's calls only.
 */
package io.intercom.android.sdk;

/**
 * Told the number of unread conversations when it changes.
 */
public interface UnreadConversationCountListener {
    void onCountUpdate(int count);
}
