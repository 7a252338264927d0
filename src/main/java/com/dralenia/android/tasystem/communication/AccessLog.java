/*
 * Turns a JSON array of access events into AccessLog objects and parses each event's time from a
 * timestamp string read in GMT. The date helpers create a GMT formatter when given null, so a
 * caller can pass one formatter for many conversions or none for a single call. A placeholder with
 * every field null can be created and then recognised with isPlaceholder.
 */
package com.dralenia.android.tasystem.communication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessLog {

    public String access;
    public String cardId;
    public String cardType;
    public String cardAlias;
    public String location;
    public String device;
    public Date accessTime;

    private AccessLog(String access, String cardId, String cardType, String cardAlias, String location, String device, Date accessTime) {
        this.access = access;
        this.cardId = cardId;
        this.cardType = cardType;
        this.cardAlias = cardAlias;
        this.location = location;
        this.device = device;
        this.accessTime = accessTime;
    }

    /**
     * Returns an empty list for a null or empty array. An element missing any of the seven keys,
     * or whose time does not match the format, is skipped, so the result can be shorter than the
     * input; it keeps the input order.
     */
    public static ArrayList<AccessLog> createArrayList(JSONArray jsonArray) {
        ArrayList<AccessLog> list = new ArrayList<>();

        if ((jsonArray != null) && (jsonArray.length() != 0)) {
            // One formatter is shared by the whole loop instead of being built for each element.
            SimpleDateFormat dateFormat = createDateFormat();

            for (int i = 0; i < jsonArray.length(); i++) {
                AccessLog entry;

                try {
                    JSONObject logObject = jsonArray.getJSONObject(i);
                    String access = logObject.getString("access");
                    String cardId = logObject.getString("cardId");
                    String cardType = logObject.getString("cardType");
                    String cardAlias = logObject.getString("cardAlias");
                    String location = logObject.getString("location");
                    String device = logObject.getString("device");
                    String strTime = logObject.getString("accessTime");
                    Date accessTime = parseAccessTime(dateFormat, strTime);

                    entry = new AccessLog(access, cardId, cardType, cardAlias, location, device, accessTime);
                } catch (JSONException | ParseException e) {
                    continue;
                }

                list.add(entry);
            }
        }

        return list;
    }

    public static AccessLog createPlaceholder() {
        return new AccessLog(null,null, null, null, null, null, null);
    }

    public boolean isPlaceholder() {
        // A parsed entry always has a non-null time, because a failed parse skips the element, so
        // this test separates parsed entries from createPlaceholder.
        return (accessTime == null) && (access == null);
    }

    public static SimpleDateFormat createDateFormat(){
        // The trailing Z is a quoted literal and not a zone pattern, so only the GMT zone set
        // below makes the digits read as GMT; milliseconds are part of the required pattern.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /**
     * A null formatter is replaced with a fresh GMT one; otherwise the caller's formatter is used
     * as it is.
     */
    public static Date parseAccessTime(SimpleDateFormat formatter, String string) throws ParseException {
        if(formatter == null)
            formatter = createDateFormat();

        return formatter.parse(string);
    }

    public static Date parseAccessTime(String string) throws ParseException {
        return parseAccessTime(null, string);
    }

    public static String accessTimeToString(SimpleDateFormat formatter, Date date){
        if(formatter == null)
            formatter = createDateFormat();

        return formatter.format(date);
    }

    public static String accessTimeToString(Date date){
        return accessTimeToString(null, date);
    }
}
