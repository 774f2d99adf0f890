/*
 * Robolectric tests for the call-details screen. Each test puts a call-log row into the app's
 * database through DataHelper, opens the details activity for that row's id, and checks the
 * labels, recording playback, deletion, sharing and call-back. Recordings are temporary files that
 * ShadowMediaPlayer is told last 30 seconds. The database opened in open is closed after every
 * test.
 */
package com.elvalio.itelmobiledialer.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.database.CallLogEntry;
import app.database.DataHelper;
import standin.SwitchServer;

@RunWith(RobolectricTestRunner.class)
public class CallDetailsTest {
    private Application app;
    private DataHelper data;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        data = DataHelper.getInstance(app);
        // With first_launch false, the root activity stays on its tabs and does not open the login
        // screen.
        app.getSharedPreferences("MobileDialer", 0).edit().putBoolean("first_launch", false).commit();
    }

    @After
    public void close() {
        data.closeDatabase();
    }

    /**
     * Adds a call to a fixed number and returns its id, taken as the largest _id in the cursor
     * from getCallLogs(50).
     */
    private long insert(int type, long date, long duration, String file) {
        CallLogEntry entry = new CallLogEntry();
        entry.number = "8801711000002";
        entry.type = type;
        entry.date = date;
        entry.duration = duration;
        entry.recordFilePath = file;
        data.insertCallLog(entry);
        android.database.Cursor c = data.getCallLogs(50);
        long newest = 0;
        while (c.moveToNext()) {
            newest = Math.max(newest, c.getLong(c.getColumnIndex("_id")));
        }
        return newest;
    }

    /**
     * The details activity is told which call to show only through the call_details_id extra.
     */
    private CallDeatialsActivity open(long id) {
        return Robolectric.buildActivity(CallDeatialsActivity.class,
                new Intent(app, CallDeatialsActivity.class).putExtra("call_details_id", id)).setup().get();
    }

    private static String text(CallDeatialsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Writes 2048 zero bytes to a temporary .amr file and registers it with ShadowMediaPlayer as
     * lasting 30000 ms with no preparation delay, so the player reports 30 seconds without
     * decoding anything.
     */
    private String recording() throws Exception {
        File file = File.createTempFile("call", ".amr");
        Files.write(file.toPath(), new byte[2048]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(30000, 0));
        return file.getPath();
    }

    @Test
    public void callLogEntryOpensWithItsDetails() {
        // Type 0 is expected to show as "Dialed"; the duration of 65000 ms is 65 seconds, shown as
        // "01:05".
        insert(0, System.currentTimeMillis(), 65000, "");
        RootActivity root = Robolectric.setupActivity(RootActivity.class);
        // Tab 1 holds the call-log list.
        root.getTabHost().setCurrentTab(1);
        ListView list = root.findViewById(R.id.callLogList);
        // Clicking the first row makes the root activity start the details activity; the test
        // builds it from that started intent.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        CallDeatialsActivity details = Robolectric.buildActivity(CallDeatialsActivity.class,
                shadowOf(root).getNextStartedActivity()).setup().get();

        assertEquals("8801711000002", text(details, R.id.contact_details_numberLabel));
        assertEquals("Dialed", text(details, R.id.contact_details_type));
        assertEquals("Today", text(details, R.id.contact_details_dateText));
        assertEquals("01:05", text(details, R.id.contact_details_duration_label));
        assertEquals("Unknown", text(details, R.id.contact_details_contact_name));
        assertEquals(View.GONE, details.findViewById(R.id.call_details_recording_layout).getVisibility());

        // Type 2 shows as "Missed"; 86400000 ms is one day, so the date shows as "Yesterday".
        CallDeatialsActivity missed = open(insert(2, System.currentTimeMillis() - 86400000L, 0, ""));
        assertEquals("Missed", text(missed, R.id.contact_details_type));
        assertEquals("Yesterday", text(missed, R.id.contact_details_dateText));
    }

    @Test
    public void recordingPlaysPausesAndSeeks() throws Exception {
        CallDeatialsActivity details = open(insert(1, System.currentTimeMillis(), 30000, recording()));
        assertEquals(View.VISIBLE, details.findViewById(R.id.call_details_recording_layout).getVisibility());
        // The 30000 ms duration reads as "00:30 m".
        assertEquals("00:30 m", text(details, R.id.call_details_duration_text_label));
        ImageButton play = details.findViewById(R.id.call_details_play_recording_play_pause);

        // Each click toggles the button between the pause and play icons.
        play.performClick();
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.drawable.ic_play_arrow, shadowOf(play.getDrawable()).getCreatedFromResId());

        SeekBar seek = details.findViewById(R.id.call_details_seekbar);
        // Progress 50 is expected to land at 00:15, half of the 30-second recording.
        seek.setProgress(50);
        // setProgress does not fire touch callbacks, so the stop-tracking handler is called
        // directly to make the seek happen.
        details.onStopTrackingTouch(seek);
        // Idling 200 ms of main-looper time lets the posted position update run.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("00:15", text(details, R.id.call_details_current_position_label));
    }

    @Test
    public void deleteAsksThenRemovesFileAndEntry() throws Exception {
        String path = recording();
        CallDeatialsActivity details = open(insert(1, System.currentTimeMillis(), 30000, path));
        details.findViewById(R.id.call_details_delete_recording_button).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this call and its recording?", shadowOf(ask).getMessage());
        assertTrue(new File(path).exists());
        // Here the negative button confirms the deletion: afterwards the file and the log row are
        // gone and the activity finishes.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(new File(path).exists());
        assertEquals(0, data.getCallLogs(10).getCount());
        assertTrue(details.isFinishing());
    }

    @Test
    public void popupSharesTheRecording() throws Exception {
        String path = recording();
        CallDeatialsActivity details = open(insert(1, System.currentTimeMillis(), 30000, path));
        details.findViewById(R.id.call_details_play_recording_btn).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.popup_share_vm).performClick();
        assertFalse(popup.isShowing());
        // The started activity is a chooser, so the ACTION_SEND intent is read from its
        // EXTRA_INTENT.
        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(new File(path).getName(), stream.getLastPathSegment());
        // Reading 2048 available bytes shows that the shared URI opens the recording file itself.
        assertEquals(2048, app.getContentResolver().openInputStream(stream).available());
    }

    @Test
    public void callBackReachesTheSwitch() throws Exception {
        // A switch with callMillis 100 and stored credentials let DialerService place the call.
        SwitchServer server = StandIns.startSwitch(app, StandIns.copyAccounts(), 100);
        StandIns.login(app, "8801711000001", "secret1");
        org.robolectric.android.controller.ServiceController<DialerService> service =
                Robolectric.buildService(DialerService.class).create();
        CallDeatialsActivity details = open(insert(1, System.currentTimeMillis(), 30000, ""));
        details.findViewById(R.id.fabCall).performClick();
        ShadowLooper.idleMainLooper();
        // poll waits up to five seconds for the first invite and returns null if none arrives; the
        // parsed TO field must be the logged number.
        Map<String, String> invite = com.elvalio.itelmobiledialer.signalling.SIPProvider.parse(server.invites.poll(5, TimeUnit.SECONDS));
        assertEquals("8801711000002", invite.get("TO"));
        service.destroy();
        server.close();
    }
}
