/*
 * Chat message body holding only the text to post.
 */
package com.dordavo.client.network.model;

public class PostChatMessageRequest {
    private final String text;

    public PostChatMessageRequest(String text) {
        this.text = text;
    }
}
