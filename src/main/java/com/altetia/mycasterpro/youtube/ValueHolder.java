/*
 * Holds one untyped result value together with an ErrorType.
 */
package com.altetia.mycasterpro.youtube;

public class ValueHolder {
    private Object value;
    private ErrorType error;

    public ValueHolder() {
    }

    public Object getValue() {
        return value;
    }

    public String getStringValue() {
        // Casts without checking, so a non-String value throws ClassCastException.
        return (value == null) ? null : (String) value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public ErrorType getErrorType() {
        return error;
    }

    public void setErrorType(ErrorType error) {
        this.error = error;
    }
}
