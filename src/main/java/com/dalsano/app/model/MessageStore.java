/*
 * Holds chat messages in one list; callers change it through the returned reference.
 */
package com.dalsano.app.model;

import java.util.ArrayList;

public class MessageStore
{
    private ArrayList<ChatMessage> listMessageData = new ArrayList<ChatMessage>();

    public ArrayList<ChatMessage> getListMessageData() {
        return listMessageData;
    }
}
