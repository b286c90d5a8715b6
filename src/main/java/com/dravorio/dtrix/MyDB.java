/*
 * Defines the SQLite schema for players and their per-level step counts and holds one open
 * database handle in the public field db. The constructor opens the file through the Context and
 * runs onCreate itself, so the tables exist right after construction. Both create statements use
 * "if not exists", which makes these repeated calls harmless.
 */
package com.dravorio.dtrix;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDB extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Players2DTrix";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_PLAYER = "player";
    /**
     * unique(name) makes a second insert with an existing name fail on the constraint.
     */
    private static final String DATABASE_CREATE_TABLE_PLAYER = "create table if not exists " + TABLE_PLAYER + "(_id integer primary key autoincrement, name text not null, password text not null, level integer not null, sub_level integer not null, unique(name));";

    public static final String TABLE_PLAYER_STEPS = "player_steps";
    /**
     * Holds one steps value per player, level and sub_level; player_id matches a player _id by
     * value only, with no foreign key declared.
     */
    private static final String DATABASE_CREATE_TABLE_PLAYER_STEPS = "create table if not exists " + TABLE_PLAYER_STEPS + "(_id integer primary key autoincrement, player_id integer not null, level integer not null, sub_level integer not null, steps integer not null, unique(player_id, level, sub_level));";

    public SQLiteDatabase db;
    
    public MyDB (Context ctx)
    {
    	super (ctx, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening through the Context does not run the helper's onCreate or onUpgrade, hence the
        // explicit call below.
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        
    	onCreate (db);
    }

    @Override
    public void onCreate (SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE_TABLE_PLAYER);
        db.execSQL(DATABASE_CREATE_TABLE_PLAYER_STEPS);
    }

    // Works on the field db opened in the constructor, not on the passed database
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    	// Drops both tables and then rebuilds them, so all stored players and steps are lost.
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYER_STEPS);     	
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYER);
        onCreate(db);
    }
    
    @Override 
    public void close ()
    {
    	// Closes the handle opened in the constructor.
    	db.close();
    }
}
