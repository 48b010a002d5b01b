/*
 * Builds card records from JSON, given as text or as org.json objects, filters them, and passes
 * them between Android components as Parcelables. getCardDetail fills one record key by key
 * through MelrodexUtils helpers. The two-argument getCards repeats that mapping inline and also
 * sets the slide flag and currency details. getValidCards then orders the active cards.
 * writeToParcel and the Parcel constructor must keep the same field order, because values are read
 * back by position.
 */
package com.melrodex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardModel implements Parcelable {

	private String userName;
	
	private String embossingName;
	
	/**
	 * Holds last_four_digits, or "XXXX" when both parsers get null or an empty string for that
	 * key.
	 */
	String digits ;
	
	private int seqNo;

	private String cardDetailImgSource;

	String cardBrand;

	String brandPartner;

	boolean status;

	boolean cardStatusChanged;

	boolean cardSlided;

	/**
	 * Raw text of the wallets value, stored without being parsed.
	 */
	String walletsJsonArray;
	
	String defaulWalletId;

	String card_id;
	
	String cardNumber;

    String is_switch;

	int statusCode;

	boolean virtualCard;

	CurrencyDetails currencyDetails;

	/**
	 * Parcelable needs this public static CREATOR; createFromParcel hands the Parcel to the
	 * protected constructor.
	 */
	public static final Creator<CardModel> CREATOR = new Creator<CardModel>() {
		@Override
		public CardModel createFromParcel(final Parcel in) {
			return new CardModel(in);
		}

		@Override
		public CardModel[] newArray(final int size) {
			return new CardModel[size];
		}
	};

	/**
	 * Reads back exactly the sequence writeToParcel writes. userName, embossingName, seqNo,
	 * cardDetailImgSource and cardBrand are not in that sequence, so a copy built here has them at
	 * null or 0.
	 */
	protected CardModel(final Parcel in) {

		this.card_id = in.readString();
		this.digits = in.readString();
		this.brandPartner = in.readString();
		this.status = in.readByte() != 0;
		this.cardStatusChanged = in.readByte() != 0;
		this.cardSlided = in.readByte() != 0;
		this.walletsJsonArray = in.readString();
		this.defaulWalletId = in.readString();
		this.cardNumber = in.readString();
        this.is_switch = in.readString();
		this.statusCode = in.readInt();
		this.virtualCard = in.readByte() != 0;
		// The CurrencyDetails class loader lets readParcelable find that type's CREATOR; if null
		// was written, null comes back.
		this.currencyDetails= in.readParcelable(CurrencyDetails.class.getClassLoader());
	}

	public CardModel() {
	}

	/**
	 * Returns null when the text is not a JSON object; otherwise it returns the non-null model
	 * built by the JSONObject overload.
	 */
	public static CardModel getCardDetail(final String cardDetail) {
		CardModel model = null;
		try {
			final JSONObject json = new JSONObject(cardDetail);
			model = getCardDetail(json);
		} catch (final JSONException e) {
		}
		return model;
	}

	public static CardModel getCardDetail(final JSONObject object) {
		CardModel model = new CardModel();
		try {
			model.setCard_id(MelrodexUtils.jsonStringOrNull(object, "card_kit_id"));
			// getBoolean throws JSONException when is_active is missing or not a boolean. The
			// catch then returns the model with only card_id set and every later field at its
			// default.
			model.setStatus(object.getBoolean("is_active"));
			model.setUserName(MelrodexUtils.jsonStringOrNull(object, "user_name"));
			model.setEmbossingName(MelrodexUtils.jsonStringOrNull(object, "embossing_name"));
			model.setDigits(MelrodexUtils.jsonStringOrNull(object, "last_four_digits"));
			// Covers both a missing key and an empty value.
			if (model.getDigits() == null || model.getDigits().isEmpty()) {
                model.setDigits("XXXX");
            }
			model.setBrandPartner(MelrodexUtils.jsonStringOrNull(object, "brand"));
			model.setWalletsJsonArray(MelrodexUtils.jsonStringOrNull(object, "wallets"));
			model.setDefaulWalletId(MelrodexUtils.jsonStringOrNull(object, "default_wallet"));
			model.setCardNumber(MelrodexUtils.jsonStringOrNull(object, "card_no"));
			
			model.setIsSwitch(MelrodexUtils.jsonStringOrNull(object, "is_melrodex_switch"));
			model.setStatusCode(MelrodexUtils.jsonIntOrZero(object, "status_code"));
			model.setVirtualCard(MelrodexUtils.jsonBooleanOrDefault(object, "is_virtual", false));
			model.setSeqNo(MelrodexUtils.jsonIntOrDefault(object,"seq_no",1));
			model.setBrandPartner(MelrodexUtils.jsonStringOrNull(object, "brand"));

		} catch (JSONException e) {
		}
		return model;
	}

	/**
	 * Turns each array element into a model through getCardDetail, keeping the order of the rest.
	 * Elements that are not JSON objects are skipped, so the list can be shorter than the array.
	 * Because getCardDetail swallows a missing is_active, such an element still appears, with only
	 * its card_id.
	 */
	public static ArrayList<CardModel> getCards(final JSONArray cardsArray) {
		final ArrayList<CardModel> cards = new ArrayList<>();
		for (int i = 0; i < cardsArray.length(); i++) {
			try {
				final JSONObject object = cardsArray.getJSONObject(i);
				cards.add(CardModel.getCardDetail(object));
			} catch (final JSONException e) {
			}
		}
		return cards;
	}

	/**
	 * Does the same mapping as getCardDetail inline, and also sets cardSlided on every model and
	 * reads currency_details. Here a missing or non-boolean is_active makes getBoolean throw
	 * inside the loop, so that element is dropped rather than added half-filled.
	 */
	public static ArrayList<CardModel> getCards(final JSONArray cardsArray, boolean cardSlided) {
		final ArrayList<CardModel> cards = new ArrayList<>();
		for (int i = 0; i < cardsArray.length(); i++) {
			try {
				final JSONObject object = cardsArray.getJSONObject(i);
				final CardModel model = new CardModel();
				model.setCard_id(MelrodexUtils.jsonStringOrNull(object,"card_kit_id"));

				model.setStatus(object.getBoolean("is_active"));
				model.setUserName(MelrodexUtils.jsonStringOrNull(object,"user_name"));
				model.setEmbossingName(MelrodexUtils.jsonStringOrNull(object,"embossing_name"));
				model.setDigits(MelrodexUtils.jsonStringOrNull(object,"last_four_digits"));
				if(model.getDigits()==null || model.getDigits().isEmpty())
					model.setDigits("XXXX");

				model.setBrandPartner(MelrodexUtils.jsonStringOrNull(object,"brand"));
				model.setCardSlided(cardSlided);
				model.setWalletsJsonArray(MelrodexUtils.jsonStringOrNull(object,"wallets"));
				model.setDefaulWalletId(MelrodexUtils.jsonStringOrNull(object,"default_wallet"));
				model.setCardNumber(MelrodexUtils.jsonStringOrNull(object,"card_no"));


				model.setIsSwitch(MelrodexUtils.jsonStringOrNull(object,"is_melrodex_switch"));
				model.setStatusCode(MelrodexUtils.jsonIntOrZero(object,"status_code"));
				model.setVirtualCard(MelrodexUtils.jsonBooleanOrDefault(object,"is_virtual",false));
				model.setSeqNo(MelrodexUtils.jsonIntOrDefault(object,"seq_no",1));

				JSONObject currencyDetailsJson = MelrodexUtils.jsonObjectOrNull(object,"currency_details");
				model.setBrandPartner(MelrodexUtils.jsonStringOrNull(object, "brand"));

				// CurrencyDetails is created only when currency_details comes back as an object;
				// otherwise currencyDetails stays null for this model.
				if(currencyDetailsJson != null){
					CurrencyDetails currencyDetails = new CurrencyDetails();
					currencyDetails.setAlphaCode(MelrodexUtils.jsonStringOrNull(currencyDetailsJson,"alpha_code"));
					currencyDetails.setScale(MelrodexUtils.jsonIntOrZero(currencyDetailsJson,"scale"));
					model.setCurrencyDetails(currencyDetails);
				}

				cards.add(model);

			} catch (final JSONException e) {
			}
		}
		return cards;
	}

	/**
	 * 0 means the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public String getBrandPartner() {
		return this.brandPartner;
	}

	public String getCardBrand() {
		return this.cardBrand;
	}

	public String getCardDetailImgSource() {
		return this.cardDetailImgSource;
	}

	/**
	 * Splits cardNumber into groups of four, each followed by four spaces, trailing ones included:
	 * "1234567812345678" runs i = 0, 4, 8, 12 and gives "1234    5678    1234    5678    ". It
	 * expects a non-null number whose length is a multiple of four. At 13 characters the last one
	 * is left out, at 14 or 15 substring throws, and "" gives "".
	 */
	public String getCardDisplayNumber() {
		String value = "";
		for (int i = 0; i < this.cardNumber.length() - 1;){
			value += this.cardNumber.substring(i, i + 4) + "    ";
			i += 4;
		}
		return value;
	}

	public String getCardNumber() {
		return this.cardNumber;
	}
	
	public String getCard_id() {
		return this.card_id;
	}

	public CurrencyDetails getCurrencyDetails() {
		return currencyDetails;
	}
	
	public String getDefaulWalletId() {
		return this.defaulWalletId;
	}

	public String getDigits() {
		return this.digits;
	}
	public String getIs_switch() {
		return this.is_switch;
	}

	public String getUserName() {
		return userName;
	}

	public String getEmbossingName() {
		return embossingName;
	}

	public int getSeqNo() {
		return seqNo;
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	public String getWalletsJsonArray() {
		return this.walletsJsonArray;
	}

    /**
     * True for statusCode 0 or 1, so a model whose status code was never set keeps 0 and counts as
     * assigned.
     */
    public boolean isCardAssigned() {
        return statusCode == 0 || statusCode == 1;
    }

	public boolean isCardSlided() {
		return this.cardSlided;
	}

	public boolean isCardStatusChanged() {
		return this.cardStatusChanged;
	}

	public boolean isStatus() {
		return this.status;
	}

	public boolean isVirtualCard() {
		return virtualCard;
	}
	/**
	 * Keeps only active cards in two passes: non-virtual ones first, then virtual ones, each group
	 * in input order. For example, [virtual A, physical B, inactive C] gives [B, A]. A null list
	 * throws.
	 */
	public static ArrayList<CardModel> getValidCards(ArrayList<CardModel> cardModels){
		ArrayList<CardModel> validCards = new ArrayList<>();
		for(CardModel cardModel :  cardModels)
		{
			if(cardModel.isStatus()&&!cardModel.virtualCard)
				validCards.add(cardModel);
		}
		for(CardModel cardModel :  cardModels)
		{
			if(cardModel.virtualCard&&cardModel.isStatus())
				validCards.add(cardModel);
		}
		return validCards;
	}
	public void setBrandPartner(final String value) {
		this.brandPartner = value;
	}

	public void setCardBrand(final String value) {
		this.cardBrand = value;
	}

	public void setCardDetailImgSource(final String value) {
		this.cardDetailImgSource = value;
	}

	public void setCardNumber(final String value) {
		this.cardNumber = value;
	}

	public void setCardSlided(final boolean value) {
		this.cardSlided = value;
	}

	public void setCardStatusChanged(final boolean value) {
		this.cardStatusChanged = value;
	}

	public void setCard_id(final String value) {
		this.card_id = value;
	}

	public void setCurrencyDetails(CurrencyDetails currencyDetails) {
		this.currencyDetails = currencyDetails;
	}

	public void setDefaulWalletId(final String value) {
		this.defaulWalletId = value;
	}

	public void setDigits(final String value) {
		this.digits = value;
	}

	public void setEmbossingName(String embossingName) {
		this.embossingName = embossingName;
	}

	public void setIsSwitch(final String value) {
		this.is_switch = value;
	}
	public void setSeqNo(int seqNo) {
		this.seqNo = seqNo;
	}

	public void setStatus(final boolean value) {
		this.status = value;
	}

	public void setStatusCode(final int value) {
		this.statusCode = value;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setVirtualCard(boolean virtualCard) {
		this.virtualCard = virtualCard;
	}

	public void setWalletsJsonArray(final String value) {
		this.walletsJsonArray = value;
	}

	/**
	 * Order must match the Parcel constructor: three strings, three flag bytes, four strings, the
	 * int, the virtual flag byte, then currencyDetails. Each boolean goes as one byte, 1 for true
	 * and 0 for false.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(this.card_id);
		dest.writeString(this.digits);
		dest.writeString(this.brandPartner);
		dest.writeByte((byte) (this.status ? 1 : 0));
		dest.writeByte((byte) (this.cardStatusChanged ? 1 : 0));
		dest.writeByte((byte) (this.cardSlided ? 1 : 0));
		dest.writeString(this.walletsJsonArray);
		dest.writeString(this.defaulWalletId);
		dest.writeString(this.cardNumber);
		dest.writeString(this.is_switch);
		dest.writeInt(this.statusCode);
		dest.writeByte((byte)(this.virtualCard?1:0));
		dest.writeParcelable(this.currencyDetails,flags);
	}
}
