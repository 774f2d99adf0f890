/*
 * Robolectric tests of DataHelper's storage, one area per test: call log, messages, groups,
 * subscribers and presence, contact number resolution, notifications, SMS log, top-ups, mobile
 * money and recharges. Each test inserts a few rows and checks counts and values, so the expected
 * numbers pin down rules such as which repeats are dropped and what counts as unread or pending.
 */
package app.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.elvalio.itelmobiledialer.recharge.BillingTest;
import com.elvalio.itelmobiledialer.recharge.inapppurchase.ProductInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {
    private DataHelper data;

    /**
     * The exact counts below assume each test begins with empty tables.
     */
    @Before
    public void open() {
        data = DataHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        data.closeDatabase();
    }

    /**
     * Stamped with the current time; rows given "" as the file are not expected back from
     * getRecordedCalls.
     */
    private static CallLogEntry call(String number, int type, long duration, String file) {
        CallLogEntry entry = new CallLogEntry();
        entry.number = number;
        entry.type = type;
        entry.date = System.currentTimeMillis();
        entry.duration = duration;
        entry.recordFilePath = file;
        return entry;
    }

    /**
     * Stamped with the current time; callerId is the key that updateMessageDeliveryStatus matches
     * on.
     */
    private static Message message(String number, String callerId, String content, int type) {
        Message msg = new Message();
        msg.number = number;
        msg.callerId = callerId;
        msg.content = content;
        msg.type = type;
        msg.date = System.currentTimeMillis();
        return msg;
    }

    @Test
    public void callLog() {
        data.insertCallLog(call("100", 0, 0, ""));
        data.insertCallLog(call("101", 0, 12, "/rec/101.amr"));
        data.insertCallLog(call("102", 1, 0, ""));
        // Three rows were inserted but only two are expected, so getCallLogs must leave one of
        // them out.
        Cursor all = data.getCallLogs(50);
        assertEquals(2, all.getCount());
        all.moveToFirst();
        long id = all.getLong(all.getColumnIndex("_id"));

        Cursor one = data.getLogById(id);
        assertTrue(one.moveToFirst());
        assertEquals(id, one.getLong(0));
        Cursor recorded = data.getRecordedCalls();
        assertEquals(1, recorded.getCount());
        recorded.moveToFirst();
        long recordedId = recorded.getLong(0);
        assertEquals("/rec/101.amr", data.getFilePath(recordedId));

        data.deleteLogEntries(String.valueOf(recordedId));
        assertEquals(1, data.getCallLogs(50).getCount());
        data.clearCallLog();
        assertEquals(0, data.getCallLogs(50).getCount());
    }

    @Test
    public void messages() {
        data.insertMessage(message("200", "c1", "hello", 1));
        // Same callerId as the line above, and getMessages is expected to return 2 for number 200,
        // so this repeat must not add a row.
        data.insertMessage(message("200", "c1", "hello", 1));
        data.insertMessage(message("200", "c2", "again", 1));
        data.insertMessage(message("201", "c3", "[file]:/sdcard/a.jpg", 0));
        assertEquals(2, data.getMessages("200", 10).getCount());
        // One row per number: 200 and 201.
        assertEquals(2, data.getLatestConversations().getCount());
        assertEquals(2, data.getUnreadCount("200"));
        // The total stays at 2, so the type-0 message to 201 does not count as unread.
        assertEquals(2, data.getTotalUnreadCount());
        data.markMessagesNotified("200");
        assertEquals(0, data.getUnreadCount("200"));

        // Status 100 alone does not make c3 a failed file; markFailedFilesStatus then rewrites it
        // to 404, after which getFailedFiles finds it.
        data.updateMessageDeliveryStatus("c3", (short) 100);
        assertEquals(0, data.getFailedFiles("201").getCount());
        data.markFailedFilesStatus();
        Cursor failed = data.getFailedFiles("201");
        assertEquals(1, failed.getCount());
        failed.moveToFirst();
        assertEquals(404, failed.getInt(failed.getColumnIndex("deliverystatus")));
        assertEquals(1, data.searchMessages("hel").getCount());
    }

    @Test
    public void groups() {
        data.insertGroup("g1", "", "300;301;302", 5);
        // An empty name reads back as the default "Group".
        assertEquals("Group", data.getGroupName("g1"));
        // Inserting an existing id replaces its name and member numbers rather than adding a
        // second group.
        data.insertGroup("g1", "Friends", "300;301", 5);
        assertEquals("Friends", data.getGroupName("g1"));
        // The ';'-separated numbers come back split, in their stored order.
        assertArrayEquals(new String[]{"300", "301"}, data.getGroupNumbers("g1"));
        assertEquals(5, data.getGroupCreator("g1"));
        // An unknown group's creator reads as 1, not 0.
        assertEquals(1, data.getGroupCreator("unknown"));
        // A new group's member count reads 1 until updateGroupMember sets it.
        assertEquals(1, data.getGroupMemberCount("g1"));
        data.updateGroupMember("g1", 0);
        assertEquals(0, data.getGroupMemberCount("g1"));
        assertTrue(data.groupExists("g1"));

        Message msg = message("300", "gc1", "hi all", 1);
        msg.groupId = "g1";
        data.insertGroupMessage(msg);
        data.insertSystemMessage("300", "g1", "300 joined");
        assertEquals(2, data.getGroupMessages("g1", 10).getCount());
        // The group message and the system message are both listed, but only the group message
        // counts as unread.
        assertEquals(1, data.getUnreadGroupCount("g1"));
        data.markGroupNotified("g1");
        assertEquals(0, data.getUnreadGroupCount("g1"));
    }

    @Test
    public void subscribers() {
        data.insertSubscriber("400");
        // Repeating the insert of 400 is expected to leave a single row.
        data.insertSubscriber("400");
        data.insertSubscriber("401");
        assertEquals(2, data.getSubscribers().getCount());
        assertTrue(data.subscriberExists("400"));
        data.updateSubscriber("400", 1, "online");
        assertEquals(1, data.getPresenceState("400"));
        assertEquals(1, data.getPresenceFlag("400"));
        // The flag reads 0 for a number with no subscriber row.
        assertEquals(0, data.getPresenceFlag("499"));

        // 499 has no subscriber row, yet it still yields a row, placed last.
        Cursor merged = data.getMergedSubscribers(new String[]{"400", "499"});
        assertEquals(2, merged.getCount());
        merged.moveToLast();
        assertEquals("499", merged.getString(merged.getColumnIndex("number")));
        Cursor notIn = data.getSubscribersNotIn(new String[]{"400"});
        assertTrue(notIn.moveToFirst());
        assertEquals(1, notIn.getCount());
        assertEquals("401", notIn.getString(notIn.getColumnIndex("number")));
        // Insertion order and numeric order agree here, so this check does not tell them apart.
        assertEquals(Arrays.asList("400", "401"), data.getSubscriberNumbers());

        data.deleteSubscriber("400");
        assertFalse(data.subscriberExists("400"));
    }

    @Test
    public void fullNumberResolvesToTheContactsShorterStoredForm() {
        // Registers BillingTest.PickedContacts as the content provider under the contacts
        // authority for this test.
        Robolectric.setupContentProvider(BillingTest.PickedContacts.class, "com.android.contacts");
        data.insertSubscriber("1711000002");
        // The longer number is expected to map to the shorter form stored as a subscriber, which
        // is its trailing digits.
        assertEquals("1711000002", data.resolveContactNumber("8801711000002"));
    }

    @Test
    public void notifications() {
        NotificationEntry entry = new NotificationEntry();
        entry.number = "News";
        entry.content = "Read this";
        entry.filePath = "http://127.0.0.1/a";
        // parseType("link") is expected to be stored as messagetype 1.
        entry.type = NotificationEntry.parseType("link");
        entry.date = 1;
        data.insertNotification(entry);
        // The same entry object is inserted again with a new date, giving a second row.
        entry.date = 2;
        data.insertNotification(entry);
        Cursor byNumber = data.getNotificationsByNumber("News");
        assertEquals(2, byNumber.getCount());
        byNumber.moveToFirst();
        assertEquals(1, byNumber.getInt(byNumber.getColumnIndex("messagetype")));
        assertEquals("http://127.0.0.1/a", byNumber.getString(byNumber.getColumnIndex("filepath")));
        // The two rows share one number, and the log is expected to show one row for them.
        assertEquals(1, data.getNotificationLogs(10).getCount());
        data.deleteNotifications("News");
        assertEquals(0, data.getNotifications().getCount());
    }

    @Test
    public void smsLog() {
        SmsLogEntry sms = new SmsLogEntry();
        sms.number = "500";
        sms.content = "text";
        sms.type = 1;
        data.insertSmsLog(sms);
        sms.number = "501";
        data.insertSmsLog(sms);
        assertEquals(1, data.getSmsLogs("500").getCount());
        assertEquals(2, data.getSmsLogsLimit(10).getCount());
        data.deleteSmsLogByNumber("500");
        assertEquals(1, data.getSmsLogsLimit(10).getCount());
        data.clearSmsLog();
        assertEquals(0, data.getSmsLogsLimit(10).getCount());
    }

    @Test
    public void topupsAndMobileMoney() {
        TopupEntry topup = new TopupEntry();
        topup.topupId = 7;
        topup.status = 2;
        data.insertTopup(topup);
        MobileMoneyEntry money = new MobileMoneyEntry();
        money.transactionId = 8;
        money.status = 5;
        data.insertMobileMoney(money);
        // Status 2 for a top-up and status 5 for mobile money both count as pending; setting
        // either to 1 takes it off the pending list, while its log row stays.
        assertArrayEquals(new String[]{"7"}, data.getPendingTopupIds());
        assertArrayEquals(new String[]{"8"}, data.getPendingMobileMoneyIds());
        data.updateTopupStatus(7, 1);
        data.updateMobileMoneyStatus(8, 1);
        assertEquals(0, data.getPendingTopupIds().length);
        assertEquals(0, data.getPendingMobileMoneyIds().length);
        assertEquals(1, data.getTopupLogs().getCount());
        assertEquals(1, data.getMobileMoneyLogs().getCount());
    }

    @Test
    public void rechargeHistory() {
        ProductInfo info = new ProductInfo();
        info.productId = "5";
        info.title = "sku_5";
        info.description = "token";
        info.quantity = 1;
        info.validity = 2;
        data.insertRecharge(info);
        assertEquals(1, data.getPendingRecharges().getCount());
        // The recharge is matched by the description and title given at insert; a last argument of
        // 2 leaves it pending, and 1 clears it.
        data.updateRechargeStatus("token", "sku_5", 3, 2);
        assertEquals(1, data.getPendingRecharges().getCount());
        data.updateRechargeStatus("token", "sku_5", 3, 1);
        assertEquals(0, data.getPendingRecharges().getCount());
        data.insertRecharge(info);
        data.clearRechargeHistory();
        assertEquals(0, data.getPendingRecharges().getCount());
    }
}
