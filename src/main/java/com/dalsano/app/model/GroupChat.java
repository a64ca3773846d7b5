/*
 * Group conversation adding an id and a FriendList that starts empty.
 */
package com.dalsano.app.model;

public class GroupChat extends Conversation
{

    public String id;
    public FriendList listFriend = new FriendList();
}
