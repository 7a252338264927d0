/*
 * Unpacks a server reply that carries status, errorMessage and data. Only the exact status SUCCESS
 * counts as success, and missing keys or a null object are absorbed instead of throwing.
 */
package com.dralenia.android.tasystem.communication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandResponse {

    protected boolean isSuccess;
    protected String status = null;
    protected String errorMessage = null;
    protected JSONObject data = null;

    public CommandResponse(JSONObject jsonObject) {
        if(jsonObject == null) {
            isSuccess = false;
            return;
        }

        try {
            status = jsonObject.getString("status");
        }
        catch (JSONException e) {
        }

        // The comparison is case-sensitive and handles null, so a missing status gives false.
        isSuccess = "SUCCESS".equals(status);

        try {
            errorMessage = jsonObject.getString("errorMessage");
        }
        catch (JSONException e) {
            // Without an errorMessage key the text is built from the status, so status FAILED
            // gives Error FAILED and a missing status gives Invalid status; this also happens on
            // success.
            errorMessage = (status != null) ? ("Error " + status) : "Invalid status";
        }

        // data is read only for a successful reply, so it stays null on failure even when the key
        // is present.
        if(isSuccess) {
            try {
                data = jsonObject.getJSONObject("data");
            }
            catch (JSONException e) {
            }
        }
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public String getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * Returns null when there is no data, when the name is null, or when the key is missing or
     * does not hold an array.
     */
    public JSONArray getArrayFromData(String arrayname) {
        JSONArray jsonArray = null;

        if((data != null) && (arrayname != null)) {
            try {
                jsonArray = data.getJSONArray(arrayname);
            }
            catch (JSONException e) {
                jsonArray = null;
            }
        }

        return jsonArray;
    }

}
