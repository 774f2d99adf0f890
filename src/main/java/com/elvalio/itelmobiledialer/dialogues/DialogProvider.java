/*
 * Builds dialogs from the custom_dialog_box layout. newBuilder makes a Builder with defaults, and
 * same-package code sets its fields directly. build turns those fields into a dialog with no title
 * bar, 90% of the screen wide. The DialogType picks the icon and title colour. A missing negative
 * listener hides the negative button. build returns null when no activity was given.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elvalio.itelmobiledialer.R;

public class DialogProvider {
    public static Builder newBuilder(Activity activity) {
        return new Builder(activity, null);
    }


    public static enum DialogType{

        ERROR, WARNING, GREEN
    }

    public static class Builder {

        String title;
        String message;
        View.OnClickListener positiveListener;
        View.OnClickListener negativeListener;
        boolean cancelable;
        boolean canceledOnTouchOutside;
        Activity activity;
        DialogType type;
        boolean showTitle;
        String positiveText;
        String negativeText;
        DialogInterface.OnCancelListener cancelListener;

        /**
         * Defaults: WARNING type, cancelable, closed by an outside touch, title shown, empty texts
         * and no listeners.
         */
        Builder(Activity activity, DialogDismissListener positive) {
            title = "";
            message = "";
            positiveListener = null;
            negativeListener = null;
            cancelListener=null;
            positiveText="";
            negativeText="";
            type = DialogType.WARNING;
            cancelable = true;
            canceledOnTouchOutside = true;
            showTitle = true;
            this.activity = activity;

        }

        /**
         * Each call makes a new Dialog, so one Builder can produce several dialogs with the same
         * settings.
         */
        public Dialog build() {

            if (activity == null) {
                return null;
            }

            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog_box);
            double deviceWidth = activity.getResources().getDisplayMetrics().widthPixels;
            // For example, a display 1080 pixels wide gives 972.0, cast to a 972-pixel window
            // width, while the height wraps the content.
            deviceWidth = deviceWidth * 0.9;

            dialog.getWindow().setLayout((int) (deviceWidth), WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);

            ImageView iconImage = (ImageView) dialog.findViewById(R.id.dialog_icon);
            TextView titleText = (TextView) dialog.findViewById(R.id.dialog_title);
            TextView messageView = (TextView) dialog.findViewById(R.id.dialog_message);
            TextView msgExtra = (TextView) dialog.findViewById(R.id.dialog_extra);
            Button positiveButton = (Button) dialog.findViewById(R.id.dialog_yesbtn);
            Button negativeButton = (Button) dialog.findViewById(R.id.dialog_nobtn);

            // Empty texts keep the button labels from the layout.
            if(!TextUtils.isEmpty(positiveText))
                positiveButton.setText(positiveText);

            if(!TextUtils.isEmpty(negativeText))
                negativeButton.setText(negativeText);

            // With three enum values, the final else is reached only when type is null; it clears
            // the icon and leaves the title in the layout's colour.
            if (type == DialogType.WARNING) {
                iconImage.setImageResource(R.drawable.icon_warning);
                titleText.setTextColor(ContextCompat.getColor(activity, R.color.dialog_red_title));
            } else if (type == DialogType.ERROR) {
                iconImage.setImageResource(R.drawable.icon_error);
                titleText.setTextColor(ContextCompat.getColor(activity, R.color.rc_text_red));
            } else if (type == DialogType.GREEN) {
                iconImage.setImageResource(R.drawable.icon_ok);
                titleText.setTextColor(ContextCompat.getColor(activity, R.color.green_normal));
            } else {
                iconImage.setImageResource(0);
            }

            titleText.setText(title);
            messageView.setText(message);
            // The extra text line is always hidden.
            msgExtra.setVisibility(View.GONE);

            if (positiveListener == null) {
                // With no positive listener, a DialogDismissListener wrapping the dialog is
                // attached; a custom listener replaces it, and the dialog then stays open unless
                // that listener closes it.
                positiveButton.setOnClickListener(new DialogDismissListener(dialog));
            } else {
                positiveButton.setOnClickListener(positiveListener);
            }

            // The negative button shows only when a listener is given; setting negativeText alone
            // does not reveal it.
            if (negativeListener == null) {
                negativeButton.setVisibility(View.GONE);
            } else {
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setOnClickListener(negativeListener);
            }

            if(cancelListener != null){
                dialog.setOnCancelListener(cancelListener);
            }

            // Hiding the title leaves the icon visible.
            if (!showTitle) {
                titleText.setVisibility(View.GONE);
            }

            return dialog;
        }
    }
}
