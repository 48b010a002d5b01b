/*
 * Builds the payload handed to a web comment page as a Gson-serialised object tree. setHasData
 * fills a header block. setpageData fills the page data: a container type, an optional line item
 * type and a list of line items built from either trip ids or transaction JSON. @SerializedName
 * fixes each JSON key, and @Keep stops code shrinking from renaming these fields. The inner
 * classes are non-static, so they are created through an instance of the outer model, as the
 * setters do.
 */
package com.melrodex.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Currency;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class CommentWebDataModel{

	@SerializedName("hData")
	public HData hData;
	@SerializedName("pageData")
	public PageData pageData;
	@SerializedName("pageUrl")
	public String pageUrl;
	@SerializedName("notificationUrl")
	public String notificationUrl;
	@SerializedName("defaultCurrency")
	public String defaultCurrency;

	/**
	 * Replaces any previous header. theme and request_from_nativemobile are fixed strings, and the
	 * latter is the text "true", not a boolean.
	 */
	public void setHasData(String id,String t_id,String hasRole){
		hData = new HData();
		hData.theme = "theme-expense";
		hData.id = id;
		hData.t_id = t_id;
		hData.hasRole = hasRole;
		hData.request_from_nativemobile = "true";
	}

	public void setpageData(String fromPage,String lineItemCommentId,String object_id,String twf_id,String user_id,String cont_type_id,String cont_type_name,String line_item_type_id,
							String line_item_type_name,JSONArray lineItemArray,ArrayList<String> tripIds,ArrayList<CurrencyModel> currencyList){
		pageData = new PageData();
		pageData.fromPage = fromPage;
		pageData.lineItemCommentId = lineItemCommentId;
		pageData.object_id = object_id;
		pageData.twf_id = twf_id;
		// twfs_id carries the same value as twf_id, so the page receives both keys.
		pageData.twfs_id = twf_id;
		pageData.user_id = user_id;
		pageData.setcontainertype(cont_type_id,cont_type_name);
		// line_item_type is filled only when there is line item data to describe, meaning trip ids
		// are given or the transaction array is non-empty. Otherwise it stays null, and Gson
		// leaves null fields out by default.
		if(tripIds!=null || (lineItemArray!=null && lineItemArray.length()>0)){
			pageData.setLineitemtype(line_item_type_id,line_item_type_name);
		}
		pageData.setlineitemdata(lineItemArray,tripIds,currencyList);
	}

	@Keep
	public class HData {
		@SerializedName("theme")
		public String theme;
		@SerializedName("id")
		public String id;
		@SerializedName("t_id")
		public String t_id;
		@SerializedName("hasRole")
		public String hasRole;
		@SerializedName("request_from_nativemobile")
		public String request_from_nativemobile;
	}

	@Keep
	public class PageData {

		@SerializedName("fromPage")
		public String fromPage;
		@SerializedName("lineItemCommentId")
		public String lineItemCommentId;
		@SerializedName("object_id")
		public String object_id;
		@SerializedName("twf_id")
		public String twf_id;
		@SerializedName("twfs_id")
		public String twfs_id;
		@SerializedName("user_id")
		public String user_id;
		@SerializedName("container_type")
		public ContainerType container_type;
		@SerializedName("line_item_type")
		public LineItemType line_item_type;
		@SerializedName("line_item_data")
		public ArrayList<LineItemData> line_item_data;

		public void setLineitemtype(String id,String name){
			line_item_type = new LineItemType();
			line_item_type.id = id;
			line_item_type.name = name;
		}

		public void setcontainertype(String id,String name){
			container_type = new ContainerType();
			container_type.id = id;
			container_type.name = name;
		}

		/**
		 * Trip ids take priority: when tripIds is non-null, lineItemArray is ignored. With both
		 * null, the list is empty rather than null.
		 */
		public void setlineitemdata(JSONArray lineItemArray,ArrayList<String> tripIds,ArrayList<CurrencyModel> currencyList){
			line_item_data = new ArrayList<LineItemData>();
			if(tripIds!=null){
				for(String tripid:tripIds){
					LineItemData lineItemData = new LineItemData();
					// For example, trip id "T42" gives the label "Trip Id T42", with no amount or
					// time.
					lineItemData.txn_type_name = "Trip Id "+tripid;
					lineItemData.id = tripid;
					line_item_data.add(lineItemData);
				}
			}else if (lineItemArray!=null){
				for (int i = 0; i < lineItemArray.length(); i++) {
					// An entry missing any of txn_id, amount, currency, time or merchant is
					// skipped, and the remaining entries are still added.
					try {
						JSONObject jsonObject = lineItemArray.getJSONObject(i);
						String id = jsonObject.getString("txn_id");
						String amount  = jsonObject.getString("amount");
						String currency = jsonObject.getString("currency");
						// Finds the entry whose code matches the transaction's currency, ignoring
						// case, and swaps in its alpha code. It then prefixes the amount with that
						// currency's symbol for the default locale, so alpha code "USD" and amount
						// "12.50" give "$ 12.50" in a US locale. Without a match, the amount is
						// left bare. currencyList must be non-null on this path.
						for(int j=0;j<currencyList.size();j++){
							if(currencyList.get(j).getCode().equalsIgnoreCase(currency)){
								currency = currencyList.get(j).getAlphaCode();
								Currency curr = Currency.getInstance(currency);
								String curr_symbol = curr.getSymbol();
								amount = curr_symbol + " " + amount;
							}
						}
						String time = jsonObject.getString("time");
						String merchant = jsonObject.getString("merchant");
						LineItemData lineItemData = new LineItemData();
						lineItemData.id = id;
						lineItemData.amount = amount;
						lineItemData.created_on = time;
						lineItemData.txn_type_name = merchant;
						line_item_data.add(lineItemData);
					} catch (JSONException e) {

					}
				}
			}
		}
	}

	@Keep
	public class ContainerType {

		@SerializedName("id")
		public String id;
		@SerializedName("name")
		public String name;
	}

	@Keep
	public class LineItemType {
		@SerializedName("id")
		public String id;
		@SerializedName("name")
		public String name;
	}

	@Keep
	public class LineItemData {

		@SerializedName("id")
		public String id;
		@SerializedName("amount")
		public String amount;
		@SerializedName("txn_type_name")
		public String txn_type_name;
		@SerializedName("created_on")
		public String created_on;
	}
}
