/*
 * Shows the customer's cards from the shared Session, split into a physical and a virtual
 * category, and lets the user register a virtual card for this device or remove all virtual cards.
 * Every view creation rebuilds the list from Session. Registration and removal go through Command,
 * with callbacks that update Session, rebuild the list if the view still exists, notify the host
 * activity and close the blocking progress dialog with a toast. The host activity must implement
 * AccountCardsFragmentListener or attaching fails, and destroying the view asks Command to cancel
 * both kinds of pending request.
 */
package com.dralenia.android.tasystem.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.dralenia.android.tasystem.R;
import com.dralenia.android.tasystem.communication.Command;
import com.dralenia.android.tasystem.communication.Customer;
import com.dralenia.android.tasystem.communication.Session;
import com.dralenia.android.tasystem.communication.Util;

import java.util.ArrayList;

/**
 * This preference fragment shows all customer's number of cards
 * and also provide a function for registering and removing virtual card
 */
public class AccountCardsPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Implemented by the host activity and called after a virtual card is registered or all
     * virtual cards are removed, so it can react to the changed card list.
     */
    interface AccountCardsFragmentListener {
        void onAccountCardsChanged();
    }

    private Context context;
    private AccountCardsFragmentListener listener;
    private PreferenceCategory physicalPreferenceCategory;
    private PreferenceCategory virtualPreferenceCategory;
    private PreferenceCategory managementPreferenceCategory;
    private EditTextPreference newCardEditTextPreference;
    private Preference removeAllCardsPreference;

    /**
     * Non-cancelable progress dialogs shown while a request is pending; closeAlertDialogWithToast
     * dismisses whichever one is set and clears it.
     */
    private AlertDialog creatingCardAlertDialog = null;
    private AlertDialog removingCardsAlertDialog = null;
    /**
     * Set when the view is destroyed and cleared when it is made again; callbacks that arrive in
     * between skip rebuilding the preference list.
     */
    private boolean hasDestroyed = false;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.main_account_cards_pref, rootKey);

        Resources resources = getResources();
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Any of these lookups returns null if its key is missing from the XML, which is why every
        // later use checks for null first.
        physicalPreferenceCategory = preferenceScreen.findPreference(resources.getString(R.string.pref_account_category_physical_cards));
        virtualPreferenceCategory = preferenceScreen.findPreference(resources.getString(R.string.pref_account_category_virtual_cards));
        managementPreferenceCategory = preferenceScreen.findPreference(resources.getString(R.string.pref_account_category_cards_management));
        newCardEditTextPreference = preferenceScreen.findPreference(resources.getString(R.string.pref_account_virtual_card_new));
        removeAllCardsPreference = preferenceScreen.findPreference(resources.getString(R.string.pref_account_virtual_card_remove_all));


        if (newCardEditTextPreference != null) {
            // Prefills the dialog's text field with the brand-and-model default name each time the
            // dialog opens.
            newCardEditTextPreference.setOnBindEditTextListener(editText -> {
                editText.setText(getDefaultVirtualCardName());
            });
            // Returning false keeps the typed alias from being stored as the preference's value;
            // the alias is only handed to createNewCard.
            newCardEditTextPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                createNewCard((String) newValue);
                return false;
            });
        }

        if (removeAllCardsPreference != null) {
            removeAllCardsPreference.setOnPreferenceClickListener(preference -> {
                showRemoveCardsDialog();
                return true;
            });
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Cached because addCardsToCategory needs it to build rows; until this runs it is null and
        // updatePreferences adds nothing.
        context = getContext();
        hasDestroyed = false;
        updatePreferences();
        return view;
    }


    @Override
    public void onDestroyView() {
        if (getActivity() != null) {
            // Command is obtained through the activity, so cancelling is skipped when the fragment
            // is no longer attached.
            Command.getInstance(getActivity()).cancelVirtualCardRegistration();
            Command.getInstance(getActivity()).cancelVirtualCardRemoval();
        }
        hasDestroyed = true;
        // Dropping the dialog references means a callback arriving after this has no dialog of the
        // old view to dismiss.
        creatingCardAlertDialog = null;
        removingCardsAlertDialog = null;
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host cannot receive card-change
        // notifications.
        if (context instanceof AccountCardsFragmentListener) {
            listener = (AccountCardsFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement AccountCardsFragmentListener");
        }
    }



    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving after detach skip the notification.
        listener = null;
    }

    /**
     * Null card lists count as empty. Visibility rules: management shows if a card can be created
     * or a virtual card exists; the new-card entry needs isNewVirtualCardAllowed and a device id;
     * remove-all needs a virtual card. Example: creation allowed, device id set, no virtual cards
     * gives management and new-card shown, remove-all hidden.
     */
    public void updatePreferences() {
        Session session = Session.getInstance();
        ArrayList<Customer.Card> cards = session.getCards();
        ArrayList<Customer.Card> physicalCards = new ArrayList<>();
        ArrayList<Customer.Card> virtualCards = new ArrayList<>();

        if (cards != null) {
            for (Customer.Card card : cards) {
                // Cards are split only by isVirtualType; everything not virtual goes to the
                // physical category.
                if (card.isVirtualType()) {
                    virtualCards.add(card);
                } else {
                    physicalCards.add(card);
                }
            }
        }

        addCardsToCategory(context, physicalPreferenceCategory, physicalCards);
        addCardsToCategory(context, virtualPreferenceCategory, virtualCards);

        boolean virtualCardCreatable = session.isNewVirtualCardAllowed() && session.getDeviceId() != null;
        boolean hasVirtualCards = !virtualCards.isEmpty();

        if (managementPreferenceCategory != null) {
            managementPreferenceCategory.setVisible(virtualCardCreatable || hasVirtualCards);
            if (newCardEditTextPreference != null) {
                newCardEditTextPreference.setVisible(virtualCardCreatable);
            }
            if (removeAllCardsPreference != null) {
                removeAllCardsPreference.setVisible(hasVirtualCards);
            }
        }
    }

    /**
     * Replaces the category's rows rather than appending, so repeated calls never duplicate them;
     * an empty list hides the category. Nothing happens when the context or category is null. Each
     * row shows the alias as title and the id string as summary, which the user can copy with a
     * long press.
     */
    private void addCardsToCategory(Context context, PreferenceCategory category, ArrayList<Customer.Card> cards) {
        if (context != null && category != null) {
            category.removeAll();
            category.setVisible(!cards.isEmpty());

            Preference cardPreference;
            for (Customer.Card card : cards) {
                cardPreference = new Preference(context);
                cardPreference.setTitle(card.alias);
                cardPreference.setSummary(card.getIdString());
                cardPreference.setIconSpaceReserved(false);
                cardPreference.setCopyingEnabled(true);
                category.addPreference(cardPreference);
            }
        }
    }

    /**
     * The negative button only closes the dialog; only the positive button starts removal.
     */
    private void showRemoveCardsDialog() {
        if (getContext() != null) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.account_remove_all_cards_dialog_title)
                    .setCancelable(true)
                    .setNegativeButton(R.string.account_remove_all_cards_dialog_negative, (dialog, which) -> {
                    })
                    .setPositiveButton(R.string.account_remove_all_cards_dialog_positive, (dialog, which) -> removeAllCards())
                    .show();
        }
    }


    /**
     * Sends one removal request for the current customer id, then shows a non-cancelable progress
     * dialog that stays until a callback closes it.
     */
    private void removeAllCards() {
        if (getActivity() != null && getActivity().getApplicationContext() != null) {
            Command.getInstance(getActivity().getApplicationContext()).removeVirtualCard(
                    Session.getInstance().getCustomerId(),
                    new Command.RemoveVirtualCardListener() {
                        @Override
                        public void onSuccess() {
                            Log.i(Util.TAG, "All virtual cards removed");
                            // Session is updated before the rebuild so updatePreferences already
                            // sees no virtual cards and hides the virtual category and the
                            // remove-all entry.
                            Session.getInstance().removeAllVirtualCards();
                            // A destroyed view is not rebuilt, but the listener and toast still
                            // run.
                            if (!hasDestroyed) {
                                updatePreferences();
                            }
                            if (listener != null) {
                                listener.onAccountCardsChanged();
                            }
                            closeAlertDialogWithToast(R.string.account_remove_all_cards_success);
                        }

                        @Override
                        public void onFailed(int errorCode, String message) {
                            Log.w(Util.TAG, "Error removing virtual cards");
                            // On failure Session and the list are left unchanged.
                            closeAlertDialogWithToast(R.string.account_remove_all_cards_failed);
                        }
                    }
            );

            removingCardsAlertDialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.account_removing_cards_dialog_title)
                    .setMessage(R.string.account_removing_cards_dialog_message)
                    .setCancelable(false)
                    .create();

            removingCardsAlertDialog.show();
        }
    }


    /**
     * Does nothing without a device id. The alias is trimmed and a blank one falls back to the
     * default name, e.g. "  " becomes the brand-and-model name and " Work " becomes "Work".
     */
    private void createNewCard(String cardAlias) {
        Session session = Session.getInstance();
        String deviceId = session.getDeviceId();
        if (deviceId == null) return;
        String finalCardAlias = cardAlias.trim().isEmpty() ? getDefaultVirtualCardName() : cardAlias.trim();

        Log.i(Util.TAG, String.format("Registering virtual card (%s [%s])", deviceId, finalCardAlias));

        Command.getInstance(getActivity()).registerVirtualCard(
                session.getCustomerId(),
                deviceId,
                finalCardAlias,
                new Command.VirtualCardListener() {

                    @Override
                    public void onSuccess(String id, String type, String alias) {
                        // A success callback with any null field is handled as a failed
                        // registration.
                        if (id == null || type == null || alias == null) {

                            Log.w(Util.TAG, String.format("Virtual card registration failed (%s-%s [%s])", type, id, alias));
                            closeAlertDialogWithToast(R.string.account_register_card_failed);

                        } else {

                            Log.i(Util.TAG, String.format("Virtual card registered (%s-%s [%s])", type, id, alias));
                            Customer.Card card = new Customer.Card(id, type, alias);
                            // The card is recorded as this device's virtual card in every case,
                            // but the list is rebuilt only when addCard returns true and the view
                            // still exists.
                            session.setVirtualCard(card);
                            if (session.addCard(card) && !hasDestroyed) {
                                updatePreferences();
                            }

                            if (listener != null) {
                                listener.onAccountCardsChanged();
                            }
                            closeAlertDialogWithToast(R.string.account_register_card_success);
                        }
                    }

                    @Override
                    public void onNoResult(String message) {
                        Log.w(Util.TAG, String.format("Virtual card registration failed: \"%s\"", message));
                        // Stores Customer.Card.PLACE_HOLDER as the virtual card in Session instead
                        // of a real card.
                        session.setVirtualCard(Customer.Card.PLACE_HOLDER);
                        closeAlertDialogWithToast(R.string.account_register_card_failed);
                    }

                    @Override
                    public void onFailed(int errorCode, String message) {
                        // An error leaves Session unchanged, unlike onNoResult.
                        closeAlertDialogWithToast(R.string.account_register_card_error);
                        Log.w(Util.TAG, String.format("Virtual card registration error: \"%s\"", message));
                    }

                }
        );

        // The request is already sent at this point; without a context it runs with no progress
        // dialog.
        if (getContext() != null) {
            creatingCardAlertDialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.account_register_card_dialog_title)
                    .setMessage(R.string.account_register_card_dialog_message)
                    .setCancelable(false)
                    .create();

            creatingCardAlertDialog.show();
        }
    }


    /**
     * Closes both dialogs, since a callback does not know which one is open, then shows a long
     * toast through the application context.
     */
    private void closeAlertDialogWithToast(int resId) {
        if (creatingCardAlertDialog != null) {
            creatingCardAlertDialog.dismiss();
            creatingCardAlertDialog = null;
        }
        if (removingCardsAlertDialog != null) {
            removingCardsAlertDialog.dismiss();
            removingCardsAlertDialog = null;
        }
        if (getActivity() != null) {
            Toast.makeText(getActivity().getApplicationContext(), resId, Toast.LENGTH_LONG).show();
        }
    }


    private String getDefaultVirtualCardName() {
        // The format string receives Build.BRAND first and Build.MODEL second.
        return String.format(getString(R.string.account_register_card_name_fmt), Build.BRAND, Build.MODEL);
    }

}
