/*
 * Push request body for Gson: the SerializedName annotations write the token under the JSON key to
 * and the notification model under notification.
 */
package com.dalsano.app.model;

import com.google.gson.annotations.SerializedName;

public class PushRequest {

    @SerializedName("to")
    private String token;


    @SerializedName("notification")
    private NotificationModel sendNotificationModel;

    public NotificationModel getSendNotificationModel() {
        return sendNotificationModel;
    }

    public String getToken() {
        return token;
    }

    public void setSendNotificationModel(NotificationModel sendNotificationModel) {
        this.sendNotificationModel = sendNotificationModel;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
