package com.elvalio.itelmobiledialer.recharge;

import static com.elvalio.itelmobiledialer.StandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.database.DataHelper;
import standin.Accounts;
import standin.BillingServer;
import standin.SwitchServer;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private Application app;
    private File accounts;
    private File records;
    private SwitchServer switchServer;
    private BillingServer billing;
    private ServiceController<DialerService> service;

    /** The device contacts, holding one picked phone number. */
    public static class PickedContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"+880 1711-000002"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        accounts = StandIns.copyAccounts();
        records = StandIns.copy("recharges.csv");
        // Both servers get the same accounts copy, so a transfer made through billing is seen in
        // that one file.
        switchServer = StandIns.startSwitch(app, accounts, 1000);
        billing = StandIns.startBilling(app, accounts, records);
        StandIns.login(app, "8801711000001", "secret1");
        service = Robolectric.buildService(DialerService.class).create();
        // Waiting for the starting balance makes sure the service has logged in before any test
        // runs.
        await(() -> "Balance: 25.00 USD".equals(com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI.balanceText));
    }

    @After
    public void stop() {
        service.destroy();
        switchServer.close();
        billing.close();
        DataHelper.getInstance(app).closeDatabase();
    }

    /**
     * Fills in the number and amount and presses OK; checks and the server request follow from the
     * click.
     */
    private BalanceTransferActivity transfer(String number, String amount) {
        BalanceTransferActivity activity = Robolectric.setupActivity(BalanceTransferActivity.class);
        ((EditText) activity.findViewById(R.id.balance_transfer_number)).setText(number);
        ((EditText) activity.findViewById(R.id.balance_transfer_amount)).setText(amount);
        activity.findViewById(R.id.okbtn).performClick();
        return activity;
    }

    @Test
    public void transferWithinBalanceMovesItAtTheServer() throws Exception {
        BalanceTransferActivity activity = transfer("8801711000002", "5");
        await(() -> "Transferred 5.00 USD to 8801711000002".equals(ShadowToast.getTextOfLatestToast()));
        // 25 minus the transferred 5 leaves 20; the receiver ends at 8.5, so it started at 3.5.
        assertEquals(20.0, new Accounts(accounts).load().get("8801711000001").balance, 0.001);
        assertEquals(8.5, new Accounts(accounts).load().get("8801711000002").balance, 0.001);
        // The screen's info label is refreshed with the new balance after the transfer.
        await(() -> "Balance: 20.00 USD".equals(((TextView) activity.findViewById(R.id.info)).getText().toString()));
    }

    @Test
    public void emptyFieldAndAmountOverBalanceAreRefused() throws Exception {
        transfer("8801711000002", "");
        // An empty amount is refused with the select-number toast.
        assertEquals(app.getString(R.string.select_for_recharge_number), ShadowToast.getTextOfLatestToast());
        transfer("8801711000002", "30");
        // 30 is more than the 25 balance, so it is refused and the balance at the server is
        // unchanged.
        assertEquals(app.getString(R.string.balance_not_enough), ShadowToast.getTextOfLatestToast());
        assertEquals(25.0, new Accounts(accounts).load().get("8801711000001").balance, 0.001);
    }

    @Test
    public void pickedContactFillsTheNumber() {
        // Registers PickedContacts under the contacts authority, so the picked URI below resolves
        // to it.
        Robolectric.setupContentProvider(PickedContacts.class, "com.android.contacts");
        BalanceTransferActivity activity = Robolectric.setupActivity(BalanceTransferActivity.class);
        activity.findViewById(R.id.addcontact).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        // The plus sign, space and hyphen are dropped from "+880 1711-000002", leaving
        // "8801711000002".
        assertEquals("8801711000002", ((EditText) activity.findViewById(R.id.balance_transfer_number)).getText().toString());
    }

    @Test
    public void historyShowsTheAccountsRecords() throws Exception {
        RechargeReportActivityNewAPI activity = Robolectric.setupActivity(RechargeReportActivityNewAPI.class);
        RecyclerView list = activity.findViewById(R.id.list);
        await(() -> list.getAdapter().getItemCount() == 2);
        // Measuring and laying out at 480 by 800 creates the rows, so child 0 exists.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView amount = list.getChildAt(0).findViewById(R.id.amount);
        assertEquals("Amount: 10.00 $", amount.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.error_message).getVisibility());
    }

    @Test
    public void wrongPasswordOrServerErrorShowsTheErrorMessage() throws Exception {
        // With a wrong password the server refuses the history request and the error message
        // appears.
        StandIns.login(app, "8801711000001", "wrong");
        RechargeReportActivityNewAPI refused = Robolectric.setupActivity(RechargeReportActivityNewAPI.class);
        await(() -> refused.findViewById(R.id.error_message).getVisibility() == View.VISIBLE);

        StandIns.login(app, "8801711000001", "secret1");
        // Deleting the records file makes the billing server fail the request, which shows the
        // error and hides the list.
        Files.delete(records.toPath());
        RechargeReportActivityNewAPI failed = Robolectric.setupActivity(RechargeReportActivityNewAPI.class);
        await(() -> failed.findViewById(R.id.error_message).getVisibility() == View.VISIBLE);
        assertTrue(failed.findViewById(R.id.list).getVisibility() == View.GONE);
    }
}
