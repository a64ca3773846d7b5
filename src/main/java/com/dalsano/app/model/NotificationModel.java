package com.dalsano.app.model;

/**
 * The "notification" part of a PushRequest, serialised with Gson.
 */
public class NotificationModel
{
    public String title;
    public String body;
}
