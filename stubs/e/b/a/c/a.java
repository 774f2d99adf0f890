package e.b.a.c;

import android.app.Dialog;

/**
 * Stand-in for an outside helper that SupportWebActiviy calls by its obfuscated name: it dismisses
 * the dialog.
 */
public class a {
    public static void a(Dialog dialog) {
        dialog.dismiss();
    }
}
