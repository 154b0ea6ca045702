/*
 * Tests the audio effect panel of VideoPlayerActivity on a player that PlayerScreen opens at the
 * first video. Every test runs on RangeEqualizer, so band levels span -1500..1500 millibels.
 * Helpers reach the panel's views through the static effectLayout, read the activity's private
 * effect fields by reflection, and answer the AlertDialogs the panel shows. Tests cover switching
 * the equalizer, band bars, the bass and 3D arcs, volume, reverb, the preset list with saving,
 * renaming and deleting, and restoring saved settings on reopening. Most start with
 * openPanelWithEqualizerOn, since the bars stay disabled while the equalizer is off.
 */
package com.example.videoplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.videoplayer.VideoPlayer.PlayerSettings;
import com.example.videoplayer.com.example.equilizer.Preset;
import com.example.videoplayer.com.example.equilizer.PresetStore;
import com.mpclassic.mpc.hd.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Optional;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoEffectPanelTest.RangeEqualizer.class)
public class VideoEffectPanelTest {
    /**
     * The screen under test. The restore test replaces it with a freshly opened player.
     */
    private PlayerScreen s;

    /** A device equalizer: 5 bands, levels -1500..1500 millibels, all bands at 0 to begin with. */
    @Implements(Equalizer.class)
    public static class RangeEqualizer extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // The parameter id is read from a duplicate in native order, so the caller's buffer
            // position is left untouched.
            int param = parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0);
            if (param == Equalizer.PARAM_LEVEL_RANGE) {
                // The level range comes back as two shorts, -1500 then 1500, and flip() makes the
                // reply readable from its start.
                return Optional.of((ByteBuffer) ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
                        .putShort((short) -1500).putShort((short) 1500).flip());
            }
            if (param == Equalizer.PARAM_BAND_LEVEL) {
                // Every band's default level is 0, and any other query falls through to
                // ShadowEqualizer.
                return Optional.of((ByteBuffer) ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort((short) 0).flip());
            }
            return super.getDefaultParameter(parameter);
        }
    }

    /** A device on which no bass boost can be made. */
    @Implements(BassBoost.class)
    public static class NoBassBoost {
        @Implementation
        protected void __constructor__(int priority, int audioSession) {
            // Bass boost can never be created, but only the test that names this shadow in @Config
            // uses it.
            throw new UnsupportedOperationException("Effect library not loaded");
        }
    }

    @Before
    public void setUp() throws Exception {
        // videos() rebuilds sVideoList and resets the activity's static effect state (equalizer
        // off, panel hidden, no layout), so each test starts alike.
        PlayerScreen.videos();
        s = PlayerScreen.open(0);
    }

    /**
     * Assumes the equalizer starts off: the first tap opens the panel and the second turns the
     * equalizer on, and a further tap would turn it off again.
     */
    private void openPanelWithEqualizerOn() {
        s.tap(R.id.controller_effects);
        tap(R.id.effect_button);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // effectLayout exists only after the panel has been opened once. The unchecked cast fails
        // at the caller's assignment if the type is wrong.
        return (T) VideoPlayerActivity.effectLayout.findViewById(id);
    }

    private void tap(int id) {
        view(id).performClick();
        PlayerScreen.idle();
    }

    private <T> T field(String name) {
        // Null from this means the effect was released or never made.
        return ReflectionHelpers.getField(s.activity, name);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int[] levels() {
        // Reads the live equalizer, so the equalizer must be on or this fails on null.
        Equalizer eq = field("equalizer");
        int[] levels = new int[5];
        for (short i = 0; i < 5; i++) levels[i] = eq.getBandLevel(i);
        return levels;
    }

    private ListView openPresets() {
        tap(R.id.preset);
        // Tapping the preset label shows the list, and the list returned is the activity's
        // presetList.
        return field("presetList");
    }

    private int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((Preset) list.getItemAtPosition(i)).getName().equals(name)) return i;
        }
        // -1 means no preset has that name.
        return -1;
    }

    private Preset stored(String name) {
        // A new PresetStore reads what was saved, not the list the panel holds. Returns null when
        // no preset has the name.
        for (Preset p : new PresetStore(s.activity).getAllPresets()) if (p.getName().equals(name)) return p;
        return null;
    }

    /** Types a name into the latest dialog's EditText and presses one of its buttons. */
    private void answer(String name, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null name leaves the dialog's text alone, for dialogs that only ask to confirm.
        if (name != null) ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(button).performClick();
        PlayerScreen.idle();
    }

    private void turnArc(int id) {
        View arc = view(id);
        // Touches 10 px above the arc's centre. The tests expect this point to read as 50%.
        float x = arc.getWidth() / 2f, y = arc.getHeight() / 2f - 10;
        arc.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        arc.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void equalizerSwitchCreatesAndReleasesTheEffects() {
        s.tap(R.id.controller_effects);
        assertTrue(VideoPlayerActivity.effectPanelVisible);
        assertEquals(View.VISIBLE, VideoPlayerActivity.effectContainer.getVisibility());
        // While the panel is open, the player controller and the band bars are disabled until the
        // equalizer is on.
        assertFalse(s.activity.playerController.controlsEnabled);
        assertFalse(view(R.id.bar1).isEnabled());

        tap(R.id.effect_button);
        Equalizer eq = field("equalizer");
        assertTrue(eq.getEnabled());
        assertNotNull(field("bassBoost"));
        assertNotNull(field("virtualizer"));
        assertTrue(view(R.id.bar1).isEnabled());
        assertTrue(PlayerScreen.settings().getBoolean(PlayerSettings.KEY_EQ_ENABLED, false));

        // The second tap releases the effects, so the fields become null and KEY_EQ_ENABLED is
        // saved as false.
        tap(R.id.effect_button);
        assertNull(field("equalizer"));
        assertNull(field("bassBoost"));
        assertFalse(view(R.id.bar1).isEnabled());
        assertFalse(PlayerScreen.settings().getBoolean(PlayerSettings.KEY_EQ_ENABLED, true));

        // Hiding the panel gives the controls back to the player controller.
        tap(R.id.btnHide);
        assertEquals(View.GONE, VideoPlayerActivity.effectContainer.getVisibility());
        assertTrue(s.activity.playerController.controlsEnabled);
    }

    @Test
    @Config(shadows = NoBassBoost.class)
    public void withoutBassBoostTheOtherEffectsStillTurnOn() {
        openPanelWithEqualizerOn();
        assertTrue(((Equalizer) field("equalizer")).getEnabled());
        // Only bassBoost stays null, and the equalizer and virtualizer still turn on.
        assertNull(field("bassBoost"));
        assertTrue(((Virtualizer) field("virtualizer")).getEnabled());
        assertTrue(view(R.id.bar1).isEnabled());
    }

    @Test
    public void bandBarsSetTheEqualizerAndTheArcsSetBassAnd3d() {
        openPanelWithEqualizerOn();
        SeekBar bar1 = view(R.id.bar1);
        // The bar spans the level range, 1500 - (-1500) = 3000. Progress 2000 gives 2000 - 1500 =
        // 500 mB on band 0, saved under KEY_BAND_LEVEL + 0. A move by hand labels the preset
        // "User".
        assertEquals(3000, bar1.getMax());
        bar1.setProgress(2000);
        assertEquals(500, levels()[0]);
        assertEquals("User", text(R.id.preset));
        assertEquals(500, PlayerScreen.settings().getInt(PlayerSettings.KEY_BAND_LEVEL + 0, 0));

        turnArc(R.id.arc_bass_view);
        assertEquals("50%", text(R.id.bass_value_tv));
        // The arc at 50% sets bass strength 500, and the 3D arc likewise sets the virtualizer to
        // 500.
        assertEquals(500, (short) field("bassStrength"));
        turnArc(R.id.arc_3d_view);
        assertEquals("50%", text(R.id.the_3d_value_tv));
        assertEquals(500, ((Virtualizer) field("virtualizer")).getRoundedStrength());
    }

    @Test
    public void volumeBarSetsTheStreamVolumeAndZeroMutes() {
        openPanelWithEqualizerOn();
        AudioManager audio = (AudioManager) s.activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = view(R.id.barVulume);
        // The bar's max follows STREAM_MUSIC's maximum. Setting it to 0 also marks the controller
        // muted.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        volume.setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, PlayerScreen.settings().getInt(PlayerSettings.KEY_VOLUME, 0));
        volume.setProgress(0);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(s.activity.playerController.isMuted);
    }

    @Test
    public void reverbPickerAppliesTheChosenReverb() {
        openPanelWithEqualizerOn();
        tap(R.id.presetreverb);
        // Item 4 picks MediumHall, which matches PresetReverb.PRESET_MEDIUMHALL.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("MediumHall", text(R.id.presetreverb));
        assertEquals(PresetReverb.PRESET_MEDIUMHALL, ((PresetReverb) field("reverb")).getPreset());
    }

    @Test
    public void pickingAPresetAppliesItAndThePanelNamesMatchingLevels() {
        openPanelWithEqualizerOn();
        ListView list = openPresets();
        list.performItemClick(null, indexOf(list, "Classical"), 0);
        assertEquals("Classical", text(R.id.preset));
        assertEquals("[500, 300, -200, 400, 400]", Arrays.toString(levels()));
        // Classical's second band is 300, which puts bar2 at 300 + 1500 = 1800.
        assertEquals(1800, ((SeekBar) view(R.id.bar2)).getProgress());

        list = openPresets();
        list.performItemClick(null, indexOf(list, "Normal"), 0);
        // Picking Normal also sets the reverb back to NONE.
        assertEquals("NONE", text(R.id.presetreverb));

        // Rock's levels set by hand: the panel, opened again, names them "Rock".
        int[] rock = {500, 300, -100, 300, 500};
        int[] bars = {R.id.bar1, R.id.bar2, R.id.bar3, R.id.bar4, R.id.bar5};
        // Progress is the level plus 1500, so Rock's -100 becomes 1400. Back closes the panel, and
        // on reopening the panel compares the levels with the presets and names the match.
        for (int i = 0; i < 5; i++) ((SeekBar) view(bars[i])).setProgress(rock[i] + 1500);
        assertEquals("User", text(R.id.preset));
        s.activity.onBackPressed();
        s.tap(R.id.controller_effects);
        assertEquals("Rock", text(R.id.preset));
    }

    @Test
    public void userPresetIsSavedAndADuplicateNameReplacesIt() {
        openPanelWithEqualizerOn();
        ((SeekBar) view(R.id.bar1)).setProgress(100);
        ListView list = openPresets();
        View saveUser = ((View) list.getParent()).findViewById(R.id.save_user);
        assertEquals(View.VISIBLE, saveUser.getVisibility());
        saveUser.performClick();
        answer("Mine", DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1400, stored("Mine").getBand1Level());
        assertEquals("Mine", text(R.id.preset));
        // The hint toast stays unshown because a name was given.
        assertFalse(ShadowToast.showedToast(s.activity.getString(R.string.enter_preset_name_hint)));

        ((SeekBar) view(R.id.bar1)).setProgress(200);
        list = openPresets();
        ((View) list.getParent()).findViewById(R.id.save_user).performClick();
        // Saving under "Mine" again asks for confirmation, and accepting replaces the preset with
        // band 1 at 200 - 1500 = -1300.
        answer("Mine", DialogInterface.BUTTON_POSITIVE);
        answer(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1300, stored("Mine").getBand1Level());
    }

    @Test
    public void longPressRenamesOrDeletesAPreset() {
        openPanelWithEqualizerOn();
        ListView list = openPresets();
        list.getOnItemLongClickListener().onItemLongClick(list, null, indexOf(list, "Jazz"), 0);
        // Renaming keeps the levels, so Jazz's band 1 stays at 400 under the new name.
        answer("Cool Jazz", DialogInterface.BUTTON_POSITIVE);
        assertNull(stored("Jazz"));
        assertEquals(400, stored("Cool Jazz").getBand1Level());

        list = openPresets();
        list.getOnItemLongClickListener().onItemLongClick(list, null, indexOf(list, "Pop"), 0);
        // "Rock" already exists, so the rename is refused with the isHavePreset toast and Pop
        // stays.
        answer("Rock", DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast(s.activity.getString(R.string.isHavePreset)));
        assertNotNull(stored("Pop"));

        list = openPresets();
        list.getOnItemLongClickListener().onItemLongClick(list, null, indexOf(list, "Cool Jazz"), 0);
        // The neutral button of the long-press dialog deletes the preset.
        answer(null, DialogInterface.BUTTON_NEUTRAL);
        assertNull(stored("Cool Jazz"));
    }

    @Test
    public void effectSettingsAreRestoredWhenThePlayerOpensAgain() {
        openPanelWithEqualizerOn();
        turnArc(R.id.arc_bass_view);
        tap(R.id.presetreverb);
        // Item 2 is MediumRoom, and bar3 at 2500 sets band 3 to 2500 - 1500 = 1000.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ((SeekBar) view(R.id.bar3)).setProgress(2500);
        s.activity.onBackPressed();
        // Back closes the panel, then the close button and destroy end the player.
        s.tap(R.id.controller_close);
        s.controller.pause().stop().destroy();

        // The static flag is cleared, so what the new player restores must come from the saved
        // settings and not from this flag.
        VideoPlayerActivity.equalizerOn = false;
        s = PlayerScreen.open(0);
        // the panel is built for the saved effects, then hidden with its container
        assertEquals(View.GONE, VideoPlayerActivity.effectContainer.getVisibility());
        // The level is read from a live equalizer, so the equalizer was made again on open even
        // though the panel stays hidden.
        assertEquals(1000, levels()[2]);
        assertEquals(500, (short) field("bassStrength"));
        assertTrue(((BassBoost) field("bassBoost")).getEnabled());
        s.tap(R.id.controller_effects);
        assertEquals("50%", text(R.id.bass_value_tv));
        assertEquals("MediumRoom", text(R.id.presetreverb));
        assertEquals(2500, ((SeekBar) view(R.id.bar3)).getProgress());
    }
}
