/*
 * A Contact that also carries a room id and its own id.
 */
package com.dalsano.app.model;

public class Friend extends Contact
{

    public String idRoom;
    public String id;
}
