/*
 * Sends a message string to a named method on a named game object.
 */
package com.common.android.message;

public interface MessageSender {
    void sendMessage(String gameObjectName, String methodName, String message);
}
