/*
 * Walks the admin from the Profile screen's cards to the currency converter, which starts with INR
 * as the 'from' currency. Picking INR again as the 'to' currency is turned back with a toast and
 * leaves USD in place. Then 1000 is typed, EUR is picked, and the label is checked against the
 * conversion worked out with the server's rate.
 */
package com.melrodex.android.v2;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melrodex.android.v2.activity.CurrencyConverterActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.ReusablePlaceholderActivity;
import com.melrodex.android.v2.activity.SelectCurrencyActivity;
import com.melrodex.android.v2.fragments.ProfileFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** The currency converter, from the profile's cards: a rate from the server; one currency on both sides is refused. */
public class CurrencyConverterTest extends Screens {

    /**
     * Scans the picker's adapter for the first row whose text starts with the code and a hyphen,
     * so "INR" matches only a row that begins "INR-". It clicks that row by position. A code with
     * no such row throws, so the test fails instead of leaving the picker open.
     */
    static void pick(SelectCurrencyActivity picker, String code) {
        ListView list = picker.findViewById(R.id.lv1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).startsWith(code + "-")) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(code + " is not listed");
    }

    @Test
    public void anAmountIsConvertedAtTheServersRate() {
        DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        // The test goes on only once the cached currency list is in preferences, so the pickers
        // below have rows to scan.
        Idle.until(() -> SignIn.prefs().contains("currency_list"));
        home.openMenuItemByTitle("Profile");
        Idle.until(() -> home.findViewById(R.id.ll_cards) != null);
        home.findViewById(R.id.ll_cards).performClick();
        ReusablePlaceholderActivity cards = Screens.next(home, ReusablePlaceholderActivity.class);
        Idle.until(() -> cards.findViewById(R.id.currencyConvertion_btn) != null);
        cards.findViewById(R.id.currencyConvertion_btn).performClick();
        CurrencyConverterActivity converter = Screens.next(cards, CurrencyConverterActivity.class);
        assertEquals("INR", ((TextView) converter.findViewById(R.id.fromCurrencyBtn)).getText().toString());

        // picking the currency already on the other side is refused
        converter.findViewById(R.id.toCurrencyBtn).performClick();
        // The picker is answered with the currency already on the 'from' side.
        Screens.answer(converter, SelectCurrencyActivity.class, picker -> pick(picker, "INR"));
        assertEquals("'From' and 'To' Currency value must be different", ShadowToast.getTextOfLatestToast());
        assertEquals("USD", ((TextView) converter.findViewById(R.id.toCurrencyBtn)).getText().toString());

        ((EditText) converter.findViewById(R.id.currency_converter_editAmount_txtFld)).setText("1000");
        converter.findViewById(R.id.toCurrencyBtn).performClick();
        Screens.answer(converter, SelectCurrencyActivity.class, picker -> pick(picker, "EUR"));
        // The label is read only after it has text, because the conversion is shown after the rate
        // comes back.
        Idle.until(() -> ((TextView) converter.findViewById(R.id.converterTextLbl)).length() > 0);
        // 1000 INR shown as 11.08 EUR means the served rate works out to about 0.01108 euro per
        // rupee.
        assertEquals("1000INR = 11.08EUR", ((TextView) converter.findViewById(R.id.converterTextLbl)).getText().toString());
    }
}
