/*
 * Plain data holder for a chat room; every field starts null.
 */
package com.dalsano.app.model;

public class ChatRoom
{
    public String room_id;
    public String Name;
    public String Status;
    public String id;
    public String dpBase64;
    public String friend_email;
}
