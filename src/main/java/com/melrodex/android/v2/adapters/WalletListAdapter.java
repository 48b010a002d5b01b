/*
 * Shows wallets with name, balance, linked card numbers with a brand icon, a status switch and an
 * options menu, and behaves differently for activity and fragment hosts. Only the activity
 * constructor reads the KYC status that gates bank transfers; under the fragment constructor
 * isKycVerified stays false. onBindViewHolder chooses by host. With no fragment,
 * WalletMenuClickListener builds the wallet menu. With a fragment, an inline menu offers load,
 * withdraw and passbook. Binding casts the activity to EverythingDotMe whenever a wallet has a
 * balance. pendingAutoClick lets a caller open the first row's menu once after it is bound.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.BankTransferActivity;
import com.melrodex.android.v2.activity.CardLoadRequestActivity;
import com.melrodex.android.v2.activity.PassBookActivity;
import com.melrodex.android.v2.fragments.WalletFragment2;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CardModel;
import com.melrodex.models.EmployeeModel;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletListAdapter extends RecyclerView.Adapter {

	public Activity activity;

	/** Reference to the list associated to the object */
	ArrayList<WalletModel> wallets;

	/**
	 * Cards from the application, searched for the brand of a wallet's linked cards. If reading
	 * them throws, the list is empty and no brand icon is drawn.
	 */
	ArrayList<CardModel> cards;
	Fragment fragment;
	/**
	 * When true, binding position 0 schedules a click on that row's menu button and then clears
	 * the flag.
	 */
	public boolean pendingAutoClick = false;

	boolean isKycVerified = false;

	public WalletListAdapter(Activity activity, ArrayList<WalletModel> wallets) {
		this.activity = activity;
		this.wallets = wallets;
		try {
			cards = ((MelrodexApplication)activity.getApplication()).getCardList();
		} catch (Exception e) {
			cards = new ArrayList<>();
		}
		try {
			JSONObject userInfo = ((MelrodexApplication)activity.getApplication()).getUserInfo();
			// A kyc_status of 0 or 4 counts as verified. Any other value, or a missing key
			// (JSONException), counts as not verified.
			isKycVerified = userInfo.getInt("kyc_status") == 0 || userInfo.getInt("kyc_status") == 4;
		} catch (JSONException e) {
			isKycVerified = false;
		}

	}

	public WalletListAdapter(Fragment fragment, ArrayList<WalletModel> wallets) {
		this.fragment = fragment;
		// Every intent, dialog and resource lookup below goes through this activity, taken from
		// the fragment at construction.
		this.activity = fragment.getActivity();
		this.wallets = wallets;
		try {
			cards = ((MelrodexApplication)activity.getApplication()).getCardList();
		} catch (Exception e) {
			cards = new ArrayList<>();
		}
	}
	public class WalletViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
		TextView walletNameView;
		TextView  balanceView;
		ImageView editButton ;
		SwitchCompat walletToggle ;
		TextView cardNumbersView;


		/**
		 * Tapping the row itself does nothing; actions come only from the edit button and the
		 * switch.
		 */
		public void onClick(View v) {

		}


		public WalletViewHolder(View itemView) {
			super(itemView);

			this.walletNameView = (TextView) itemView.findViewById(R.id.text_wallet_name);
			this.balanceView = (TextView) itemView.findViewById(R.id.text_balance);
			this.editButton = (ImageView) itemView.findViewById(R.id.action_edit_request);
			this.walletToggle = (SwitchCompat) itemView.findViewById(R.id.toggleWallet);
			this.cardNumbersView = (TextView) itemView.findViewById(R.id.tv_card_num);
			itemView.setOnClickListener(this);
		}
	}


	@Override
	public WalletViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_wallets, parent, false);
		return new WalletViewHolder(v);
	}



	@Override
	public int getItemCount() {
		return wallets.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Each position is its own view type, so a recycled view is only handed back to the same
		// position.
		return position;
	}


	/**
	 * A fragment host must implement this for the passbook item; that menu casts the fragment to
	 * it.
	 */
	public interface EmployeeProvider {
		EmployeeModel getEmployee();
	}

	/**
	 * Menu handler for activity-hosted lists. It keeps the wallet and position captured at bind
	 * time.
	 */
	class WalletMenuClickListener implements View.OnClickListener {

		final WalletListAdapter adapter;

		final WalletViewHolder holder;

		final WalletModel wallet;

		final int position;


		WalletMenuClickListener(WalletListAdapter adapter, WalletViewHolder holder, WalletModel wallet, int position) {
			this.adapter = adapter;
			this.holder = holder;
			this.wallet = wallet;
			this.position = position;
		}


		@Override
        public void onClick(final View view) {
            final PopupMenu popupMenu = new PopupMenu(adapter.activity, holder.editButton);
            final Menu menu = popupMenu.getMenu();
            popupMenu.getMenuInflater().inflate(R.menu.wallet_menu, menu);

			// The request item's title and its visibility both come from MelrodexUtils flex
			// settings under the same key.
			menu.findItem(R.id.request).setTitle(MelrodexUtils.getFlexText("16", "Request Advance"));

			if(MelrodexUtils.isFlexHidden("16")) {
				menu.findItem(R.id.request).setVisible(false);
			}

            // The bank transfer item appears only for wallets that allow it.
            menu.findItem(R.id.bank_transfer).setVisible(wallet.isBankTransferAllowed());

            popupMenu.setOnMenuItemClickListener(new WalletMenuItemListener(this));
            popupMenu.show();
        }

		class WalletMenuItemListener implements PopupMenu.OnMenuItemClickListener {

			WalletMenuItemListener(final WalletMenuClickListener clickListener) {
				this.clickListener = clickListener;
			}


			final WalletMenuClickListener clickListener;


			// implements onMenuItemClickListener
			@Override
            public boolean onMenuItemClick(MenuItem menuItem) {
				Intent intent;
				Toast toast;

				switch (menuItem.getItemId()) {


					case R.id.request:
						// The activity must implement ActionDialog.DialogActivityListener; the
						// dialog receives the row position and the number 102.
						new ActionDialog(clickListener.adapter.activity, (ActionDialog.DialogActivityListener) clickListener.adapter.activity,
								clickListener.position,
								"Do You Want To Raise Money Request On This Wallet?",
								102);
						break;

					case R.id.bank_transfer:

						// Wallets named Medical or Food, in any case, are refused with a toast
						// before the KYC check, and no activity starts.
						if("Medical".equalsIgnoreCase(clickListener.wallet.getWallet_name()) || "Food".equalsIgnoreCase(clickListener.wallet.getWallet_name())){

							toast = Toast.makeText(clickListener.adapter.activity, "Money transfer to bank account is not allowed for "+clickListener.wallet.getWallet_name()+" wallet.", Toast.LENGTH_LONG);
							toast.show();
							break;
						}

						// Users who are not verified are stopped next. Only a wallet that passes
						// both checks opens BankTransferActivity with its id.
						if (!clickListener.adapter.isKycVerified){
							toast = Toast.makeText(clickListener.adapter.activity, "Non-Kyc users cannot perform bank transfer", Toast.LENGTH_SHORT);
							toast.show();
							break;
						}

						intent = new Intent(clickListener.adapter.activity, BankTransferActivity.class);
						intent.putExtra("walletId", clickListener.wallet.getWallet_id());
						clickListener.adapter.activity.startActivity(intent);
						break;

					case R.id.passbook:

							intent = new Intent(clickListener.adapter.activity, PassBookActivity.class);
							final EmployeeModel employeeModel = new EmployeeModel();
							// The activity must be EverythingDotMe. The employee id comes from the
							// "melrodex_id" pref, or is empty if that pref is absent.
							employeeModel.setEmployee_id(((EverythingDotMe)clickListener.adapter.activity).prefs
									.getString("melrodex_id", ""));
							intent.putExtra("employee", employeeModel);
							intent.putExtra("wallets", clickListener.wallet);
							clickListener.adapter.activity.startActivity(intent);
						break;

				}

				// Returns true for every item, including unmatched ids, so each click counts as
				// handled.
				return true;
			}

		}

	}

	/**
	 * Populate view for a wallet
	 */
	@Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

		final WalletViewHolder walletViewHolder = (WalletViewHolder) holder;
        final WalletModel wallet = wallets.get(position);

		if(wallet.getWallet_name() != null)
		{
			walletViewHolder.walletNameView.setText(wallet.getWallet_name());
		}

		// The card line is shown only when the wallet has a non-empty card number string.
		if (wallet.getCard_nums()!= null && !wallet.getCard_nums().isEmpty()) {
			walletViewHolder.cardNumbersView.setVisibility(View.VISIBLE);
		}
		else {
			walletViewHolder.cardNumbersView.setVisibility(View.GONE);
		}

		// Any exception in this block is caught and ignored, which can leave the card text or icon
		// partly set.
		try {
			if (wallet.getCard_nums() != null && wallet.getCard_ids() != null &&
					!wallet.getCard_ids().isEmpty() && !wallet.getCard_ids().isEmpty() ) {
				// Ids and numbers are comma-separated strings: the ids pick the brand and the
				// numbers become the text.
				String cardIds[] = wallet.getCard_ids().split(",");
				String cardnums[] = wallet.getCard_nums().split(",");

				//First reset the cards on scroll
				walletViewHolder.cardNumbersView.setText("");

				// Non-empty numbers are joined with " | ". For example, "1111,,2222" splits into
				// three parts, the empty middle part is skipped, and the text becomes "1111 |
				// 2222".
				for (int i = 0; i < cardnums.length; i++) {
					if (!cardnums[i].isEmpty()){
						if (i != cardnums.length - 1)
							walletViewHolder.cardNumbersView.append(cardnums[i] + " | ");
						else
							walletViewHolder.cardNumbersView.append(cardnums[i]);
					}
				}

				String cardTypeForWallet = "";
				// Every card is checked. The last card in cards whose id is among the wallet's ids
				// sets the brand, so with mixed brands the later card wins.
				for (int j = 0; j < cards.size(); j++) {
					if (cardIds != null && Arrays.asList(cardIds).contains(cards.get(j).getCard_id()))
						cardTypeForWallet = cards.get(j).getBrandPartner();
				}

				// Only visa and mastercard, in any case, get an icon; other brands get no drawable
				// set here.
				if (cardTypeForWallet.equalsIgnoreCase("visa")) {
					// The getDrawable overload that takes a theme exists from Lollipop on; older
					// versions use the overload without one.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						walletViewHolder.cardNumbersView.setCompoundDrawablesRelativeWithIntrinsicBounds
								(activity.getResources().getDrawable(R.drawable.bitmap, activity.getTheme()), null, null, null);
					} else {
						walletViewHolder.cardNumbersView.setCompoundDrawablesRelativeWithIntrinsicBounds
								(activity.getResources().getDrawable(R.drawable.bitmap), null, null, null);
					}
				} else if (cardTypeForWallet.equalsIgnoreCase("mastercard")) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						walletViewHolder.cardNumbersView.setCompoundDrawablesRelativeWithIntrinsicBounds
								(activity.getResources().getDrawable(R.drawable.group, activity.getTheme()), null, null, null);
					} else {
						walletViewHolder.cardNumbersView.setCompoundDrawablesRelativeWithIntrinsicBounds
								(activity.getResources().getDrawable(R.drawable.group), null, null, null);
					}
				}
			}
		}catch (Exception e)
		{
			//ignore
		}


		//  wallet options
		if (fragment == null)
			walletViewHolder.editButton.setOnClickListener(new WalletMenuClickListener(this, walletViewHolder, wallet, position));
		else {
			// Fragment host: load and withdraw cast the fragment to WalletFragment2 for the
			// employee id, and passbook casts it to EmployeeProvider.
			walletViewHolder.editButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					final PopupMenu popupMenu = new PopupMenu(activity, walletViewHolder.editButton);
					final Menu menu = popupMenu.getMenu();
					popupMenu.getMenuInflater().inflate(R.menu.wallet_employee_menu, menu);

					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem menuItem) {
							Intent intent;

							switch (menuItem.getItemId()) {

								case R.id.load:
									// Load and withdraw open the same activity and differ only in
									// the "load" flag. Both pass the whole wallet list and this
									// row's position.
									intent = new Intent(fragment.getActivity(), CardLoadRequestActivity.class);
									intent.putExtra("employee", ((WalletFragment2)fragment).employee.getEmployee_id());
									intent.putExtra("load", true);
									intent.putParcelableArrayListExtra("wallets", wallets);
									intent.putExtra("pos", position);
									activity.startActivity(intent);
									break;

								case R.id.withdraw:
									intent = new Intent(fragment.getActivity(), CardLoadRequestActivity.class);
									intent.putExtra("employee", ((WalletFragment2)fragment).employee.getEmployee_id());
									intent.putExtra("load", false);
									intent.putParcelableArrayListExtra("wallets", wallets);
									intent.putExtra("pos", position);
									activity.startActivity(intent);
									break;

								case R.id.passbook:
									intent = new Intent(activity, PassBookActivity.class);
									intent.putExtra("employee", ((EmployeeProvider) fragment).getEmployee());
									intent.putExtra("wallets", wallet);
									activity.startActivity(intent);
									break;
							}

							return true;

						}

					});

					popupMenu.show();
				}
			});
        }

		if(wallet.getBalance()!=null){

			// The balance is prefixed with the defaultCurrency pref, so "USD" and "150" give "USD
			// 150". An absent pref gives "" and the text " 150" with a leading space.
			final String defCurr = ((EverythingDotMe)activity).prefs.getString("defaultCurrency", "");

			if (defCurr!=null)
				walletViewHolder.balanceView.setText(defCurr + " " + wallet.getBalance());
			else
				walletViewHolder.balanceView.setText(wallet.getBalance());
		}else{
	   		walletViewHolder.balanceView.setText("");
	   	}

		// A status of 0 shows the switch on; any other value shows it off.
		switch(wallet.isWalletStatus()){
			case 0:
				walletViewHolder.walletToggle.setChecked(true);
				break;

			default:
				walletViewHolder.walletToggle.setChecked(false);
				break;
		}

		if (fragment != null) {
			// Returning true consumes every touch, so the switch never toggles by hand. Instead,
			// ACTION_DOWN opens the password dialog with 5 and this row's position. This fragment
			// variant also skips the dialog when activity is null.
			walletViewHolder.walletToggle.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						if(activity!=null)
						new CustomDialogBuilder(fragment, 5, activity.getString(R.string.tittle_password), null,
								R.layout.dialog_password_change_wallet_status, position);
					}
					return true;
				}
			});
		}
		else {
			// The activity-hosted variant builds the same dialog from the activity instead of the
			// fragment.
			walletViewHolder.walletToggle.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						new CustomDialogBuilder(activity, 5, activity.getString(R.string.tittle_password), null,
								R.layout.dialog_password_change_wallet_status, position);
					return true;
				}
			});
		}

		wallet.setWalletSlidded(true);

		if (pendingAutoClick && position == 0) {

			// Row 0's menu button is clicked one second later. Clearing the flag afterwards stops
			// later rebinds of row 0 from opening the menu again.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					walletViewHolder.editButton.performClick();
					pendingAutoClick = false;
				}
			}, 1000);

		}
    }
}
