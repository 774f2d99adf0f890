/*
 * Startup tests. The first checks that the application is MyApplication, that DataHelper's log URI
 * is built from a string resource, and that ResourceUtils returns the same string as the
 * application. The second reports a crash through ACRA and follows its dialog: the started intent,
 * the dialog's title and texts, a typed comment and the positive button, ending with the thank-you
 * toast and a finishing activity.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.R;
import com.elvalio.itelmobiledialer.StandIns;

import org.acra.ACRA;
import org.acra.dialog.CrashReportDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.database.DataHelper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appBootsWithItsApplicationAndResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        // The log URI embeds the string with this raw resource id, followed by a log path.
        assertEquals("sqlite://" + app.getString(2131623982) + "/log", DataHelper.logUri.toString());
        assertEquals(app.getString(com.elvalio.itelmobiledialer.R.string.crash_dialog_title),
                ResourceUtils.getString(com.elvalio.itelmobiledialer.R.string.crash_dialog_title));
    }

    /** ACRA starts once per process: a sandbox of its own gives it this test's application. */
    @Test
    @Config(instrumentedPackages = "org.acra")
    public void reportedCrashShowsTheCrashDialogWithTheAppsStrings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ACRA must already be set up by application startup.
        assertTrue(ACRA.isInitialised());
        // Passing false reports the exception without ending the application.
        ACRA.getErrorReporter().handleException(new IllegalStateException("crash"), false);
        Intent[] started = new Intent[1];
        // The array keeps the first started intent seen by the lambda for the checks below.
        StandIns.await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(CrashReportDialog.class.getName(), started[0].getComponent().getClassName());
        // Building the activity shows the crash AlertDialog, which is read back as the latest
        // dialog.
        CrashReportDialog activity = Robolectric.buildActivity(CrashReportDialog.class, started[0]).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.crash_dialog_title), shadowOf(dialog).getTitle().toString());
        List<TextView> views = textViews(shadowOf(dialog).getView());
        // All texts are joined with newlines and passed as the failure message, so a failed check
        // shows what the dialog held.
        String texts = views.stream().map(view -> view.getText() + "\n").collect(Collectors.joining());
        assertTrue(texts, texts.contains(app.getString(R.string.crash_dialog_text)));
        assertTrue(texts, texts.contains(app.getString(R.string.crash_dialog_comment_prompt)));
        // The first EditText in the dialog is the comment field.
        views.stream().filter(view -> view instanceof EditText).findFirst().get().setText("Tapped call, then it closed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted work that shows the toast and finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.crash_dialog_ok_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** The text views in the view's tree, in order. */
    private static List<TextView> textViews(View view) {
        // Walks the tree depth-first, adding each view before its children.
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView) {
            found.add((TextView) view);
        }
        // For a view that is not a ViewGroup the loop condition fails at once, so leaves end the
        // recursion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(textViews(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }
}
