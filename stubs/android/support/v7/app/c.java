package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the minified appcompat AlertDialog ({@code android.support.v7.app.c}), which cannot
 * run here. Only its builder {@link a} is used; it hands on to the platform's AlertDialog.Builder.
 */
public class c {

    /** Stand-in for AlertDialog.Builder, with only the members the app calls. */
    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Sets the title. */
        public a a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        /** Sets the content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** Sets the positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Sets the negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog c() {
            return builder.create();
        }
    }
}
