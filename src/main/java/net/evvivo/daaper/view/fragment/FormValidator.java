/*
 * Worker for the validation task: walks the form's views, reads each widget's text or selection,
 * checks it with its Field and binds accepted values into the shared ServerState. It stops at the
 * first failure, storing the message in server.value and setting server.enabled to true, which the
 * fragment's result callback treats as an error; a pass with no failure leaves enabled false.
 */
package net.evvivo.daaper.view.fragment;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import net.evvivo.daaper.view.fragment.ServerEntryDialogFragment.ServerState;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.android.validation.Field;
import net.evvivo.lib.android.validation.FieldHighlighter;
import net.evvivo.task.LockedTask;
import net.evvivo.task.ProgressPublisher;

final class FormValidator implements LockedTask.Worker<Void, Void, ServerState> {

    @NonNull
    private final ServerEntryDialogFragment fragment;

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final ServerState work(@NonNull final ProgressPublisher<Void> context, final Void... params) {
        final ServerEntryDialogFragment frag = fragment;
        final FieldHighlighter<ServerState> formBinder = frag.formBinder;
        final ServerState server = frag.server;
        // A new run starts accepted; an error left by the run before must not stick.
        server.enabled = false;
        // Labelled so that a bound field can continue straight to the next view, past the
        // error-recording tail.
        columns:
        for (final View view: formBinder.views) {
            final FieldHighlighter.LabelDecorator decorator = (FieldHighlighter.LabelDecorator) formBinder.decorators.get(view);
            final Field field = decorator.field;

            final String value;
            String errorMessage = null;
            // inputKind picks the widget kind: 0 for EditText, 1 for Spinner; any other value
            // parses null.
            switch (decorator.inputKind) {
            case 0:
                final EditText input = (EditText) view;
                value = AppUtils.getText(input);
                formBinder.decorators.put(input, decorator);

                // An empty required text field is rejected before parsing, e.g. a blank required
                // field labelled Port gives "'Port' is required", since the field name comes from
                // the label text.
                if (field != null && field.isRequired()) {
                    if (value == null || value.length() == 0) {
                        errorMessage = String.format("'%s' is required", field.getFieldName());
                        break;
                    }
                }
                break;

            case 1:
                final Spinner spinner = (Spinner) view;
                value = AppUtils.getSelectedText(spinner);
                formBinder.decorators.put(spinner, decorator);
                break;

            default:
                value = null;
            }

            // Parse, then validate, then bind; a parse failure with no message of its own falls
            // back to a generic one naming the field and its value.
            if (errorMessage == null) {
                if (field.parse(value)) {
                    if (field.validate()) {
                        field.bind(server);
                        continue columns;
                    }
                    errorMessage = field.getError();

                } else if (field.hasError()) {
                    errorMessage = field.getError();

                } else {
                    errorMessage = String.format("Unable to parse '%s', '%s'", field.getFieldName(), field.getValue());
                }
            }
            // Reached only on an error: the message and flag are written and the loop ends, so
            // later fields stay unbound.
            server.value = errorMessage;
            server.enabled = true;
            break;
        }
        return frag.server;
    }

    @SuppressWarnings("javadoc")
    FormValidator(@NonNull final ServerEntryDialogFragment fragment) {
        this.fragment = fragment;
    }
}
