/*
 * Robolectric tests of PresetStore on the app context: it starts with ten built-in presets, Normal
 * first, and it refuses a taken name on insert and update with an SQLException whose message
 * starts with UNIQUE.
 */
package com.example.videoplayer.com.example.equilizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.SQLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PresetStoreTest {
    private final PresetStore store = new PresetStore(RuntimeEnvironment.getApplication());

    private static Preset preset(String name, int band1) {
        Preset p = new Preset();
        p.setName(name);
        p.setBand1Level(band1);
        return p;
    }

    @Test
    public void startsWithTheBuiltInPresetsNormalFirst() {
        List<Preset> presets = store.getAllPresets();
        assertEquals("Normal", presets.get(0).getName());
        assertEquals(10, presets.size());
    }

    /** The player offers "replace" only when the error message starts with "UNIQUE". */
    @Test
    public void aTakenNameIsRefusedWithAUniqueErrorOnInsertAndRename() {
        store.insertPreset(preset("Mine", 100));
        try {
            store.insertPreset(preset("Mine", 200));
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("UNIQUE"));
        }
        try {
            // Rock is a built-in name, as the later delete that brings the count back to ten
            // shows, so this update breaks the unique name rule.
            store.updatePreset(preset("Mine", 100), "Rock");
            fail();
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("UNIQUE"));
        }
        // Keeping the name Mine while changing the band level is no clash.
        store.updatePreset(preset("Mine", 300), "Mine");
        store.deletePreset(preset("Rock", 0));
        List<Preset> presets = store.getAllPresets();
        // Ten built-ins plus Mine minus Rock makes ten again, with Mine last at index 9 and
        // holding its updated band level of 300.
        assertEquals(10, presets.size());
        assertEquals("Mine", presets.get(9).getName());
        assertEquals(300, presets.get(9).getBand1Level());
    }
}
