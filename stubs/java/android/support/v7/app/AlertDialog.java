// Stand-in for the support library's AlertDialog and its Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    /** The dialog's parts; o is the positive button once shown. */
    public final Parts a_5 = new Parts();

    public static class Parts {
        public Button o;
    }

    protected AlertDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        super.show();
        a_5.o = getButton(BUTTON_POSITIVE);
    }

    /** The builder. */
    public static class Builder {
        private final Context context;
        /** The parameters; o and q are the neutral button's text and listener. */
        public final Params a = new Params();

        public static class Params {
            CharSequence title, message, positive, negative;
            int icon;
            boolean cancelable = true;
            DialogInterface.OnClickListener positiveListener, negativeListener, itemsListener;
            CharSequence[] items;
            int checkedItem = -1;
            public CharSequence o;
            public DialogInterface.OnClickListener q;
        }

        public Builder(Context context) {
            this.context = context;
        }

        /** Title. */
        public Builder a(CharSequence title) {
            a.title = title;
            return this;
        }

        /** Message. */
        public Builder b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Icon. */
        public Builder a(int icon) {
            a.icon = icon;
            return this;
        }

        /** Cancelable. */
        public Builder a(boolean cancelable) {
            a.cancelable = cancelable;
            return this;
        }

        /** Positive button. */
        public Builder a(CharSequence text, DialogInterface.OnClickListener listener) {
            a.positive = text;
            a.positiveListener = listener;
            return this;
        }

        /** Negative button. */
        public Builder b(CharSequence text, DialogInterface.OnClickListener listener) {
            a.negative = text;
            a.negativeListener = listener;
            return this;
        }

        /** Single-choice items; a tap calls the listener with the item's index. */
        public Builder a(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            a.items = items;
            a.checkedItem = checkedItem;
            a.itemsListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            final AlertDialog dialog = new AlertDialog(context);
            if (a.title != null) {
                dialog.setTitle(a.title);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.icon != 0) {
                dialog.setIcon(a.icon);
            }
            dialog.setCancelable(a.cancelable);
            if (a.positive != null) {
                dialog.setButton(BUTTON_POSITIVE, a.positive, a.positiveListener);
            }
            if (a.negative != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.negative, a.negativeListener);
            }
            if (a.o != null) {
                dialog.setButton(BUTTON_NEUTRAL, a.o, a.q);
            }
            if (a.items != null) {
                ListView list = new ListView(context);
                list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, a.items));
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                if (a.checkedItem >= 0) {
                    list.setItemChecked(a.checkedItem, true);
                }
                final DialogInterface.OnClickListener listener = a.itemsListener;
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (listener != null) {
                            listener.onClick(dialog, position);
                        }
                    }
                });
                dialog.setView(list);
            }
            return dialog;
        }

        /** Creates and shows the dialog. */
        public AlertDialog b() {
            AlertDialog dialog = a();
            dialog.show();
            return dialog;
        }
    }
}
