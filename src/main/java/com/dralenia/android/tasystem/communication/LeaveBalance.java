/*
 * Turns a JSON array of yearly leave summaries into LeaveBalance objects. An entry is skipped if
 * it lacks a field, has a malformed period or has dates that cannot be parsed. The result may be
 * shorter than the input and is never null; a null array gives an empty list.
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

public class LeaveBalance {
    public int year;
    /**
     * fromDate and toDate come from the period text and are parsed in the device's default time
     * zone.
     */
    public Date fromDate;
    public Date toDate;
    public double entitlementDays;
    public double lastYearBalanceDays;
    public double balanceDays;
    public double takenDays;
    public double adjustmentDays;

    private LeaveBalance(int year,
                         Date fromDate,  Date toDate,
                         double entitlementDays, double lastYearBalanceDays, double balanceDays,
                         double takenDays, double adjustmentDays) {
        this.year = year;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.entitlementDays = entitlementDays;
        this.lastYearBalanceDays = lastYearBalanceDays;
        this.balanceDays = balanceDays;
        this.takenDays = takenDays;
        this.adjustmentDays = adjustmentDays;
    }

    public static ArrayList<LeaveBalance> createArrayList(JSONArray jsonArray) {
        ArrayList<LeaveBalance> arrayList = new ArrayList<LeaveBalance>();
        if(jsonArray != null) {
            // One formatter serves every entry in this call. Locale.US keeps the digits parsed the
            // same whatever the device locale is.
            SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd", Locale.US );
            for (int i = 0; i < jsonArray.length(); i++) {
                try {

                    JSONObject jsonObj = jsonArray.getJSONObject(i);

                    double takenDays = jsonObj.getDouble("alTaken");
                    double lastYearBalanceDays =  jsonObj.getDouble("alBalanceFromLastYear");
                    double balanceDays = jsonObj.getDouble("alBalance");
                    double adjustmentDays = jsonObj.getDouble("alAdjustment");
                    double entitlementDays = jsonObj.getDouble("alEntitlement");
                    int year = jsonObj.getInt("year");
                    String fromToString = jsonObj.getString("period");
                    // The period must be two dates joined by "To": "<from> To <to>" splits into
                    // two parts, which are then trimmed. Text with no "To", an extra "To" or
                    // nothing after "To" gives another count, and the entry is dropped without an
                    // error.
                    String[] fromToStringArray = fromToString.split("To");

                    if (fromToStringArray.length == 2 ) {
                        String fromString = fromToStringArray[0].trim();
                        String toString = fromToStringArray[1].trim();

                        Date fromDate = null;
                        Date toDate = null;
                        try {
                            // SimpleDateFormat.parse reads from the start of the text and ignores
                            // anything after a complete date.
                            fromDate = dateFormat.parse(fromString);
                            toDate = dateFormat.parse(toString);
                        } catch (ParseException e) {
                            // Skips only this entry. Neither date is kept when either one fails to
                            // parse.
                            continue;
                        }

                        // Both dates parsed and all five day counts were read, so the entry is
                        // complete.
                        arrayList.add(
                                new LeaveBalance(
                                        year, fromDate, toDate,
                                        entitlementDays, lastYearBalanceDays, balanceDays,
                                        takenDays, adjustmentDays));
                    }

                } catch (JSONException e) {
                    // skip entries that cannot be read
                }

            }
        }

        // Entries keep their input order, minus any that were skipped.
        return arrayList;
    }
}
