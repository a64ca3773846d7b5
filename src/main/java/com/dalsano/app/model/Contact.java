/*
 * Contact record whose constructor gives the nested status and message objects defaults: offline,
 * timestamp 0, empty message text, avatar scope Everyone.
 */
package com.dalsano.app.model;

public class Contact
{
    public String mobile;
    public String name;
    public String avata;
    public String avataScope;
    public UserStatus status = new UserStatus();
    public ChatMessage message = new ChatMessage();
    public String email;
    public Contact()
    {
        status.isOnline = false;
        status.timestamp = 0;
        status.text = "Hey there!, Let's Talk.";

        // Sender and receiver ids start as the string 0 and the text as empty, so a contact with
        // no messages still has non-null message fields.
        message.idReceiver = "0";
        message.idSender = "0";
        message.text = "";
        message.timestamp = 0;
        message.provider="";
        this.avataScope = "Everyone";
    }
}
