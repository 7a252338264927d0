/*
 * Robolectric tests of the account screen, run for customer c1001 against the stub server that
 * AppTestSupport starts. One test reads the info tab's preference summaries. The other registers a
 * virtual card, clears the process-wide singletons, reloads, and removes all cards, checking the
 * floating action button's visibility at each stage. The page, summary and titles helpers reach
 * the preference fragments as children of whatever fragment fills the main content layout.
 */
package com.dralenia.android.tasystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.dralenia.android.tasystem.activity.AccountCardsPreferenceFragment;
import com.dralenia.android.tasystem.activity.AccountInfoPreferenceFragment;
import com.dralenia.android.tasystem.activity.MainActivity;
import com.dralenia.android.tasystem.activity.component.BaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {

    private MainActivity activity;

    /**
     * Searches the child fragments of the fragment currently in the main content layout and
     * returns the first one of the requested type. If none matches, it fails the test with the
     * type's simple name.
     */
    static <T extends Fragment> T page(MainActivity activity, Class<T> type) {
        Fragment account = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_layout);
        for (Fragment fragment : account.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String summary(PreferenceFragmentCompat fragment, int keyResId) {
        Preference preference = fragment.findPreference(fragment.getString(keyResId));
        // String.valueOf turns a null summary into the text "null", so a missing summary fails the
        // equality with a readable value rather than throwing.
        return String.valueOf(preference.getSummary());
    }

    private static List<String> titles(PreferenceCategory category) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < category.getPreferenceCount(); i++) {
            // Each entry is the preference's title and summary joined by one space, in the
            // category's order. The asserted strings are built the same way.
            titles.add(category.getPreference(i).getTitle() + " " + category.getPreference(i).getSummary());
        }
        return titles;
    }

    @Test
    public void infoTabShowsTheCustomer() throws Exception {
        activity = openMain("c1001").get();
        navigate(activity, R.id.nav_account);
        AccountInfoPreferenceFragment info = page(activity, AccountInfoPreferenceFragment.class);
        assertEquals("Alice Wong", summary(info, R.string.pref_account_name));
        assertEquals("alice@example.com", summary(info, R.string.pref_account_email));
        assertEquals("Dralenia Demo Ltd", summary(info, R.string.pref_account_organization));
        assertEquals("Engineering", summary(info, R.string.pref_account_department));
        assertEquals("UTC", summary(info, R.string.pref_account_time_zone));
        assertEquals(activity.getString(R.string.settings_on), summary(info, R.string.pref_account_email_notification));
    }

    @Test
    public void registeringAndRemovingVirtualCardsFollowsTheFab() throws Exception {
        activity = openMain("c1001").get();
        View fab = activity.findViewById(R.id.fab);
        // No virtual card is registered yet for this customer, so the button starts hidden.
        assertEquals(View.GONE, fab.getVisibility());
        activity.onFragmentInteraction(BaseFragment.INTERACTION_GOTO_ACCOUNT_CARDS);
        // Idles the main looper so the navigation to the cards tab runs before page() looks for
        // the fragment.
        shadowOf(Looper.getMainLooper()).idle();
        AccountCardsPreferenceFragment cards = page(activity, AccountCardsPreferenceFragment.class);
        PreferenceCategory physical = cards.findPreference(cards.getString(R.string.pref_account_category_physical_cards));
        PreferenceCategory virtual = cards.findPreference(cards.getString(R.string.pref_account_category_virtual_cards));
        assertEquals(List.of("Staff card M-10001"), titles(physical));
        assertFalse(virtual.isVisible());

        // The alias is only blanks, and the row is then asserted to show the device's brand and
        // model, which is the dialog's prefilled text, followed by the card number.
        registerCard(activity, cards, "  ");
        assertEquals(List.of(Build.BRAND + " " + Build.MODEL + " Q-900001"), titles(virtual));
        // Runs main-looper work scheduled up to one second ahead before the button's visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, fab.getVisibility());
        // Once a virtual card exists, the new-card preference is hidden.
        assertFalse(cards.findPreference(cards.getString(R.string.pref_account_virtual_card_new)).isVisible());

        // a new process finds this installation's card on the server again
        relaunch();
        // relaunch() cleared only the singletons, so the reload must rebuild the card state from
        // the server's reply.
        activity = openMain("c1001").get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fab = activity.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        activity.onFragmentInteraction(BaseFragment.INTERACTION_GOTO_ACCOUNT_CARDS);
        shadowOf(Looper.getMainLooper()).idle();
        cards = page(activity, AccountCardsPreferenceFragment.class);
        // This category reference is taken before the detach and attach below. The final check
        // therefore tests whether the removal hides this same object after the view is rebuilt.
        virtual = cards.findPreference(cards.getString(R.string.pref_account_category_virtual_cards));
        // the tab's view is made anew, as a pager does for a page it dropped
        cards.getParentFragmentManager().beginTransaction().detach(cards).commitNow();
        cards.getParentFragmentManager().beginTransaction().attach(cards).commitNow();

        cards.findPreference(cards.getString(R.string.pref_account_virtual_card_remove_all)).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server reply arrives off the main thread, so the test waits for the success toast
        // rather than idling once.
        waitFor(() -> activity.getString(R.string.account_remove_all_cards_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(virtual.isVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After delayed main-looper work, the button hides again and the new-card preference
        // reappears.
        assertEquals(View.GONE, fab.getVisibility());
        assertTrue(cards.findPreference(cards.getString(R.string.pref_account_virtual_card_new)).isVisible());
    }
}
