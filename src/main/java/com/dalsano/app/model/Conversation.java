/*
 * Conversation members and group details; both collections start empty, never null.
 */
package com.dalsano.app.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Conversation
{
    public ArrayList<String> member = new ArrayList<>();
    public Map<String, String> groupInfo = new HashMap<>();
}
