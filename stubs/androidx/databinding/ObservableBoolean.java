package androidx.databinding;

import java.io.Serializable;

/**
 * Stand-in for the data binding runtime's ObservableBoolean (androidx.databinding:databinding-
 * runtime, which no registry here serves): a boolean whose set notifies its callbacks when the
 * value changes.
 */
public class ObservableBoolean extends BaseObservable implements Serializable {

    private boolean value;

    public ObservableBoolean(boolean value) {
        this.value = value;
    }

    public ObservableBoolean() {
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        if (value != this.value) {
            this.value = value;
            notifyChange();
        }
    }
}
