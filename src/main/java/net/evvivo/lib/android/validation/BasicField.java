/*
 * Holds one form field's state through a parse, validate and bind sequence. parse keeps the raw
 * text, clears the error and stores the parser's result, which validate checks against the rules
 * and bind hands on to the binder. validate and bind both read the value left by the last parse,
 * so parse has to come first.
 */
package net.evvivo.lib.android.validation;

import java.util.ArrayList;
import java.util.List;

import net.evvivo.lib.config.Setting;

/**
 * A field built from a parser, rules checked in order and a binder.
 */
public final class BasicField<T> implements Field {
    private final boolean required;
    private final String fieldName;
    private final Parser<? extends T> parser;
    private final List<Rule<? super T>> rules;
    private final FieldBinder binder;

    private String value;
    private T parsedValue;
    private String error;

    private BasicField(Builder<T> builder) {
        required = builder.required;
        fieldName = builder.fieldName;
        parser = builder.parser;
        // The field keeps the builder's own list rather than a copy, so a rule added to the
        // builder after build also applies here.
        rules = builder.rules;
        binder = builder.binder;
    }

    /**
     * Empty text that the parser gives no value for passes unless the field is required.
     */
    @Override
    public boolean parse(String text) {
        value = text;
        error = null;
        // Null text never reaches the parser. Non-empty text the parser returns null for makes
        // parse return false with the error left null.
        parsedValue = text != null ? parser.parse(text) : null;
        // For example, longField given "" yields null, so a required field named Port gets the
        // error "'Port' is required".
        if (parsedValue == null && (text == null || text.length() == 0)) {
            if (required) {
                error = String.format("'%s' is required", fieldName);
                return false;
            }
            return true;
        }
        return parsedValue != null;
    }

    @Override
    public boolean validate() {
        // With no parsed value, as for an empty optional field, no rule runs and validate returns
        // true.
        if (parsedValue != null) {
            for (Rule<? super T> rule : rules) {
                // Each passing rule sets error back to null, so the error is null once every rule
                // has passed.
                error = rule.check(fieldName, parsedValue);
                if (error != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A field without a value leaves the target as it is.
     */
    @Override
    public void bind(Setting target) {
        if (binder != null && parsedValue != null) {
            binder.bind(target, parsedValue, value);
        }
    }

    @Override
    public boolean hasError() {
        return error != null;
    }

    @Override
    public String getError() {
        return error;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String getValue() {
        return value;
    }

    public static final class Builder<T> {
        private boolean required;
        private String fieldName;
        private Parser<? extends T> parser;
        private final List<Rule<? super T>> rules = new ArrayList<>();
        private FieldBinder binder;

        public Builder<T> required(boolean required) {
            this.required = required;
            return this;
        }

        public Builder<T> fieldName(String fieldName) {
            this.fieldName = fieldName;
            return this;
        }

        /**
         * Rules are checked in the order they were added; the first one broken gives the error.
         */
        public Builder<T> addRule(Rule<? super T> rule) {
            rules.add(rule);
            return this;
        }

        public Builder<T> parser(Parser<? extends T> parser) {
            this.parser = parser;
            return this;
        }

        public Builder<T> bind(FieldBinder binder) {
            this.binder = binder;
            return this;
        }

        public Field build() {
            return new BasicField<T>(this);
        }
    }
}
