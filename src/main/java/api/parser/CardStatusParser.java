/*
 * Turns a card-control response string into a CardTransactionStatus. It reads two parts.
 * block_config holds per-region, per-channel flags. limit_config holds per-region, per-channel
 * daily and monthly amounts. Each nesting level is looked up with the OrNull helpers and
 * null-checked, so a missing object skips only its own setters and leaves those model values as
 * constructed. Only a JSONException makes the whole result null.
 */
package api.parser;

import com.melrodex.models.CardTransactionStatus;
import com.melrodex.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CardStatusParser {

  /**
   * The response must be a JSON object string; anything that makes JSONObject or a later call
   * throw JSONException ends in the catch below and returns null.
   */
  public static CardTransactionStatus parseCardStatus(String response) {
    CardTransactionStatus transactionStatus = new CardTransactionStatus();
    try {
      JSONObject jsonObject = new JSONObject(response);

      // Without block_config no flag setter runs at all, and every channel flag keeps the model's
      // own default.
      JSONObject blockConfigJson = CommonUtils
          .jsonObjectOrNull(jsonObject, "block_config");
      if (blockConfigJson != null) {
        JSONObject domJson = CommonUtils
            .jsonObjectOrNull(blockConfigJson, "DOM");
        if (domJson != null) {
          // The server keys map onto setters as ATM to atm, ECOM to online, POS to pos and
          // POS-CONTACTLESS to contactless; the same mapping is repeated for INTL below.
          transactionStatus
              .setAtmDomestic(CommonUtils.jsonBooleanOrTrue(domJson, "ATM"));
          transactionStatus
              .setOnlineDomestic(
                  CommonUtils.jsonBooleanOrTrue(domJson, "ECOM"));
          transactionStatus
              .setPosDomestic(CommonUtils.jsonBooleanOrTrue(domJson, "POS"));
          transactionStatus
              .setContactLessDomestic(
                  CommonUtils.jsonBooleanOrTrue(domJson, "POS-CONTACTLESS"));
        }

        // INTL is looked up on its own, so a response with DOM but no INTL sets only the domestic
        // flags.
        JSONObject intlJson = CommonUtils
            .jsonObjectOrNull(blockConfigJson, "INTL");
        if (intlJson != null) {
          transactionStatus
              .setAtmInternational(CommonUtils.jsonBooleanOrTrue(intlJson, "ATM"));
          transactionStatus
              .setOnlineInternational(
                  CommonUtils.jsonBooleanOrTrue(intlJson, "ECOM"));
          transactionStatus
              .setPosInternational(CommonUtils.jsonBooleanOrTrue(intlJson, "POS"));
          transactionStatus
              .setContactLessInternational(
                  CommonUtils.jsonBooleanOrTrue(intlJson, "POS-CONTACTLESS"));
        }
      }

      // Limits nest four levels deep: region, then channel, then period (D for daily, M for
      // monthly), then AMT. For example, limit_config.DOM.ATM.D.AMT = 5000 becomes
      // setAtmDomesticDailyLimit(5000.0).
      JSONObject limitConfigJson = CommonUtils
          .jsonObjectOrNull(jsonObject, "limit_config");
      if (limitConfigJson != null) {
        JSONObject domJson = CommonUtils
            .jsonObjectOrNull(limitConfigJson, "DOM");
        if (domJson != null) {
          // All four channel objects are fetched first and then checked one by one, so one absent
          // channel does not stop the others from being read.
          JSONObject atmDomJson = CommonUtils.jsonObjectOrNull(domJson, "ATM");
          JSONObject posDomJson = CommonUtils.jsonObjectOrNull(domJson, "POS");
          JSONObject onlineDomJson = CommonUtils
              .jsonObjectOrNull(domJson, "ECOM");
          JSONObject contactLessDom = CommonUtils
              .jsonObjectOrNull(domJson, "POS-CONTACTLESS");

          if (atmDomJson != null) {
            JSONObject atmDomDailyJson = CommonUtils
                .jsonObjectOrNull(atmDomJson, "D");
            // Daily and monthly are independent: a channel with only a D object sets its daily
            // limit and leaves its monthly limit untouched.
            if (atmDomDailyJson != null) {
              // Once the D object exists, the setter runs even if AMT is absent, so the helper's
              // fallback replaces whatever the model held.
              transactionStatus.setAtmDomesticDailyLimit(
                  CommonUtils.jsonDoubleOrZero(atmDomDailyJson, "AMT"));
            }
            JSONObject atmDomMonthlyJson = CommonUtils
                .jsonObjectOrNull(atmDomJson, "M");
            if (atmDomMonthlyJson != null) {
              transactionStatus.setAtmDomesticMonthlyLimit(
                  CommonUtils.jsonDoubleOrZero(atmDomMonthlyJson, "AMT"));
            }
          }
          if (posDomJson != null) {
            JSONObject posDomDailyJson = CommonUtils
                .jsonObjectOrNull(posDomJson, "D");
            if (posDomDailyJson != null) {
              transactionStatus.setPosDomesticDailyLimit(
                  CommonUtils.jsonDoubleOrZero(posDomDailyJson, "AMT"));
            }
            JSONObject posDomMonthlyJson = CommonUtils
                .jsonObjectOrNull(posDomJson, "M");
            if (posDomMonthlyJson != null) {
              transactionStatus.setPosDomesticMonthlyLimit(
                  CommonUtils.jsonDoubleOrZero(posDomMonthlyJson, "AMT"));
            }
          }
          if (onlineDomJson != null) {
            JSONObject onlineDomDailyJson = CommonUtils
                .jsonObjectOrNull(onlineDomJson, "D");
            if (onlineDomDailyJson != null) {
              transactionStatus.setOnlineDomesticDailyLimit(
                  CommonUtils.jsonDoubleOrZero(onlineDomDailyJson, "AMT"));
            }
            JSONObject onlineDomMonthlyJson = CommonUtils
                .jsonObjectOrNull(onlineDomJson, "M");
            if (onlineDomMonthlyJson != null) {
              transactionStatus.setOnlineDomesticMonthlyLimit(
                  CommonUtils.jsonDoubleOrZero(onlineDomMonthlyJson, "AMT"));
            }
          }
          // Contactless uses the POS-CONTACTLESS key fetched above, not a nested key under POS.
          if (contactLessDom != null) {
            JSONObject contactLessDomDailyJson = CommonUtils
                .jsonObjectOrNull(contactLessDom, "D");
            if (contactLessDomDailyJson != null) {
              transactionStatus.setContactLessDomesticDailyLimit(
                  CommonUtils.jsonDoubleOrZero(contactLessDomDailyJson, "AMT"));
            }
            JSONObject contactLessDomMonthlyJson = CommonUtils
                .jsonObjectOrNull(contactLessDom, "M");
            if (contactLessDomMonthlyJson != null) {
              transactionStatus.setContactLessDomesticMonthlyLimit(
                  CommonUtils
                      .jsonDoubleOrZero(contactLessDomMonthlyJson, "AMT"));
            }
          }
        }

        // The international walk mirrors the domestic one key for key, with the international
        // setters; either region can be absent independently.
        JSONObject intJson = CommonUtils
            .jsonObjectOrNull(limitConfigJson, "INTL");
        if (intJson != null) {
          JSONObject atmIntJson = CommonUtils.jsonObjectOrNull(intJson, "ATM");
          JSONObject posIntJson = CommonUtils.jsonObjectOrNull(intJson, "POS");
          JSONObject onlineIntJson = CommonUtils
              .jsonObjectOrNull(intJson, "ECOM");
          JSONObject contactLessInt = CommonUtils
              .jsonObjectOrNull(intJson, "POS-CONTACTLESS");

          if (atmIntJson != null) {
            JSONObject atmIntDailyJson = CommonUtils
                .jsonObjectOrNull(atmIntJson, "D");
            if (atmIntDailyJson != null) {
              transactionStatus.setAtmInternationalDailyLimit(
                  CommonUtils.jsonDoubleOrZero(atmIntDailyJson, "AMT"));
            }
            JSONObject atmIntMonthlyJson = CommonUtils
                .jsonObjectOrNull(atmIntJson, "M");
            if (atmIntMonthlyJson != null) {
              transactionStatus.setAtmInternationalMonthlyLimit(
                  CommonUtils.jsonDoubleOrZero(atmIntMonthlyJson, "AMT"));
            }
          }
          if (posIntJson != null) {
            JSONObject posIntDailyJson = CommonUtils
                .jsonObjectOrNull(posIntJson, "D");
            if (posIntDailyJson != null) {
              transactionStatus.setPosInternationalDailyLimit(
                  CommonUtils.jsonDoubleOrZero(posIntDailyJson, "AMT"));
            }
            JSONObject posIntMonthlyJson = CommonUtils
                .jsonObjectOrNull(posIntJson, "M");
            if (posIntMonthlyJson != null) {
              transactionStatus.setPosInternationalMonthlyLimit(
                  CommonUtils.jsonDoubleOrZero(posIntMonthlyJson, "AMT"));
            }
          }
          if (onlineIntJson != null) {
            JSONObject onlineIntDailyJson = CommonUtils
                .jsonObjectOrNull(onlineIntJson, "D");
            if (onlineIntDailyJson != null) {
              transactionStatus.setOnlineInternationalDailyLimit(
                  CommonUtils.jsonDoubleOrZero(onlineIntDailyJson, "AMT"));
            }
            JSONObject onlineIntMonthlyJson = CommonUtils
                .jsonObjectOrNull(onlineIntJson, "M");
            if (onlineIntMonthlyJson != null) {
              transactionStatus.setOnlineInternationalMonthlyLimit(
                  CommonUtils.jsonDoubleOrZero(onlineIntMonthlyJson, "AMT"));
            }
          }
          // Same D/M pattern as the other international channels, ending the limit walk.
          if (contactLessInt != null) {
            JSONObject contactLessIntDailyJson = CommonUtils
                    .jsonObjectOrNull(contactLessInt, "D");
            if (contactLessIntDailyJson != null) {
              transactionStatus.setContactLessInternationalDailyLimit(
                      CommonUtils.jsonDoubleOrZero(contactLessIntDailyJson, "AMT"));
            }
            JSONObject contactLessIntMonthlyJson = CommonUtils
                    .jsonObjectOrNull(contactLessInt, "M");
            if (contactLessIntMonthlyJson != null) {
              transactionStatus.setContactLessInternationalMonthlyLimit(
                      CommonUtils.jsonDoubleOrZero(contactLessIntMonthlyJson, "AMT"));
            }
          }
        }
      }
    } catch (JSONException ignored) {
      // Anything already set on transactionStatus is discarded, so callers must treat null as
      // "could not parse" rather than expect a partial result.
      return null;
    }
    return transactionStatus;
  }
}
