/*
 * Robolectric tests for the dialogs built by DialogProvider and shown by DialogActivity. One test
 * opens DialogActivity for an FCM message and follows its link. The other builds each dialog type
 * on a plain activity and checks its icon and when its negative button appears.
 */
package com.elvalio.itelmobiledialer.dialogues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.elvalio.itelmobiledialer.R;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Picks the dialog type by enum name and sets the negative listener; the dialog is built but
     * not shown.
     */
    private static Dialog build(Activity activity, String type, View.OnClickListener negative) {
        DialogProvider.Builder builder = DialogProvider.newBuilder(activity);
        builder.type = DialogProvider.DialogType.valueOf(type);
        builder.negativeListener = negative;
        return builder.build();
    }

    private static int icon(String type) {
        // Expected icon for each type: "ERROR" and "WARNING" have their own, and any other name,
        // such as "GREEN", expects icon_ok.
        return type.equals("ERROR") ? R.drawable.icon_error : type.equals("WARNING") ? R.drawable.icon_warning : R.drawable.icon_ok;
    }

    @Test
    public void dialogShowsTheMessageAndOpensItsLink() {
        Activity activity = Robolectric.buildActivity(DialogActivity.class, new Intent(app, DialogActivity.class)
                .putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.MESSAGE_FROM_FCM)
                .putExtra("KEY_DIALOG_TITLE", "Offer").putExtra("KEY_DIALOG_MESSAGE", "Half price today")
                .putExtra("KEY_DIALOG_LINK", "http://127.0.0.1/offer")).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Half price today", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.dialog_yesbtn).performClick();
        // The link is opened as an activity started through the application, with the link as the
        // intent's data.
        assertEquals("http://127.0.0.1/offer", shadowOf(app).getNextStartedActivity().getDataString());
        // Idling the main looper lets the activity's finish run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachDialogTypeShowsItsIconAndTheNegativeButtonOnlyWithAListener() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        for (String type : new String[]{"ERROR", "WARNING", "GREEN"}) {
            Dialog plain = build(activity, type, null);
            ImageView icon = plain.findViewById(R.id.dialog_icon);
            assertEquals(icon(type), shadowOf(icon.getDrawable()).getCreatedFromResId());
            // With a null negative listener the negative button is gone.
            assertEquals(View.GONE, plain.findViewById(R.id.dialog_nobtn).getVisibility());
        }
        Dialog asking = build(activity, "GREEN", v -> { });
        assertEquals(View.VISIBLE, asking.findViewById(R.id.dialog_nobtn).getVisibility());
        asking.show();
        // The yes button dismisses the dialog.
        asking.findViewById(R.id.dialog_yesbtn).performClick();
        assertTrue(!asking.isShowing());
        // The builder returns null instead of a dialog when given no activity.
        assertNull(build(null, "GREEN", null));
    }
}
