/*
 * Plain message record that Firebase maps to and from the nodes under message/<roomId>.
 */
package com.dalsano.app.model;

public class ChatMessage
{
    public String idSender;
    public String idReceiver;
    public String text;
    public long timestamp;
    public String provider;
}
