package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.StandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.R;
import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.database.DataHelper;
import standin.SwitchServer;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {
    private Application app;
    private SwitchServer server;
    private ServiceController<DialerService> service;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandIns.startSwitch(app, StandIns.copyAccounts(), 300);
        service = Robolectric.buildService(DialerService.class).create();
    }

    @After
    public void stop() {
        service.destroy();
        server.close();
        DataHelper.getInstance(app).closeDatabase();
    }

    /**
     * Fills in both login fields and presses the login button; any checking happens after the
     * click.
     */
    private LoginActivity typeLogin(String user, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.userName)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        return login;
    }

    @Test
    public void loginWithGoodCredentialsOpensMainScreen() throws Exception {
        LoginActivity login = typeLogin("8801711000001", "secret1");
        // Login ends by finishing the activity and starting RootActivity; it also sets the static
        // balance and status texts that are asserted next.
        await(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(app.getSharedPreferences("MobileDialer", 0).getBoolean("first_launch", true));
        assertEquals("Balance: 25.00 USD", ITelMobileDialerGUI.balanceText);
        assertEquals(app.getString(R.string.status_registered), DialerService.statusText);
    }

    @Test
    public void loginWithWrongPasswordShowsDialogAndWipesCredentials() throws Exception {
        LoginActivity login = typeLogin("8801711000001", "wrong");
        // Waits for an AlertDialog whose message is the unregistered status.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && app.getString(R.string.status_unregistered)
                .equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        assertFalse(login.isFinishing());
        SharedPreferences prefs = app.getSharedPreferences("MobileDialer", 0);
        // A refused login leaves the username and password as empty strings rather than removing
        // them, and first_launch stays true.
        assertEquals("", prefs.getString("username", null));
        assertEquals("", prefs.getString("password", null));
        assertTrue(prefs.getBoolean("first_launch", false));
    }

    @Test
    public void loginWithEmptyFieldShowsToast() {
        // An empty password is refused with a toast before anything is sent.
        typeLogin("8801711000001", "");
        assertEquals(app.getString(R.string.login_null_field), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstLaunchOpensLoginAndLaterLaunchDoesNot() {
        RootActivity root = Robolectric.setupActivity(RootActivity.class);
        // On first launch the root activity starts DialerService and then the login screen; once
        // first_launch is false, no activity is started.
        assertEquals(DialerService.class.getName(), shadowOf(root).getNextStartedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
        app.getSharedPreferences("MobileDialer", 0).edit().putBoolean("first_launch", false).commit();
        RootActivity again = Robolectric.setupActivity(RootActivity.class);
        assertEquals(null, shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void signupConfirmationGoesOnToRootActivity() {
        SignupConfirmationActivity confirm = Robolectric.setupActivity(SignupConfirmationActivity.class);
        // Advances the main looper three seconds so the delayed move to RootActivity runs.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(RootActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void supportPageLoadsAndDismissesItsDialogAndReportsSslErrors() {
        SupportWebActiviy support = Robolectric.setupActivity(SupportWebActiviy.class);
        WebView web = support.findViewById(R.id.supportWebActivity);
        // The loading dialog stays up until onPageFinished is delivered by hand below.
        assertEquals("https://www.dialer-support.example/", shadowOf(web).getLastLoadedUrl());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.dialer-support.example/");
        assertFalse(loading.isShowing());

        // An expired-certificate error; the handler only records whether cancel was called, and
        // the page is expected to cancel and explain the error in a dialog.
        SslError error = new SslError(SslError.SSL_EXPIRED, new SslCertificate("a", "b", new Date(), new Date()), "https://www.dialer-support.example/");
        boolean[] cancelled = {false};
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, error);
        assertTrue(cancelled[0]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The certificate has expired.", shadowOf(dialog).getMessage());
    }

    @Test
    public void callReachesSwitchAndEndedCallIsLogged() throws Exception {
        // Credentials go straight into preferences, so the root activity starts logged in.
        StandIns.login(app, "8801711000001", "secret1");
        RootActivity root = Robolectric.setupActivity(RootActivity.class);
        ((EditText) root.findViewById(R.id.numberInput)).setText("8801711000002");
        root.findViewById(R.id.callButton).performClick();
        ShadowLooper.idleMainLooper();
        Map<String, String> invite = com.elvalio.itelmobiledialer.signalling.SIPProvider.parse(server.invites.poll(5, TimeUnit.SECONDS));
        // The invite carries the caller in INVFR and the dialed number in TO.
        assertEquals("8801711000001", invite.get("INVFR"));
        assertEquals("8801711000002", invite.get("TO"));
        // The call is logged once it ends; with the switch started at 300, the logged duration is
        // required to be at least 250.
        await(() -> DataHelper.getInstance(app).getCallLogs(10).getCount() == 1);
        Cursor log = DataHelper.getInstance(app).getCallLogs(10);
        log.moveToFirst();
        assertEquals("8801711000002", log.getString(log.getColumnIndex("number")));
        assertTrue(log.getLong(log.getColumnIndex("duration")) >= 250);

        // Opening the Calls tab shows the call just made, dated readably.
        root.getTabHost().setCurrentTab(1);
        ListView calls = root.findViewById(R.id.callLogList);
        assertEquals(1, calls.getAdapter().getCount());
        // getView with a null convertView builds a fresh row, whose second text line holds the
        // date in the default date-time format.
        TextView date = calls.getAdapter().getView(0, null, calls).findViewById(android.R.id.text2);
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(log.getLong(log.getColumnIndex("date")))),
                date.getText().toString());
    }
}
