/*
 * Callback that hands a listener a map of ChatRoom values by string key.
 */
package com.dalsano.app.ui2;

import com.dalsano.app.model.ChatRoom;

import java.util.HashMap;

public interface FriendDetailsListener
{

    void friendDetails(HashMap<String, ChatRoom> ids_mobile);
}
