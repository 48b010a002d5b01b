/*
 * Two-way binds a meal to a CheckBox. The box shows the meal's name, its checked state follows the
 * meal's observable avail flag, and user toggles are written back into that flag. A separate
 * Boolean variable controls whether the box is enabled. The observable flag is registered in slot
 * 0 during each binding pass, so its changes set bit 0x1 and trigger a rebind, while the setters
 * for the meal and the Boolean set their own bits.
 */
package com.melrodex.android.v2.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.melrodex.models.DATripTimeline;

public class MealBinding extends MealBaseBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    /**
     * Copies the box's checked state into meal.isAvail(), and does nothing when the meal or its
     * flag is null. A write that changes the flag notifies slot 0, which sets bit 0x1 and rebinds
     * the box to the value it already shows.
     */
    private InverseBindingListener checkBoxCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // writes the checked state back to meal.isAvail()
            boolean isChecked = checkBox.isChecked();
            com.melrodex.models.DATripTimeline.Meal meal = mMeal;
            boolean mealJavaLangObjectNull = false;
            ObservableBoolean availMeal = null;
            boolean mealIsAvailJavaLangObjectNull = false;

            mealJavaLangObjectNull = (meal) != (null);
            if (mealJavaLangObjectNull) {


                availMeal = meal.isAvail();

                mealIsAvailJavaLangObjectNull = (availMeal) != (null);
                if (mealIsAvailJavaLangObjectNull) {


                    availMeal.set(isChecked);
                }
            }
        }
    };

    /**
     * Dirty bits are 0x1 for the observable avail flag, 0x2 for the meal, 0x4 for the avail
     * Boolean and 0x8 for a full rebind.
     */
    private long mDirtyFlags = -1L;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    public MealBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }

    private MealBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There is one observed local field, slot 0, and it holds the meal's avail flag rather
        // than the meal itself.
        super(bindingComponent, root, 1
                , (CheckBox) bindings[0]
        );
        this.checkBox.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Id 26 is the meal variable and 10 the avail variable; any other id returns false.
        if (26 == variableId) {
            setMeal((DATripTimeline.Meal) variable);
        } else if (10 == variableId) {
            setAvail((Boolean) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setAvail(Boolean Avail) {
        this.mAvail = Avail;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    @Override
    public void setMeal(DATripTimeline.Meal Meal) {
        // The meal itself is not observed; only its avail flag is, and that registration happens
        // in executeBindings.
        this.mMeal = Meal;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(26);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeAvail((ObservableBoolean) object, fieldId);
        }
        return false;
    }

    private boolean onChangeAvail(ObservableBoolean Avail, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        java.lang.String mealName = null;
        boolean mealIsAvailGet = false;
        boolean availUnboxed = false;
        ObservableBoolean availMeal = null;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.melrodex.models.DATripTimeline.Meal meal = mMeal;
        java.lang.Boolean avail = mAvail;

        // Mask 0xb means the flag, the meal or a full rebind. Example: setMeal gives 0x2, which
        // matches 0xb and 0xa, so the flag is re-read and re-registered and the name is refreshed.
        // It does not match 0xc, so the enabled state stays as it was.
        if ((dirtyFlags & 0xbL) != 0) {

                if (meal != null) {
                    // read meal.isAvail()
                    availMeal = meal.isAvail();
                }
                // Re-registering on each pass moves observation to the current meal's flag; a null
                // meal or flag passes null and drops the old registration.
                updateRegistration(0, availMeal);

                if (availMeal != null) {
                    // read meal.isAvail().get()
                    mealIsAvailGet = availMeal.get();
                }

            if ((dirtyFlags & 0xaL) != 0) {

                    if (meal != null) {
                        // read meal.name
                        mealName = meal.getName();
                    }
            }
        }
        if ((dirtyFlags & 0xcL) != 0) {
                // safeUnbox turns a null Boolean into false, so the box stays disabled until avail
                // is set to true.
                availUnboxed = ViewDataBinding.safeUnbox(avail);
        }
        if ((dirtyFlags & 0xbL) != 0) {
            // On the first pass, the checked state is applied before the inverse listener is
            // installed below.
            CompoundButtonBindingAdapter.setChecked(this.checkBox, mealIsAvailGet);
        }
        if ((dirtyFlags & 0xcL) != 0) {
            this.checkBox.setEnabled(availUnboxed);
        }
        if ((dirtyFlags & 0xaL) != 0) {
            TextViewBindingAdapter.setText(this.checkBox, mealName);
        }
        if ((dirtyFlags & 0x8L) != 0) {
            // Listeners are installed only on a full rebind; they read mMeal at toggle time, so
            // later meal changes need no reinstall.
            CompoundButtonBindingAdapter.setListeners(this.checkBox, null, checkBoxCheckedAttrChanged);
        }
    }

}
