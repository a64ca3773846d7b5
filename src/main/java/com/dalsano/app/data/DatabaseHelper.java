/*
 * Wraps a SQLite file at schema version 1 that holds two tables, and offers the group operations
 * on group_table: upsert, delete by id, clear, and read all. Each method opens the database, does
 * one operation and closes it, so no connection stays open between calls. A group's member list is
 * stored as a JSON array string in one column and parsed back into GroupChat.member on read. Name
 * and admin are taken from, and put back into, the group's groupInfo map.
 */
package com.dalsano.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalsano.app.model.GroupChat;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The device's store: the friends in contact_table and the user's groups in group_table.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    public DatabaseHelper(Context context)
    {
        // At version 1, onCreate runs only when the file does not exist yet, and onUpgrade is
        // never reached.
        super(context, "dalsano.db", null, 1);
    }

    public static DatabaseHelper getInstance(Context context)
    {
        return new DatabaseHelper(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // No method here writes contact_table; AddGroupActivity reads its Rowid and name columns
        // directly.
        db.execSQL("CREATE TABLE contact_table (Rowid TEXT, avatar TEXT, friend_email TEXT, name TEXT, room_id TEXT, status TEXT)");
        // id is the primary key, which lets addGroup replace a group's row instead of adding a
        // second one.
        db.execSQL("CREATE TABLE group_table (id TEXT PRIMARY KEY, name TEXT, admin TEXT, member TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public void addGroup(GroupChat group)
    {
        ContentValues values = new ContentValues();
        values.put("id", group.id);
        values.put("name", group.groupInfo.get("name"));
        values.put("admin", group.groupInfo.get("admin"));
        // SQLite has no list column, so members are kept as JSON text, e.g. ["u1","u2"];
        // getListGroups parses it back.
        values.put("member", new Gson().toJson(group.member));
        SQLiteDatabase db = getWritableDatabase();
        // With CONFLICT_REPLACE, saving a group whose id already exists overwrites its name, admin
        // and member.
        db.insertWithOnConflict("group_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    public void deleteGroup(String id)
    {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("group_table", "id=?", new String[]{id});
        db.close();
    }

    public void dropDB()
    {
        SQLiteDatabase db = getWritableDatabase();
        // Clears only group_table; the contact_table rows stay.
        db.delete("group_table", null, null);
        db.close();
    }

    public ArrayList<GroupChat> getListGroups()
    {
        ArrayList<GroupChat> groups = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("group_table", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            GroupChat group = new GroupChat();
            group.id = cursor.getString(cursor.getColumnIndex("id"));
            group.groupInfo.put("name", cursor.getString(cursor.getColumnIndex("name")));
            group.groupInfo.put("admin", cursor.getString(cursor.getColumnIndex("admin")));
            // The member text is parsed as a String array and appended to the new group's list;
            // for example, ["u1","u2"] gives two members.
            group.member.addAll(Arrays.asList(new Gson().fromJson(cursor.getString(cursor.getColumnIndex("member")), String[].class)));
            groups.add(group);
        }
        cursor.close();
        db.close();
        return groups;
    }
}
