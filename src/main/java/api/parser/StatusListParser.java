package api.parser;

import android.content.Context;

import com.melrodex.models.StatusModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Turns the report status list (a JSON array of statuses) into StatusModels.
 */
public class StatusListParser {

    Context context;

    public StatusListParser(Context context) {
        this.context = context;
    }

    /**
     * Text that is not a JSON array throws; entries are read as StatusModel.getStatuses reads
     * them.
     */
    public ArrayList<StatusModel> parseStatuses(String body) throws JSONException {
        return StatusModel.getStatuses(new JSONArray(body));
    }

    public ArrayList<StatusModel> parse(String body) throws JSONException {
        return parseStatuses(body);
    }
}
