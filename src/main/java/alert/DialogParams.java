/*
 * Plain mutable holder for a dialog's title, message and optional custom view, plus the label and
 * click listener of each of its three buttons.
 */
package alert;

import android.content.DialogInterface;
import android.view.View;

/** What an AppDialogBuilder puts in its dialog. */
public final class DialogParams {
    public CharSequence title;
    public CharSequence message;
    public View view;
    public CharSequence positiveLabel;
    public DialogInterface.OnClickListener positiveListener;
    public CharSequence negativeLabel;
    public DialogInterface.OnClickListener negativeListener;
    public CharSequence neutralLabel;
    public DialogInterface.OnClickListener neutralListener;
}
