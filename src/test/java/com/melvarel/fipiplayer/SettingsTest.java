/*
 * Covers the settings hub and its numbered sub-screens: the clock, entry navigation, the parental
 * password dialog, the general screen with its language relaunch, and how each sub-screen saves
 * and goes back. Values go through AppUtils under keys such as time_format_string,
 * parental_password, epg_time_shift and default_decoder. The tests check both the stored value and
 * what a freshly opened screen shows. Sub-screens are saved by calling save(null) directly.
 */
package com.melvarel.fipiplayer;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.melvarel.fipiplayer.settings.Settings1Activity;
import com.melvarel.fipiplayer.settings.Settings2Activity;
import com.melvarel.fipiplayer.settings.Settings3Activity;
import com.melvarel.fipiplayer.settings.Settings4Activity;
import com.melvarel.fipiplayer.settings.Settings5Activity;
import com.melvarel.fipiplayer.settings.Settings6Activity;
import com.melvarel.fipiplayer.settings.Settings8Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppHarness {

    @Test
    public void settingsShowsATickingClockAndOpensEachEntry() {
        SettingsActivity settings = open(SettingsActivity.class);
        // The clock starts as a 24-hour HH:mm. Saving "hh:mm a" while the screen is open adds AM
        // or PM at a later tick, which is why the test waits rather than asserting at once.
        waitFor(() -> text(settings, R.id.time).matches("\\d\\d:\\d\\d"));
        AppUtils.save(app, "time_format_string", "hh:mm a");
        waitFor(() -> text(settings, R.id.time).matches("\\d\\d:\\d\\d (AM|PM)"));
        // The date is a two-digit day, a month word and a four-digit year.
        assertTrue(text(settings, R.id.date).matches("\\d\\d \\w+ \\d{4}"));
        Object[][] entries = {{R.string.settings1, Settings1Activity.class}, {R.string.settings2, Settings2Activity.class},
                {R.string.settings3, Settings3Activity.class}, {R.string.settings4, Settings4Activity.class},
                {R.string.settings5, Settings5Activity.class}, {R.string.settings6, Settings6Activity.class},
                {R.string.settings8, Settings8Activity.class}};
        // Each entry label starts its own sub-screen; settings7 is left out here because it opens
        // the password dialog tested below.
        for (Object[] entry : entries) {
            tap(settings, (Integer) entry[0]);
            assertOpens((Class<?>) entry[1], nextStarted(settings));
        }
        tap(settings, R.string.back);
        assertTrue(settings.isFinishing());
        assertTimerCancelledOnDestroy(settings, settings.clockTimer);
    }

    @Test
    public void parentalPasswordMustBeGivenTwice() {
        SettingsActivity settings = open(SettingsActivity.class);
        // Both empty, then different, then equal: the first two are refused with the same toast
        // and the dialog stays up; the last is saved and closes the dialog.
        String[][] pairs = {{"", ""}, {"1234", "4321"}, {"1234", "1234"}};
        AlertDialog dialog = null;
        for (String[] pair : pairs) {
            tap(settings, R.string.settings7);
            dialog = waitForDialog();
            ((EditText) dialog.findViewById(R.id.password)).setText(pair[0]);
            ((EditText) dialog.findViewById(R.id.repeat_password)).setText(pair[1]);
            dialog.findViewById(R.id.save).performClick();
            // Close dismisses a refused dialog so the next tap opens a new one.
            if (!pair[0].equals(pair[1]) || pair[0].isEmpty()) {
                waitForToast(app.getString(R.string.text82));
                assertTrue(dialog.isShowing());
                dialog.findViewById(R.id.close).performClick();
            }
        }
        // dialog holds the last dialog opened, the accepted one.
        assertFalse(dialog.isShowing());
        assertEquals("1234", AppUtils.getString(app, "parental_password", ""));
    }

    @Test
    public void generalSettingsSaveAndRelaunchInTheChosenLanguage() {
        // Until a user agent is saved, the field shows the http.agent property; in the second pass
        // it shows the Agent/1.0 saved in the first.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        SettingsActivity settings = open(SettingsActivity.class);
        for (int language = 0; language < 2; language++) {
            Settings1Activity general = open(Settings1Activity.class);
            assertEquals(language == 0 ? "Dalvik/2.1.0 (Linux; U; Android 15)" : "Agent/1.0", text(general, R.id.user_agent));
            ((CheckBox) general.findViewById(R.id.autostart)).setChecked(true);
            ((EditText) general.findViewById(R.id.user_agent)).setText("Agent/1.0");
            ((Spinner) general.findViewById(R.id.languages)).setSelection(language);
            // Saving shows a toast, finishes both the hub and the general screen, and starts the
            // main activity again.
            general.save(null);
            waitForToast(app.getString(R.string.text71));
            assertTrue(settings.isFinishing() && general.isFinishing());
            Intent relaunch = nextStarted(general);
            assertOpens(MainActivity.class, relaunch);
            // The relaunched main activity leads to the login screen, whose button text follows
            // the chosen language: position 0 gives MASUK, position 1 gives LOGIN.
            Activity login = open(nextStarted(open(relaunch)));
            assertEquals(language == 0 ? "MASUK" : "LOGIN", text(login, R.id.login));
            // texts the code builds follow the same setting
            login.findViewById(R.id.login).performClick();
            waitForToast(language == 0 ? "Mohon masukkan email" : "Please enter your email");
        }
        // The last pass's choices remain: autostart checked, subtitles unchecked, language
        // position 1.
        Settings1Activity general = open(Settings1Activity.class);
        assertTrue(((CheckBox) general.findViewById(R.id.autostart)).isChecked());
        assertFalse(((CheckBox) general.findViewById(R.id.enable_subtitle)).isChecked());
        assertEquals(1, ((Spinner) general.findViewById(R.id.languages)).getSelectedItemPosition());
        AppUtils.save(app, "first_time_tos", false);
        // With the terms flag cleared, the web home's JavaScript bridge reports the same language
        // position.
        assertEquals(1, open(HomeActivityWeb.class).jsBridge.getLanguage());
    }

    static void check(Activity screen, int button) {
        ((RadioButton) screen.findViewById(button)).setChecked(true);
    }

    /**
     * CompoundButton covers both the radio buttons and the checkboxes read below.
     */
    static boolean checked(Activity screen, int button) {
        return ((android.widget.CompoundButton) screen.findViewById(button)).isChecked();
    }

    @Test
    public void eachSettingsScreenShowsWhatWasSavedAndGoBackSavesNothing() {
        Settings2Activity shift = open(Settings2Activity.class);
        ((EditText) shift.findViewById(R.id.epg_time_shift)).setText("");
        shift.save(null);
        // Empty text is stored as 0; the default of -1 makes a missing key fail the check.
        assertEquals(0, AppUtils.getInt(app, "epg_time_shift", -1));
        shift = open(Settings2Activity.class);
        ((EditText) shift.findViewById(R.id.epg_time_shift)).setText("-2");
        shift.save(null);
        assertEquals("-2", text(open(Settings2Activity.class), R.id.epg_time_shift));
        // what isn't a whole number is refused, and the screen stays
        shift = open(Settings2Activity.class);
        ((EditText) shift.findViewById(R.id.epg_time_shift)).setText("-");
        shift.save(null);
        waitForToast("Mohon masukkan bilangan bulat");
        assertFalse(shift.isFinishing());
        // The refused "-" leaves the earlier -2 stored.
        assertEquals(-2, AppUtils.getInt(app, "epg_time_shift", 0));

        Settings3Activity format = open(Settings3Activity.class);
        // mpegts is ticked until hls is saved.
        assertTrue(checked(format, R.id.mpegts));
        check(format, R.id.hls);
        format.save(null);
        assertTrue(checked(open(Settings3Activity.class), R.id.hls));

        Settings4Activity time = open(Settings4Activity.class);
        check(time, R.id.hours_12);
        time.save(null);
        assertEquals("hh:mm a", AppUtils.getString(app, "time_format_string", ""));
        assertTrue(checked(open(Settings4Activity.class), R.id.hours_12));
        // Other screens' clocks follow the saved 12-hour format too.
        assertTrue(text(open(RecordingsActivity.class), R.id.time).matches("\\d\\d:\\d\\d (AM|PM)"));

        Settings5Activity timeline = open(Settings5Activity.class);
        check(timeline, R.id.epg_timeline_2);
        timeline.save(null);
        assertTrue(checked(open(Settings5Activity.class), R.id.epg_timeline_2));

        Settings6Activity automation = open(Settings6Activity.class);
        ((CheckBox) automation.findViewById(R.id.automation_2)).setChecked(true);
        automation.save(null);
        automation = open(Settings6Activity.class);
        // Only the second automation option reads checked after saving.
        assertTrue(!checked(automation, R.id.automation_1) && checked(automation, R.id.automation_2));

        Settings8Activity decoder = open(Settings8Activity.class);
        check(decoder, R.id.decoder_3);
        ((CheckBox) decoder.findViewById(R.id.opengl)).setChecked(true);
        decoder.save(null);
        decoder = open(Settings8Activity.class);
        assertTrue(checked(decoder, R.id.decoder_3) && checked(decoder, R.id.opengl) && !checked(decoder, R.id.opensl_es));

        // goBack leaves what was saved
        check(decoder, R.id.decoder_1);
        tap(decoder, R.string.back);
        assertTrue(decoder.isFinishing());
        // decoder_3 was stored as 2, its position counted from 0; checking decoder_1 and then
        // going back leaves the 2 in place.
        assertEquals(2, AppUtils.getInt(app, "default_decoder", 0));
    }

    @Test
    public void testScreensOpen() {
        TestActivity keys = open(TestActivity.class);
        // The key test screen consumes a back key-up, logs its code and stays open.
        assertTrue(keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(keys.isFinishing());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Key code: " + KeyEvent.KEYCODE_BACK)));
        assertFalse(open(EditTextActivity.class).isFinishing());
        open(VideoTestActivity.class);
        // The video test screen starts playing its fixed stream url.
        assertTrue(playing("http://iptv.example:8888/YOUR_USERNAME/YOUR_PASSWORD/3579") != null);
    }
}
