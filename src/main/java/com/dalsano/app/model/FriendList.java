/*
 * Keeps a list of friends and finds one by id through linear scans that stop at the first match.
 */
package com.dalsano.app.model;

import java.util.ArrayList;

public class FriendList
{
    private ArrayList<Friend> listFriend = new ArrayList<>();

    /**
     * Returns the matching friend or null; a null uid throws NullPointerException once the list is
     * non-empty.
     */
    public Friend GetFriendbyId(String uid)
    {
        Friend item = null;
        for (Friend friend : listFriend)
        {
            if (uid.equals(friend.id))
            {
                item = friend;
                break;
            }
        }
        return item;
    }

    /**
     * Returns the empty string when nothing matches; a matched friend's avatar may itself be null,
     * since Contact never sets it.
     */
    public String getAvataById(String uid)
    {
        String item = "";
        for (Friend friend : listFriend)
        {
            if (uid.equals(friend.id))
            {
                item = friend.avata;
                break;
            }
        }
        return item;
    }

    public ArrayList<Friend> getListFriend()
    {
        return listFriend;
    }

    /**
     * Calls equals on each friend's id, so a null uid yields unknown while a friend with a null id
     * throws.
     */
    public String getNameByUid(String uid)
    {
        String tail = "unknown";
        for (Friend f : listFriend)
        {
            if (f.id.equals(uid))
            {
                tail = f.name;
                break;
            }
        }
        return tail;
    }

    public void setListFriend(ArrayList<Friend> listFriend)
    {
        this.listFriend = listFriend;
    }
}
