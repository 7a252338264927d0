package com.dralenia.android.tasystem.activity.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.dralenia.android.tasystem.R;
import com.dralenia.android.tasystem.communication.Command;

/**
 * BaseFragment is the super class of other fragments.
 * It holds a progress bar and a text view that can be shown while the content is being loaded.
 */
public abstract class BaseFragment extends Fragment {

    // Define fragment interaction commands
    public static final int INTERACTION_NONE = 0;
    /**
     * Only INTERACTION_LOGOUT is sent from this class, by the action of the access-forbidden
     * snackbar.
     */
    public static final int INTERACTION_LOGOUT = 1;
    public static final int INTERACTION_GOTO_DASHBOARD = 2;
    public static final int INTERACTION_GOTO_ATTENDANCE = 3;
    public static final int INTERACTION_GOTO_ACCESS_LOG = 4;
    public static final int INTERACTION_GOTO_LEAVE_RECORD = 5;
    public static final int INTERACTION_GOTO_LEAVE_BALANCE = 6;
    public static final int INTERACTION_GOTO_ACCOUNT = 7;
    public static final int INTERACTION_GOTO_ACCOUNT_CARDS = 8;
    public static final int INTERACTION_GOTO_SETTINGS = 9;

    /**
     * The host activity must implement this, or onAttach throws.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Triggered when user interacts with the fragment.
         * @param command interaction command
         */
        void onFragmentInteraction(int command);
    }

    /**
     * Passed to showSnackbar; its callback runs when the user taps the retry action.
     */
    public interface OnSnackbarActionListener {
        /**
         * Triggers subfragment callback to retry failed task.
         */
        void onSnackbarActionClicked();
    }

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    protected OnFragmentInteractionListener mListener;
    protected RelativeLayout baseRelativeLayout;
    protected ProgressBar baseProgressBar;
    protected TextView baseTextView;
    protected Snackbar baseSnackbar = null;

    /**
     * Builds a full-size relative layout holding an indeterminate progress bar, with a status text
     * centred below it. Both start hidden until setBaseProgress is called. Subclasses add their
     * content to baseRelativeLayout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        baseProgressBar = new ProgressBar(activity);
        // A fixed id is needed because the text view's BELOW rule refers to it.
        baseProgressBar.setId(R.id.base_fragment_progressbar);
        baseProgressBar.setIndeterminate(true);
        baseProgressBar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        baseTextView = new TextView(activity);
        baseTextView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        textParams.addRule(RelativeLayout.BELOW, baseProgressBar.getId());
        baseRelativeLayout = new RelativeLayout(activity);
        baseRelativeLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        baseRelativeLayout.addView(baseProgressBar, progressParams);
        baseRelativeLayout.addView(baseTextView, textParams);
        return baseRelativeLayout;
    }

    @Override
    public void onDestroyView() {
        // The snackbar is LENGTH_INDEFINITE and may be attached to the activity's drawer layout.
        // Dismissing it here keeps it from outliving this fragment's views.
        dismissSnackbar();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time rather than on the first interaction.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Sets view state as progress bar with text.
     * @param shown true - progress bar shown; false - progress bar dismissed
     * @param text text displayed under progress bar
     */
    protected void setBaseProgress(boolean shown, String text) {
        // Bar and text visibility are independent. A null text hides the text view, while an empty
        // string keeps it shown but blank.
        baseProgressBar.setVisibility(shown ? View.VISIBLE : View.GONE);
        baseTextView.setVisibility(text == null ? View.GONE : View.VISIBLE);

        // On null the previous text is kept, only hidden.
        if (text != null) {
            baseTextView.setText(text);
        }
    }

    /**
     * Sets view state as progress bar without text.
     * @param shown true - progress bar shown; false - progress bar dismissed
     */
    protected void setBaseProgress(boolean shown) {
        setBaseProgress(shown, null);
    }

    /**
     * Shows snackbar when network is unreachable.
     * @param errorType error type (such as network and access error)
     * @param listener retry listener that will be invoked by hitting the retry button on the snackbar
     */
    protected void showSnackbar(int errorType, final OnSnackbarActionListener listener) {
        // For snackbar, the first choice is the main drawer layout, while the second is the base relative layout
        // of this fragment
        View snackbarParent = getActivity().findViewById(R.id.drawer_layout);
        // Falls back when the hosting activity has no drawer_layout view.
        if (snackbarParent == null) {
            snackbarParent = baseRelativeLayout;
        }

        // These four types get a retry action. ERROR_RESPONSE uses the unexpected-error text and
        // the other three the network text. Any other value, including ERROR_NA and
        // ERROR_FORBIDDEN, shows the access-forbidden text with a logout action.
        if (errorType == Command.ERROR_RESPONSE
                || errorType == Command.ERROR_SERVER_UNREACHABLE
                || errorType == Command.ERROR_SERVER_ERROR
                || errorType == Command.ERROR_SERVER_URL) {
            // An indefinite snackbar stays until its action is tapped or dismissSnackbar is
            // called.
            baseSnackbar = Snackbar.make(snackbarParent,
                    getString(errorType == Command.ERROR_RESPONSE
                            ? R.string.snackbar_unexpected_error
                            : R.string.snackbar_network_error),
                    Snackbar.LENGTH_INDEFINITE);
            baseSnackbar.setAction(getString(R.string.retry), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSnackbarActionClicked();
                    // Tapping the action already hides the snackbar. Clearing the field stops
                    // dismissSnackbar from dismissing it a second time.
                    baseSnackbar = null;
                }
            });
        } else {
            baseSnackbar = Snackbar.make(snackbarParent,
                    getString(R.string.snackbar_access_forbidden),
                    Snackbar.LENGTH_INDEFINITE);
            baseSnackbar.setAction(getString(R.string.logout), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onFragmentInteraction(INTERACTION_LOGOUT);
                    baseSnackbar = null;
                }
            });
        }

        baseSnackbar.show();
    }

    /**
     * Dismisses the snackbar if it exists.
     */
    protected void dismissSnackbar() {
        if (baseSnackbar != null) {
            baseSnackbar.dismiss();
            baseSnackbar = null;
        }
    }

    /**
     * Tints the icon of an action menu item.
     * @param menuItemId id of the menu item
     * @param isEnabled true if the item is currently active
     */
    protected void tintActionMenuIcon(int menuItemId, boolean isEnabled) {
        Activity activity = getActivity();

        // Returns without tinting when the fragment is not attached to an activity.
        if (activity == null) {
            return;
        }

        // The id must belong to an ActionMenuItemView for the cast to succeed. If the item view is
        // not currently in the activity, nothing is tinted.
        ActionMenuItemView targetItem = activity.findViewById(menuItemId);
        Drawable[] compoundDrawables = targetItem != null ? targetItem.getCompoundDrawables() : null;
        // Only the first compound drawable, the start-side icon, is tinted.
        Drawable drawable = (compoundDrawables == null || compoundDrawables.length <= 0)
                ? null : compoundDrawables[0];

        if (drawable != null) {
            // Update the specific color for the menu item icon
            int resourceId = isEnabled
                    ? R.color.colorToolbarHighlighted : R.color.colorToolbarPrimary;
            int colorCode = getResources().getColor(resourceId);
            // SRC_IN keeps the icon's alpha shape and replaces its colour with colorCode.
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(colorCode, PorterDuff.Mode.SRC_IN);
            drawable.setColorFilter(colorFilter);
        }
    }
}
