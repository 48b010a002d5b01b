package com.freshchat.consumer.sdk.exception;

/**
 * Stand-in for the Freshchat SDK's exception (com.freshchat:freshchat-android), which no registry
 * here serves: what Freshchat.identifyUser declares.
 */
public class MethodNotAllowedException extends Exception {

    public MethodNotAllowedException(String message) {
        super(message);
    }
}
