/*
 * Reports each edit of the list to its callbacks as a kind (CHANGED, INSERTED or REMOVED) and a
 * {start, count} pair, which NOTIFIER turns into the matching onItemRange call; for example, add
 * on a 3-item list reports inserted at 3, count 1.
 */
package androidx.databinding;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the data binding runtime's ObservableArrayList (androidx.databinding:databinding-
 * runtime, which no registry here serves): an ArrayList that tells its list callbacks which range
 * was inserted, changed or removed.
 */
public class ObservableArrayList<T> extends ArrayList<T> implements ObservableList<T> {

    private static final int CHANGED = 0, INSERTED = 1, REMOVED = 2;

    private transient CallbackRegistry<OnListChangedCallback, ObservableList, int[]> callbacks;

    @Override
    public void addOnListChangedCallback(OnListChangedCallback<? extends ObservableList<T>> callback) {
        if (callbacks == null) callbacks = new CallbackRegistry<>(NOTIFIER);
        callbacks.add(callback);
    }

    @Override
    public void removeOnListChangedCallback(OnListChangedCallback<? extends ObservableList<T>> callback) {
        if (callbacks != null) callbacks.remove(callback);
    }

    @Override
    public boolean add(T object) {
        super.add(object);
        notify(INSERTED, size() - 1, 1);
        return true;
    }

    @Override
    public void add(int index, T object) {
        super.add(index, object);
        notify(INSERTED, index, 1);
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        int start = size();
        boolean added = super.addAll(collection);
        if (added) notify(INSERTED, start, size() - start);
        return added;
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> collection) {
        boolean added = super.addAll(index, collection);
        if (added) notify(INSERTED, index, collection.size());
        return added;
    }

    @Override
    public void clear() {
        int size = size();
        super.clear();
        if (size != 0) notify(REMOVED, 0, size);
    }

    @Override
    public T remove(int index) {
        T removed = super.remove(index);
        notify(REMOVED, index, 1);
        return removed;
    }

    @Override
    public boolean remove(Object object) {
        int index = indexOf(object);
        if (index < 0) return false;
        remove(index);
        return true;
    }

    @Override
    public T set(int index, T object) {
        T old = super.set(index, object);
        notify(CHANGED, index, 1);
        return old;
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
        notify(REMOVED, fromIndex, toIndex - fromIndex);
    }

    private void notify(int kind, int start, int count) {
        if (callbacks != null) callbacks.notifyCallbacks(this, kind, new int[]{start, count});
    }

    private static final CallbackRegistry.NotifierCallback<OnListChangedCallback, ObservableList, int[]> NOTIFIER =
            new CallbackRegistry.NotifierCallback<OnListChangedCallback, ObservableList, int[]>() {
                @Override
                @SuppressWarnings("unchecked")
                public void onNotifyCallback(OnListChangedCallback callback, ObservableList sender, int kind, int[] range) {
                    if (kind == INSERTED) callback.onItemRangeInserted(sender, range[0], range[1]);
                    else if (kind == REMOVED) callback.onItemRangeRemoved(sender, range[0], range[1]);
                    else callback.onItemRangeChanged(sender, range[0], range[1]);
                }
            };
}
