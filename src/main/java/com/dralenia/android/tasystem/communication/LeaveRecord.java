/*
 * Turns a JSON array of leave entries into LeaveRecord objects with parsed start and end times.
 * Any entry with a missing field or a timestamp that does not match the pattern is dropped. A null
 * array gives an empty list.
 */
package com.dralenia.android.tasystem.communication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveRecord {
    public String title;
    public String type;
    public Date startTime;
    public Date endTime;
    public double days;

    private LeaveRecord(String title, String type,
                        Date startTime, Date endTime,
                        double days) {
        this.title = title;
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
        this.days = days;
    }

    public static ArrayList<LeaveRecord> createArrayList(JSONArray jsonArray) {
        ArrayList<LeaveRecord> arrayList = new ArrayList<LeaveRecord>();
        if(jsonArray != null) {
            // Timestamps need milliseconds and a numeric zone offset such as +0800, the form the
            // pattern letter Z reads. Locale.US fixes how the digits are parsed.
            SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US );
            for (int i = 0; i < jsonArray.length(); i++) {
                try {

                    JSONObject jsonObj = jsonArray.getJSONObject(i);

                    String title = jsonObj.getString("title");
                    String type = jsonObj.getString("type");
                    String startTimeString = jsonObj.getString("start");
                    String endTimeString = jsonObj.getString("end");
                    // days is read on its own and is not checked against the start and end times.
                    double days = jsonObj.getDouble("day");

                    Date startTime = null;
                    Date endTime = null;
                    try {
                        startTime = dateFormat.parse(startTimeString);
                        endTime = dateFormat.parse(endTimeString);
                    } catch (ParseException e) {
                        // Skips this entry only; the loop goes on with the next index.
                        continue;
                    }

                    arrayList.add(
                            new LeaveRecord(title, type, startTime, endTime, days));

                } catch (JSONException e) {
                    // skip entries that cannot be read
                }

            }
        }

        return arrayList;
    }
}
