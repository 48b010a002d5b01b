/*
 * Builds, creates and at once shows an AlertDialog whose body is an inflated layout or a given
 * view, through many constructor overloads that differ in button labels, cancelability, width and
 * where the show callback comes from. Each constructor stores a callback, mostly by casting the
 * context or fragment, registers an OnShowListener and calls show(), so the caller gets the
 * dialog, its content view and its id in onDialogShow or onDialogShowAt once it is on screen.
 * Every button is added with a null listener, so the builder adds no click handling of its own.
 */
package com.melrodex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.R;

/**
 * Builds and shows a custom dialog with specified content and buttons.
 */
public class CustomDialogBuilder extends AlertDialog.Builder {

    /**
     * Set by the overloads that report through onDialogShow; those overloads leave
     * positionedShowCallback null.
     */
    private DialogShowCallback showCallback;
    /**
     * Set by the overloads that also carry a caller-supplied position, reported through
     * onDialogShowAt; those leave showCallback null.
     */
    private PositionedDialogShowCallback positionedShowCallback;

    public CustomDialogBuilder(final Context context, final int typeId, final String title, String message, int resId) {
        super(context);

        // The context must be an Activity that implements DialogShowCallback; otherwise this cast
        // or the Activity cast below throws ClassCastException.
        showCallback = (DialogShowCallback) context;
        setCancelable(false);
        setTitle(title);
        setMessage(message);

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // Inflated with no parent, so the layout root's own layout_ attributes are not applied;
        // the dialog supplies params when it adds the view.
        final View view = inflater.inflate(resId, null);
        setView(view);

        // A null listener still lets the button dismiss the dialog when clicked.
        setPositiveButton(R.string.action_ok, null);
        setNegativeButton(R.string.action_cancel, null);

        // create() builds the dialog from the settings made so far, so builder calls after this
        // line would not change it.
        final AlertDialog dialog = create();

        // The listener runs once the window is up, so the callback can find views in the inflated
        // layout and read the dialog's buttons, which getButton returns only after show().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                showCallback.onDialogShow(dialog, view, typeId);
            }
        });

        // The dialog is shown here, so callers only construct the builder and wait for the
        // callback.
        dialog.show();

    }

    /**
     * Shows a dialog with the given properties
     *  @param context Controller to be called when the dialog is shown
     *  @param typeId a user defined id to differentiate between various invocations
     * @param title Dialog title
     * @param message Dialog message
     * @param resId The layout id of the dialog view
     * @param position The user defined position to pass over to the showCallback */
    public CustomDialogBuilder(final Context context, final int position, final String title, String message, int resId, int typeId) {
        super(context);

        // Here position is the second argument and typeId the last, the reverse of the first
        // overload where typeId comes second; both are int, so swapping them still compiles.
        this.positionedShowCallback = (PositionedDialogShowCallback) context;
        setCancelable(false);
        setTitle(title);
        setMessage(message);

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        final View view = inflater.inflate(resId, null);
        setView(view);

        setPositiveButton(R.string.action_ok, null);
        setNegativeButton(R.string.action_cancel, null);

        final AlertDialog dialog = create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                CustomDialogBuilder.this.positionedShowCallback.onDialogShowAt(dialog, view, typeId, position);
            }
        });

        dialog.show();

    }

    public CustomDialogBuilder(final Context context, int position, final String title, String message, int resId, int typeId, boolean addPositiveButton, boolean setCancelable) {
        super(context);

        this.positionedShowCallback = (PositionedDialogShowCallback) context;
        // Unlike most overloads, cancelability comes from the caller, so when true the back key or
        // a touch outside can dismiss the dialog.
        setCancelable(setCancelable);
        setTitle(title);
        setMessage(message);

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        final View view = inflater.inflate(resId, null);
        setView(view);
        // With addPositiveButton false only the Cancel button is shown.
        if (addPositiveButton) {
            setPositiveButton(R.string.action_ok, null);
        }

        setNegativeButton(R.string.action_cancel, null);

        final AlertDialog dialog = create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                positionedShowCallback.onDialogShowAt(dialog, view, typeId, position);
            }
        });

        dialog.show();

    }

    /**
     * typeId is only the id passed to onDialogShow. A null positiveButtonText or
     * negativeButtonText falls back to the OK or Cancel label.
     */
    public CustomDialogBuilder(final Context context, int typeId, final String title, String message, int resId, String positiveButtonText, String negativeButtonText) {
        super(context);

        showCallback = (DialogShowCallback) context;
        this.setCancelable(false);
        this.setTitle(title);
        this.setMessage(message);

        LayoutInflater inflater = (((Activity) context).getLayoutInflater());

        final View view = inflater.inflate(resId, null);
        setView(view);

        if (positiveButtonText != null) {
            setPositiveButton(positiveButtonText, null);
        } else {
            setPositiveButton(R.string.action_ok, null);
        }
        if (negativeButtonText != null) {
            setNegativeButton(negativeButtonText, null);
        } else {
            setNegativeButton(R.string.action_cancel, null);
        }


        final AlertDialog dialog = create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                showCallback.onDialogShow(dialog, view, typeId);

            }
        });
        dialog.show();

        // Read after show(), because the buttons exist only once the dialog is shown.
        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // Keeps custom labels in the case they were given instead of the theme's capitals.
        btnPositive.setAllCaps(false);

        if (btnNegative != null) {
            btnNegative.setAllCaps(false);
        }
    }

    /**
     * Labels come in the order negative, neutral, positive here, unlike the positive, negative
     * order of the overload above; a null positive or negative label falls back to OK or Cancel,
     * while a null neutral label adds no neutral button.
     */
    public CustomDialogBuilder(final Context context, int typeId, final String title, String message, int resId, String negativeButtonText, String neutralButtonText, String positiveButtonText) {
        super(context);

        showCallback = (DialogShowCallback) context;
        this.setCancelable(false);
        this.setTitle(title);
        this.setMessage(message);

        LayoutInflater inflater = (((Activity) context).getLayoutInflater());
        final View view = inflater.inflate(resId, null);
        setView(view);

        if (positiveButtonText != null) {
            setPositiveButton(positiveButtonText, null);
        } else {
            setPositiveButton(R.string.action_ok, null);
        }
        if (negativeButtonText != null) {
            setNegativeButton(negativeButtonText, null);
        } else {
            setNegativeButton(R.string.action_cancel, null);
        }

        if (neutralButtonText != null) {
            setNeutralButton(neutralButtonText, null);
        }

        final AlertDialog dialog = create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                showCallback.onDialogShow(dialog, view, typeId);

            }
        });
        dialog.show();

    }

    /**
     * Only non-null labels add a button, so null for both gives a dialog with no buttons, and
     * isCancelable then decides whether the user can dismiss it at all.
     */
    public CustomDialogBuilder(final Context context, int typeId, final String title, String message, int resId, String positiveButtonText, String negativeButtonText, boolean isCancelable) {
        super(context);

        showCallback = (DialogShowCallback) context;
        setCancelable(isCancelable);
        setTitle(title);
        setMessage(message);

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        final View view = inflater.inflate(resId, null);
        setView(view);

        if (positiveButtonText != null) {
            setPositiveButton(positiveButtonText, null);
        }
        if (negativeButtonText != null) {
            setNegativeButton(negativeButtonText, null);
        }

        final AlertDialog dialog = create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                showCallback.onDialogShow(dialog, view, typeId);
            }
        });

        dialog.show();

    }

    public CustomDialogBuilder(final Context context, int typeId, final String title, String message, int resId, boolean isCancelable) {
        super(context);

        showCallback = (DialogShowCallback) context;
        this.setCancelable(false);
        this.setTitle(title);
        this.setMessage(message);

        LayoutInflater inflater = (((Activity) context).getLayoutInflater());

        final View view = inflater.inflate(resId, null);
        setView(view);

        // No buttons are added and the dialog is not cancelable, so it closes only from code, for
        // example the callback calling dismiss on the dialog it receives.
        final AlertDialog dialog = create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                showCallback.onDialogShow(dialog, view, typeId);

            }
        });

        dialog.show();

    }

    public CustomDialogBuilder(final Context context, int typeId, final String title, String message, int resId, boolean isCancelable, String positiveButtonText) {
        super(context);

        showCallback = (DialogShowCallback) context;
        this.setCancelable(false);
        this.setTitle(title);
        this.setMessage(message);

        LayoutInflater inflater = (((Activity) context).getLayoutInflater());

        final View view = inflater.inflate(resId, null);
        setView(view);
        // This is the only button, labelled with positiveButtonText.
        setPositiveButton(positiveButtonText, null);


        final AlertDialog dialog = create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                showCallback.onDialogShow(dialog, view, typeId);

            }
        });

        dialog.show();

        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // Keeps the single button's label in the case it was given.
        btnPositive.setAllCaps(false);


    }

    public CustomDialogBuilder(final Context context, int typeId, final String title, String message, int resId, boolean isCancelable, boolean isReport) {
        super(context);

        showCallback = (DialogShowCallback) context;
        this.setCancelable(false);
        this.setTitle(title);
        this.setMessage(message);

        LayoutInflater inflater = (((Activity) context).getLayoutInflater());

        final View view = inflater.inflate(resId, null);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
        int devicewidth = displaymetrics.widthPixels;

        // The dialog replaces these params when it adds the view, so the width is applied again
        // after show(). Example: a display 1080 px wide gives a view width of 540 px.
        view.setLayoutParams(new ViewGroup.LayoutParams(devicewidth / 2, ViewGroup.LayoutParams.MATCH_PARENT));
        setView(view);

        setPositiveButton(R.string.action_ok, null);
        setNegativeButton(R.string.action_cancel, null);

        final AlertDialog dialog = create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                showCallback.onDialogShow(dialog, view, typeId);
            }
        });

        dialog.show();
        // requestLayout is needed because changing the width field alone does not start a new
        // measure pass.
        view.getLayoutParams().width = devicewidth / 2;
        view.requestLayout();

    }

    /**
     * Takes a ready-made view instead of a layout id, so the view must not already have a parent.
     * A null positiveButtonText falls back to OK; null negative and neutral labels are passed
     * straight to the builder.
     */
    public CustomDialogBuilder(final Context context, int id, final String title, String message, View view, String negativeButtonText, String neutralButtonText, String positiveButtonText) {
        super(context);
        showCallback = (DialogShowCallback) context;
        this.setCancelable(false);
        this.setTitle(title);
        this.setMessage(message);

        setView(view);
        if (positiveButtonText != null) {
            setPositiveButton(positiveButtonText, null);
        } else {
            setPositiveButton(R.string.action_ok, null);
        }
        if (negativeButtonText != null) {
            setNegativeButton(negativeButtonText, null);
        } else {
            setNegativeButton(null, null);
        }
        if (neutralButtonText != null) {
            setNeutralButton(neutralButtonText, null);
        } else {
            setNeutralButton(null, null);
        }

        final AlertDialog dialog = create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                showCallback.onDialogShow(dialog, view, id);
            }
        });
        dialog.show();
        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);


        // Both buttons are recoloured after show(), once they exist, with the same color resource.
        btnPositive.setTextColor(context.getResources().getColor(R.color.old_primary));
        btnNegative.setTextColor(context.getResources().getColor(R.color.old_primary));

    }

    /**
     * Here the neutral label comes before the layout id, which is the last argument; a null
     * neutral label adds no neutral button, leaving OK and Cancel.
     */
    public CustomDialogBuilder(final Context context, int id, final String title, String message, String neutralButtonText, int viewResId) {

        super(context);
        showCallback = (DialogShowCallback) context;
        this.setCancelable(false);
        this.setTitle(title);
        this.setMessage(message);

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        final View view = inflater.inflate(viewResId, null);
        setView(view);

        setPositiveButton(R.string.action_ok, null);
        setNegativeButton(R.string.action_cancel, null);

        if (neutralButtonText != null) {
            setNeutralButton(neutralButtonText, null);
        }
        final AlertDialog dialog = create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                showCallback.onDialogShow(dialog, view, id);
            }
        });
        dialog.show();

    }

    public CustomDialogBuilder(final Context context, DialogShowCallback showCallbackController, int id, final String title, String message, int viewResId, String positiveButtonText) {
        super(context);

        // The callback is passed in, so the context only has to be an Activity for its inflater
        // and need not implement DialogShowCallback.
        showCallback = showCallbackController;

        this.setCancelable(false);
        this.setTitle(title);
        this.setMessage(message);

        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        final View view = inflater.inflate(viewResId, null);
        setView(view);

        // The only button, labelled with positiveButtonText as given.
        setPositiveButton(positiveButtonText, null);

        final AlertDialog dialog = create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                showCallback.onDialogShow(dialog, view, id);

            }
        });

        dialog.show();

    }

    public CustomDialogBuilder(final Fragment showCallbackController, int position, final String title, String message, int resId, int id) {
        super(showCallbackController.getContext());

        // The fragment itself must implement PositionedDialogShowCallback and must be attached,
        // since its context supplies both the dialog theme and the inflater.
        this.positionedShowCallback = (PositionedDialogShowCallback) showCallbackController;
        this.setCancelable(false);
        this.setTitle(title);
        this.setMessage(message);

        LayoutInflater inflater = ((Activity) showCallbackController.getContext()).getLayoutInflater();
        final View view = inflater.inflate(resId, null);
        setView(view);

        setPositiveButton(R.string.action_ok, null);
        setNegativeButton(R.string.action_cancel, null);

        final AlertDialog dialog = create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                positionedShowCallback.onDialogShowAt(dialog, view, id, position);
            }
        });
        dialog.show();

    }

    public CustomDialogBuilder(final Fragment showCallbackController, int id, final String title, String message, int viewResId, String positiveButtonText, String negativeButtonText) {

        super(showCallbackController.getContext());
        // The fragment must implement DialogShowCallback, and the inflater comes from
        // getActivity(), so the fragment must be attached when this runs.
        showCallback = (DialogShowCallback) showCallbackController;

        this.setCancelable(false);
        this.setTitle(title);
        this.setMessage(message);

        LayoutInflater inflater = showCallbackController.getActivity().getLayoutInflater();
        final View view = inflater.inflate(viewResId, null);
        setView(view);

        if (positiveButtonText != null) {
            setPositiveButton(positiveButtonText, null);
        } else {
            setPositiveButton(R.string.action_ok, null);
        }

        if (negativeButtonText != null) {
            setNegativeButton(negativeButtonText, null);
        } else {
            setNegativeButton(R.string.action_cancel, null);
        }


        final AlertDialog dialog = create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                showCallback.onDialogShow(dialog, view, id);
            }
        });

        dialog.show();

    }

    public CustomDialogBuilder(Object positionedShowCallback, Activity activity, int position, String title,
                               String message, int resId, int typeId) {
        super(activity);

        // The callback object and the activity are separate, so any object implementing
        // PositionedDialogShowCallback can receive the call; any other type fails this cast with
        // ClassCastException.
        this.positionedShowCallback = (PositionedDialogShowCallback) positionedShowCallback;
        setCancelable(false);
        setTitle(title);
        setMessage(message);

        LayoutInflater inflater = activity.getLayoutInflater();

        final View view = inflater.inflate(resId, null);
        setView(view);

        setPositiveButton(R.string.action_ok, null);
        setNegativeButton(R.string.action_cancel, null);

        final AlertDialog dialog = create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                CustomDialogBuilder.this.positionedShowCallback.onDialogShowAt(dialog, view, typeId, position);
            }
        });

        dialog.show();

    }

    /**
     * Called from the dialog's OnShowListener with the shown dialog, its content view and the id
     * the caller passed in.
     */
    public interface DialogShowCallback {
        void onDialogShow(AlertDialog dialog, View dialogView, int id);
    }

    /**
     * Same as DialogShowCallback, with the caller's position passed through unchanged.
     */
    public interface PositionedDialogShowCallback {
        void onDialogShowAt(AlertDialog dialog, View dialogView, int id, int position);
    }
}
