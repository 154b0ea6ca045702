/*
 * Stores equalizer presets as rows of one SQLite table, each with a name and five integer band
 * levels. The table is built and seeded from DEFAULTS when the database is first opened.
 * getAllPresets reads the rows back as Preset objects in _id order, so the built-ins come first,
 * in declared order. Insert, update and delete all locate a row by the Preset's current name, and
 * toValues maps its five levels onto band1 to band5.
 */
package com.example.videoplayer.com.example.equilizer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The equalizer presets, kept in SQLite with a unique name. A new database starts with the
 * built-in presets, "Normal" first.
 */
public class PresetStore extends SQLiteOpenHelper {
    private static final String DB_NAME = "presets.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "presets";
    private static final String COL_NAME = "name";
    /**
     * Order matters: COL_BANDS[i] holds level i+1, and the DEFAULTS rows, onCreate and toValues
     * all rely on it.
     */
    private static final String[] COL_BANDS = {"band1", "band2", "band3", "band4", "band5"};

    /** Built-in presets: name and the five band levels in millibels. */
    private static final Object[][] DEFAULTS = {
            {"Normal", 300, 0, 0, 0, 300},
            {"Classical", 500, 300, -200, 400, 400},
            {"Dance", 600, 0, 200, 400, 100},
            {"Flat", 0, 0, 0, 0, 0},
            {"Folk", 300, 0, 0, 200, -100},
            {"Heavy Metal", 400, 100, 900, 300, 0},
            {"Hip Hop", 500, 300, 0, 100, 300},
            {"Jazz", 400, 200, -200, 200, 500},
            {"Pop", -100, 200, 500, 100, -200},
            {"Rock", 500, 300, -100, 300, 500},
    };

    public PresetStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT _id gives the insertion order that getAllPresets sorts by. UNIQUE on name
        // is what makes a taken name fail in insertPreset and updatePreset.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_NAME + " TEXT NOT NULL UNIQUE, band1 INTEGER, band2 INTEGER, band3 INTEGER, "
                + "band4 INTEGER, band5 INTEGER)");
        for (Object[] row : DEFAULTS) {
            ContentValues values = new ContentValues();
            // row[0] is the name and row[1] to row[5] the levels; e.g. "Classical" puts 500 into
            // band1 and -200 into band3.
            values.put(COL_NAME, (String) row[0]);
            for (int i = 0; i < COL_BANDS.length; i++) {
                values.put(COL_BANDS[i], (Integer) row[i + 1]);
            }
            // Plain insert returns -1 on a failed row instead of throwing, so one bad default
            // would not stop the others from being added.
            db.insert(TABLE, null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Preset> getAllPresets() {
        List<Preset> presets = new ArrayList<>();
        // The first open of the database runs onCreate, so the defaults exist before this first
        // read.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                Preset preset = new Preset();
                // Columns are found by name, so their order in the table does not matter; a
                // missing column throws.
                preset.setName(cursor.getString(cursor.getColumnIndexOrThrow(COL_NAME)));
                preset.setBand1Level(cursor.getInt(cursor.getColumnIndexOrThrow(COL_BANDS[0])));
                preset.setBand2Level(cursor.getInt(cursor.getColumnIndexOrThrow(COL_BANDS[1])));
                preset.setBand3Level(cursor.getInt(cursor.getColumnIndexOrThrow(COL_BANDS[2])));
                preset.setBand4Level(cursor.getInt(cursor.getColumnIndexOrThrow(COL_BANDS[3])));
                preset.setBand5Level(cursor.getInt(cursor.getColumnIndexOrThrow(COL_BANDS[4])));
                presets.add(preset);
            }
        } finally {
            // Closing in finally frees the cursor even when reading a row throws.
            cursor.close();
        }
        return presets;
    }

    /**
     * Throws an SQLException whose message starts with "UNIQUE" when the name is already taken.
     */
    public void insertPreset(Preset preset) {
        getWritableDatabase().insertOrThrow(TABLE, null, toValues(preset, preset.getName()));
    }

    /**
     * Gives the stored preset named preset.getName() the new name and preset's levels. Throws
     * when newName belongs to another preset.
     */
    public void updatePreset(Preset preset, String newName) {
        // The row is matched by the old name, and the new name is written through toValues.
        // Passing the same name keeps it and only rewrites the levels; a name that matches no row
        // changes nothing.
        getWritableDatabase().update(TABLE, toValues(preset, newName), COL_NAME + " = ?",
                new String[]{preset.getName()});
    }

    public void deletePreset(Preset preset) {
        // Names are unique, so at most one row goes; an unknown name deletes nothing.
        getWritableDatabase().delete(TABLE, COL_NAME + " = ?", new String[]{preset.getName()});
    }

    /**
     * The name is passed apart from the preset, so updatePreset can write a new name while
     * matching on the old one.
     */
    private static ContentValues toValues(Preset preset, String name) {
        ContentValues values = new ContentValues();
        values.put(COL_NAME, name);
        values.put(COL_BANDS[0], preset.getBand1Level());
        values.put(COL_BANDS[1], preset.getBand2Level());
        values.put(COL_BANDS[2], preset.getBand3Level());
        values.put(COL_BANDS[3], preset.getBand4Level());
        values.put(COL_BANDS[4], preset.getBand5Level());
        return values;
    }
}
