/*
 * Sets a card's PIN through the profile's cards list and the stepper in CreatePINActivity, reading
 * the OTP the server stored on the card record. The card's JSON object is taken from the store
 * before the flow starts. The waits on its pin_otp and pin_set keys end only if the server updates
 * this same object. The stepper's Next button is found once, then pressed for each step: request
 * the OTP, a wrong OTP, the right OTP, mismatched PINs, then matching PINs.
 */
package com.melrodex.android.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.activity.CreatePINActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.ReusablePlaceholderActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** A card's PIN from the profile's cards: the registered mobile, the OTP sent to it, the new PIN twice. */
@RunWith(RobolectricTestRunner.class)
public class CardPinTest {

    @Test
    public void aCardPinIsSetWithTheOtp() throws Exception {
        StandInServer server = SignIn.server();
        JSONObject card = server.store().find("cards", "card_id", "card-1");
        DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        SignIn.drawer(home, R.id.nav_profile);
        home.findViewById(R.id.ll_cards).performClick();
        ReusablePlaceholderActivity cards = SignIn.opened(home, ReusablePlaceholderActivity.class);
        RecyclerView list = cards.findViewById(R.id.recycler_wallet);
        Idle.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).findViewById(R.id.btn_set_pin).performClick();
        CreatePINActivity pin = SignIn.opened(cards, CreatePINActivity.class);
        ViewGroup stepper = pin.findViewById(R.id.stepperLayout);
        // The stepper's last child is its button bar, and child 1 of that bar serves as Next.
        View next = ((ViewGroup) stepper.getChildAt(stepper.getChildCount() - 1)).getChildAt(1);

        next.performClick();
        Idle.until(() -> card.has("pin_otp") && pin.findViewById(R.id.otp_edit) != null);
        ((EditText) pin.findViewById(R.id.otp_edit)).setText("000000".equals(card.getString("pin_otp")) ? "111111" : "000000");
        next.performClick();
        Idle.until(() -> "Incorrect OTP".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) pin.findViewById(R.id.otp_edit)).setText(card.getString("pin_otp"));
        next.performClick();
        Idle.until(() -> pin.findViewById(R.id.set_pin) != null);

        ((EditText) pin.findViewById(R.id.set_pin)).setText("4321");
        ((EditText) pin.findViewById(R.id.set_pin_re)).setText("4312");
        next.performClick();
        // 4321 and 4312 differ, and the mismatch toast is checked with no wait, so it shows as
        // soon as Next is pressed.
        assertEquals("Entered PIN mismatch", ShadowToast.getTextOfLatestToast());
        ((EditText) pin.findViewById(R.id.set_pin_re)).setText("4321");
        next.performClick();
        Idle.until(() -> pin.findViewById(R.id.rl_done).isShown());
        // Done shows only after the server has marked the card's pin_set as true.
        assertTrue(card.getBoolean("pin_set"));
    }
}
