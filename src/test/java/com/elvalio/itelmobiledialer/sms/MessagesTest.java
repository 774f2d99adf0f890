/*
 * Tests of the message and notification screens against the DataHelper database, with first launch
 * marked done in preferences. Helpers insert SMS log rows and notification rows directly. One test
 * checks the messages tab of RootActivity. Another sends and receives an SMS through a switch
 * server over UDP. Others open ShowBroadcastDetailsActivity to check text, link, image, video and
 * audio rows, as well as link spans made by tapping. Notification dates rise by one millisecond
 * per insert, and the lists show the newest row first, so row 0 is always the last one inserted.
 */
package com.elvalio.itelmobiledialer.sms;

import static com.elvalio.itelmobiledialer.StandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.R;
import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.database.DataHelper;
import app.database.NotificationEntry;
import app.database.SmsLogEntry;
import standin.SwitchServer;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private Application app;
    private DataHelper data;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        data = DataHelper.getInstance(app);
        // Written with commit, so the value is stored before any activity of the test reads it.
        app.getSharedPreferences("MobileDialer", 0).edit().putBoolean("first_launch", false).commit();
    }

    @After
    public void close() {
        data.closeDatabase();
    }

    /**
     * Type 1 rows show in the first tab of the messages screen and type 0 rows in the second.
     */
    private void sms(String number, String content, int type) {
        SmsLogEntry entry = new SmsLogEntry();
        entry.number = number;
        entry.content = content;
        entry.type = type;
        entry.date = System.currentTimeMillis();
        data.insertSmsLog(entry);
    }

    /**
     * The fragment's root view is the ListView itself.
     */
    private static int rows(InboxFragment fragment) {
        return ((ListView) fragment.getView()).getAdapter().getCount();
    }

    @Test
    public void tabsAndRefreshShowTheRightRowsAndBackReturnsToTheDialTab() {
        sms("100", "incoming one", 1);
        sms("200", "outgoing one", 0);
        RootActivity root = Robolectric.setupActivity(RootActivity.class);
        // The messages tab embeds the activity; Robolectric's TabHost keeps the tab's intent only.
        Intent tab = shadowOf(shadowOf(root.getTabHost()).getSpecByTag("messages")).getContentAsIntent();
        // The activity is built from the tab's intent and then given RootActivity as its parent.
        MessageFragmentActivity messages = Robolectric.buildActivity(MessageFragmentActivity.class, tab).setup().get();
        // With the parent set, the back key handled below can switch the root's tabs.
        shadowOf(messages).setParent(root);
        // Index 2 is the messages tab.
        root.getTabHost().setCurrentTab(2);
        assertEquals(1, rows(messages.firstFragment));
        ListView inbox = (ListView) messages.firstFragment.getView();
        // Column 4 of the SMS log cursor is the message text.
        assertEquals("incoming one", ((android.database.Cursor) inbox.getAdapter().getItem(0)).getString(4));

        // Selecting the second tab swaps its background to the selected drawable.
        messages.findViewById(R.id.tv02).performClick();
        assertEquals(R.drawable.bg_tab_selected, shadowOf(messages.secondTab.getBackground()).getCreatedFromResId());
        assertEquals(1, rows(messages.secondFragment));
        // A row inserted after the list was built appears only after the action button refreshes
        // it. The first tab keeps its single incoming row.
        sms("201", "outgoing two", 0);
        messages.findViewById(R.id.actionButton).performClick();
        assertEquals(2, rows(messages.secondFragment));
        assertEquals(1, rows(messages.firstFragment));

        // Back from the messages screen returns the root to tab 0.
        messages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, root.getTabHost().getCurrentTab());
    }

    @Test
    public void smsGoesThroughTheSwitchBothWays() throws Exception {
        SwitchServer server = StandIns.startSwitch(app, StandIns.copyAccounts(), 1000);
        StandIns.login(app, "8801711000001", "secret1");
        org.robolectric.android.controller.ServiceController<DialerService> service =
                Robolectric.buildService(DialerService.class).create();
        NewSMSActivity compose = Robolectric.setupActivity(NewSMSActivity.class);
        ((EditText) compose.findViewById(R.id.sms_number)).setText("8801711000002");
        ((EditText) compose.findViewById(R.id.sms_text)).setText("hello\nthere");
        // The send becomes an invite at the switch; polling waits up to five seconds. The parsed
        // invite keeps the newline inside the IM text.
        compose.findViewById(R.id.sms_send).performClick();
        Map<String, String> im = com.elvalio.itelmobiledialer.signalling.SIPProvider.parse(server.invites.poll(5, TimeUnit.SECONDS));
        assertEquals("hello\nthere", im.get("IM"));
        assertEquals("8801711000002", im.get("TO"));
        // Sending also logs one outgoing (type 0) row.
        assertEquals(1, data.getSmsLogsByType(0).getCount());

        // The service must be registered before the second account sends it anything.
        await(() -> com.elvalio.itelmobiledialer.signalling.SIPProvider.registered);
        // A second UDP client on a free loopback port registers as the other account and waits for
        // the switch's reply. It then sends an invite whose IM text spans two lines.
        try (DatagramSocket other = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            InetSocketAddress to = new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getPort());
            byte[] reg = "REG=8801711000002\nP=secret2\n".getBytes(StandardCharsets.UTF_8);
            other.send(new DatagramPacket(reg, reg.length, to));
            other.receive(new DatagramPacket(new byte[512], 512));
            byte[] invite = "INVFR=8801711000002\nTO=8801711000001\nP=secret2\nCI=c1\nFT=1\nIM=Meet at gate 3\nthen call me\n".getBytes(StandardCharsets.UTF_8);
            other.send(new DatagramPacket(invite, invite.length, to));
        }
        // The incoming text keeps both lines and drops only the trailing newline; column 1 holds
        // the sender.
        await(() -> data.getSmsLogsByType(1).getCount() == 1);
        android.database.Cursor in = data.getSmsLogsByType(1);
        in.moveToFirst();
        assertEquals("8801711000002", in.getString(1));
        assertEquals("Meet at gate 3\nthen call me", in.getString(4));
        service.destroy();
        server.close();
    }

    /** Notification dates, one millisecond apart so that the list's order is fixed. */
    private long notified = System.currentTimeMillis();

    private void notification(String number, String content, int type, String path) {
        NotificationEntry entry = new NotificationEntry();
        entry.number = number;
        entry.content = content;
        entry.type = type;
        entry.filePath = path;
        entry.date = notified++;
        data.insertNotification(entry);
    }

    /**
     * Builds a fresh view for position i without a convert view.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    @Test
    public void notificationsListShowsTextLinkAndImageRowsAllOrByNumber() throws Exception {
        // A local HTTP server on a free port serves a page with a title and a description for the
        // link preview to read.
        HttpServer pages = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pages.createContext("/offer", exchange -> {
            byte[] page = "<html><head><title>Weekend offer</title><meta name=\"description\" content=\"Half price calls\"></head></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        pages.start();
        // A real 4x4 PNG file, so the image row has something to decode.
        File image = File.createTempFile("offer", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Types 0, 1 and 2 make a text row, a link row and an image row.
        notification("News", "plain words", 0, "");
        notification("Offers", "see the offer", 1, "http://127.0.0.1:" + pages.getAddress().getPort() + "/offer");
        notification("Offers", "a picture", 2, image.getPath());

        // An empty number lists all three rows, newest first, so the text row is at index 2.
        ListView list = notificationsOf("", 3);
        View text = row(list, 2);
        assertEquals("plain words", ((TextView) text.findViewById(R.id.stucchatlist_txtTextview1)).getText().toString());
        assertEquals(View.GONE, text.findViewById(R.id.item_richlinkview_stucchat).getVisibility());
        View link = row(list, 1);
        assertEquals(View.VISIBLE, link.findViewById(R.id.item_richlinkview_stucchat).getVisibility());
        // The preview's first child receives the page title only after the page is fetched, hence
        // the wait.
        await(() -> ((TextView) ((android.view.ViewGroup) link.findViewById(R.id.item_richlinkview_stucchat)).getChildAt(0))
                .getText().toString().equals("Weekend offer"));
        ImageView picture = row(list, 0).findViewById(R.id.item_image_stucchat);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // The image is also loaded asynchronously.
        await(() -> picture.getDrawable() != null);
        assertNotNull(picture.getDrawable());

        // Filtering by Offers leaves two rows; notificationsOf itself waits for that count.
        notificationsOf("Offers", 2);
        pages.stop(0);
    }

    /**
     * Opens the details screen for one number and waits until its list holds the expected rows,
     * since rows appear asynchronously.
     */
    private ListView notificationsOf(String number, int rows) throws Exception {
        ShowBroadcastDetailsActivity shown = Robolectric.buildActivity(ShowBroadcastDetailsActivity.class,
                new Intent(app, ShowBroadcastDetailsActivity.class).putExtra("number", number)).setup().get();
        ListView list = shown.findViewById(R.id.listView1);
        await(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void mediaRowsOpenNothingByThemselvesAndAudioPlaysOneRowAtATime() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Each player created is recorded. EMULATE makes calls made in a wrong player state behave
        // as on a device instead of throwing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        String[] audio = {"/sdcard/one.mp3", "/sdcard/two.mp3"};
        for (String path : audio) {
            // Registers a 60000 ms duration with no preparation delay for each audio path, then
            // adds a type 4 row for it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
            notification("Voice", "a voice message", 4, path);
        }
        // Type 3 is a clip row; building all three rows must start no activity.
        notification("Voice", "a clip", 3, "/sdcard/clip.mp4");
        ListView list = notificationsOf("Voice", 3);
        View first = row(list, 0);
        View second = row(list, 1);
        row(list, 2);
        assertNull(shadowOf(app).getNextStartedActivity());

        first.findViewById(R.id.item_audioplay_stucchat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The newest player is the one the first row started.
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        second.findViewById(R.id.item_audioplay_stucchat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Playing the second row leaves the same player playing, now with the second file as its
        // source.
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(audio[1]), shadowOf(player).getDataSource());
        second.findViewById(R.id.item_audioplay_stucchat).performClick();
    }

    @Test
    public void tappingALineOfAMessageMakesItsUrlOpenable() throws Exception {
        notification("News", "http://127.0.0.1/plan is new\nsecond line\nthird line", 0, "");
        View message = row(notificationsOf("News", 1), 0);
        // The row is measured at an exact width of 480 pixels with an unspecified height, then
        // laid out, so the text view has a line layout.
        message.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        message.layout(0, 0, 480, message.getMeasuredHeight());
        TextView text = message.findViewById(R.id.stucchatlist_txtTextview1);
        // One pixel above the first line's baseline, inside the top padding, lands the touch on
        // the first line at x 400.
        float firstLine = text.getTotalPaddingTop() + text.getLayout().getLineBaseline(0) - 1;
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, firstLine, 0));
        text.performClick();

        Spanned shown = (Spanned) text.getText();
        ClickableSpan made = null;
        for (ClickableSpan span : shown.getSpans(0, shown.length(), ClickableSpan.class)) {
            // The loop keeps the last clickable span that is not a URLSpan, which is the span made
            // by the tap.
            made = span instanceof URLSpan ? made : span;
        }
        assertNotNull(made);
        // The span covers only the URL, not the rest of the line.
        assertEquals("http://127.0.0.1/plan", shown.subSequence(shown.getSpanStart(made), shown.getSpanEnd(made)).toString());
        made.onClick(text);
        // Clicking the span starts an activity whose data is the URL.
        assertEquals("http://127.0.0.1/plan", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
