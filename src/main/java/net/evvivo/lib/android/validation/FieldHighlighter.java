package net.evvivo.lib.android.validation;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evvivo.lib.config.Setting;

/**
 * The input views of a form in the order they were added, each with the field it is checked by.
 */
public final class FieldHighlighter<S extends Setting> {
    public final List<View> views = new ArrayList<>();
    public final Map<View, LabelDecorator> decorators = new HashMap<>();

    public FieldHighlighter<S> add(TextView label, EditText input, Field field) {
        // The input is appended to views, keeping form order, and keys its decorator; adding the
        // same input twice lists it twice but keeps only the last decorator.
        views.add(input);
        // add takes EditText inputs only, so inputKind is always 0 here.
        decorators.put(input, new LabelDecorator(field, 0));
        return this;
    }

    public static final class LabelDecorator {
        public final Field field;
        /** The kind of input view: 0 for an EditText, 1 for a Spinner. */
        public final int inputKind;

        LabelDecorator(Field field, int inputKind) {
            this.field = field;
            this.inputKind = inputKind;
        }
    }
}
