/*
 * Holds process-wide mutable state, namely the signed-in uid and a shared friend list, beside
 * fixed intent-extra keys and the default-avatar marker.
 */
package com.dalsano.app.data;

import com.dalsano.app.model.FriendList;

public class AppConstants
{
    /**
     * Empty until assigned; MainActivity sets it in onCreate.
     */
    public static String UID = "";
    public static boolean User_Delete = false;
    public static final String STR_DEFAULT_BASE64 = "default";
    public static FriendList listFriend2 = new FriendList();
    public static final String INTENT_KEY_CHAT_FRIEND = "friendname";
    public static final String INTENT_KEY_CHAT_ID = "friendid";
    public static final String INTENT_KEY_CHAT_ROOM_ID = "roomid";
}
