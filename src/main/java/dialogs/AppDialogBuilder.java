package dialogs;

import android.app.AlertDialog;
import android.content.Context;

import alert.DialogParams;

/** Builds an AlertDialog from the params the caller fills. */
public final class AppDialogBuilder {
    public final Context context;
    public final DialogParams params = new DialogParams();

    public AppDialogBuilder(Context context) {
        this.context = context;
    }

    public final AlertDialog create() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(params.title)
                .setMessage(params.message)
                .setView(params.view);
        if (params.positiveLabel != null) builder.setPositiveButton(params.positiveLabel, params.positiveListener);
        if (params.negativeLabel != null) builder.setNegativeButton(params.negativeLabel, params.negativeListener);
        if (params.neutralLabel != null) builder.setNeutralButton(params.neutralLabel, params.neutralListener);
        return builder.create();
    }
}
