/*
 * Maps a JSON array of key/value employee entries to EmployeeModel objects, reading each field as
 * a string and skipping any element that is not a JSON object.
 */
package api.parser;

import com.melrodex.models.EmployeeModel;
import com.melrodex.utils.CommonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeParser {

  public static ArrayList<EmployeeModel> parseEmployees(JSONArray jsonArrayData) {
    ArrayList<EmployeeModel> employeeList = new ArrayList<>();

    for (int i = 0; i < jsonArrayData.length(); i++) {
      try {
        JSONObject jsonObject = jsonArrayData.getJSONObject(i);
        EmployeeModel employeeModel = new EmployeeModel();
        // Entries arrive as key/value pairs: "value" is stored as the employee name and "key" as
        // the employee id.
        employeeModel
            .setEmployee_name(CommonUtils.jsonStringOrNull(jsonObject, "value"));
        employeeModel
            .setEmployee_id(CommonUtils.jsonStringOrNull(jsonObject, "key"));

        employeeModel
            .setEmail_id(CommonUtils.jsonStringOrNull(jsonObject, "email_id"));
        employeeModel
            .setIdentifier(
                CommonUtils.jsonStringOrNull(jsonObject, "user_identifier"));
        employeeModel
            .setMobile_num(
                CommonUtils.jsonStringOrNull(jsonObject, "mobile_number"));
        // An employee is added only after every field has been read, so a skipped element leaves
        // no partial entry behind.
        employeeList.add(employeeModel);
      } catch (JSONException ignored) {
      }
    }
    return employeeList;
  }
}
