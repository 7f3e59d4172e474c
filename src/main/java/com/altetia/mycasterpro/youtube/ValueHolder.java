package com.altetia.mycasterpro.youtube;

public class ValueHolder {
    private Object value;
    private ErrorType target;

    public ValueHolder() {
    }

    public Object getValue() {
        return value;
    }

    /**
     * Throws ClassCastException if the held value is not a String.
     */
    public String getStringValue() {
        return (value == null) ? null : (String) value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public ErrorType getTarget() {
        return target;
    }

    public void setTarget(ErrorType target) {
        this.target = target;
    }

    // The name the live screen calls getTarget by.
    public ErrorType getError() {
        return getTarget();
    }
}
