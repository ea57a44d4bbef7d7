/*
 * Handles the confirm button. It dismisses the dialog, then reports either the typed text or a
 * plain confirmation, depending on what the owning task holds.
 */
package nl.dordevo.app;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

class InputConfirmListener implements View.OnClickListener {

    final DialogTask task;
    final Dialog dialog;
    final EditText inputField;

    InputConfirmListener(DialogTask task, Dialog dialog, EditText inputField) {
        this.task = task;
        this.dialog = dialog;
        this.inputField = inputField;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        // The callback takes precedence. If neither the callback nor confirmAction is set, the
        // click only dismisses.
        if (task.callback != null) {
            task.callback.onText(inputField == null ? "" : inputField.getText().toString());
        } else if (task.confirmAction != null) {
            task.confirmAction.run();
        }
    }

}
