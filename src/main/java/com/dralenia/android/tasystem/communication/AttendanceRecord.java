/*
 * Turns a JSON array of daily attendance entries into AttendanceRecord objects. It parses the day
 * and the in and out clock times into Date values and carries over the server's second counts,
 * remarks, holiday and at most one leave. Each element is parsed on its own, so a missing required
 * field or an unparseable date drops only that element. Leave is an inner class, so each instance
 * belongs to a record and is created through setLeave.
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

public class AttendanceRecord {

    /**
     * Start and end times are kept as the raw strings from the JSON and are not parsed.
     */
    public class Leave {
        public boolean isWholeDay;
        public String startTime;
        public String endTime;
        public String type;
        public String title;

        public Leave(boolean isWholeDay, String startTime, String endTime, String type, String title) {
            this.isWholeDay = isWholeDay;
            this.startTime = startTime;
            this.endTime = endTime;
            this.type = type;
            this.title = title;
        }
    }

    public Date date;
    public Date inTime;
    public Date outTime;
    public String inTimeRemark;
    public String outTimeRemark;
    public String[] remarksArray;
    /**
     * Stored as read from dateTimeZoneId; the Date fields above are parsed without it.
     */
    public String timeZone;
    /**
     * Copied unchanged from the JSON: elapsedSec from inOutElapsedSecond, workingSec from
     * workingSecond, remainSec from insufficientWorkingSecond and lateSec from lateSecond.
     */
    public int elapsedSec;
    public int workingSec;
    public int remainSec;
    public int lateSec;
    public String holiday;
    public Leave leave;

    private AttendanceRecord(Date date, Date inTime, Date outTime, String[] remarksArray, String inRemark, String outRemark, String timeZone,
                             int workingSec, int elapsedSec, int remainSec, int lateSec, String holiday) {
        this.date = date;
        this.inTime = inTime;
        this.outTime = outTime;
        this.inTimeRemark = inRemark;
        this.outTimeRemark = outRemark;
        this.remarksArray = remarksArray;
        this.timeZone = timeZone;
        this.workingSec = workingSec;
        this.elapsedSec = elapsedSec;
        this.remainSec = remainSec;
        this.lateSec = lateSec;
        this.holiday = holiday;
        // Starts with no leave; createArrayList may set one after construction.
        this.leave = null;
    }

    private void setLeave(boolean isWholeDay, String startTime, String endTime, String type, String title){
        leave = new Leave(isWholeDay, startTime, endTime, type, title);
    }

    private static Date parseDate(String dateStr) throws ParseException {
        return parseDate(dateStr, null);
    }

    /**
     * With a time, the two strings are joined with a space and parsed as yyyy-MM-dd HH:mm, so a
     * time of 09:30 becomes 09:30 on that day. Without a time only the day is parsed, which gives
     * the start of that day. Each call makes a new formatter that uses the device's default time
     * zone.
     */
    private static Date parseDate(String dateStr, String timeStr) throws ParseException {
        String formatStr;

        if(timeStr != null) {
            dateStr += " " + timeStr;
            formatStr = "yyyy-MM-dd HH:mm";
        } else {
            formatStr = "yyyy-MM-dd";
        }

        return new SimpleDateFormat(formatStr, Locale.US).parse(dateStr);
    }

    public static ArrayList<AttendanceRecord> createArrayList(JSONArray jsonArray) {
        ArrayList<AttendanceRecord> list = new ArrayList<>();

        if ((jsonArray != null) && (jsonArray.length() != 0)) {
            for (int i = 0; i < jsonArray.length(); i++) {
                AttendanceRecord entry;

                try {
                    JSONObject recordObject = jsonArray.getJSONObject(i);
                    String dateStr = recordObject.getString("date");
                    String inTimeStr = recordObject.getString("inTime");
                    // The two remark keys, holiday and remarks are read through JSONObjectHelper.
                    // The other keys are read with getString and getInt, which throw when a key is
                    // missing and so drop the record.
                    String inTimeRemark = JSONObjectHelper.getString(recordObject, "inTimeRemark");
                    String outTimeStr = recordObject.getString("outTime");
                    String outTimeRemark = JSONObjectHelper.getString(recordObject, "outTimeRemark");
                    String timeZone = recordObject.getString("dateTimeZoneId");
                    int workingSec = recordObject.getInt("workingSecond");
                    int elapsedSec = recordObject.getInt("inOutElapsedSecond");
                    int remainSec = recordObject.getInt("insufficientWorkingSecond");
                    int lateSec = recordObject.getInt("lateSecond");
                    String holiday = JSONObjectHelper.getString(recordObject, "holiday");
                    // A missing or non-array leaves key throws here and drops the whole record,
                    // unlike a malformed leave inside the array.
                    JSONArray leaveArray = recordObject.getJSONArray("leaves");
                    String[] remarks = JSONObjectHelper.getStringArray(recordObject, "remarks");

                    // The literal text "null" is treated as no time, so an entry without a
                    // clock-in or clock-out keeps a null Date instead of failing the parse.
                    inTimeStr = (inTimeStr==null) || inTimeStr.equals("null") ? null : inTimeStr;
                    outTimeStr = (outTimeStr==null) || outTimeStr.equals("null") ? null : outTimeStr;

                    Date date = parseDate(dateStr);
                    // Both times are attached to the record's own date string.
                    Date inTime = (inTimeStr != null) ? parseDate(dateStr, inTimeStr) : null;
                    Date outTime = (outTimeStr != null) ? parseDate(dateStr, outTimeStr) : null;
                    entry = new AttendanceRecord(date, inTime, outTime, remarks, inTimeRemark, outTimeRemark, timeZone, workingSec, elapsedSec, remainSec, lateSec, holiday);

                    // only the first leave is kept; a malformed leave does not drop the record
                    try {
                        int leaveNums = leaveArray.length();
                        for (int leaveIdx = 0; leaveIdx < leaveNums; leaveIdx ++) {
                            JSONObject leaveObject = leaveArray.getJSONObject(leaveIdx);
                            boolean isWholeDay = leaveObject.getBoolean("isWholeDayLeave");
                            String startTime = leaveObject.getString("startTime");
                            String endTime = leaveObject.getString("endTime");
                            String type = leaveObject.getString("type");
                            String title = leaveObject.getString("title");

                            entry.setLeave(isWholeDay, startTime, endTime, type, title);

                            break;
                        }
                    } catch (JSONException e) {
                    }
                } catch (JSONException | ParseException e) {
                    // A missing required field or a failed date parse skips this element and the
                    // loop continues.
                    continue;
                }

                list.add(entry);
            }
        }

        return list;
    }

    /**
     * Every reference is null and every second count is zero.
     */
    public static AttendanceRecord createPlaceholder() {
        return new AttendanceRecord(null,null,null,null, null, null, null, 0, 0, 0, 0, null);
    }
}
