/*
 * Client for a JSON-over-HTTP backend covering customer login, profile and dashboard, attendance
 * records, access logs, leave records and balances, virtual card tokens, organization locations
 * and devices, plus the Firebase installation ID. Callers first obtain the single instance through
 * getInstance, then call one operation per request. Each operation builds a URL on url_prefix,
 * sends a Volley JsonObjectRequest on the one shared queue and tags it so the matching cancel
 * method can drop it. A response is wrapped in CommandResponse, checked for success and data,
 * parsed into model objects and handed to that operation's listener. Transport failures go through
 * getFailedCode and getFailedMessage to the listener's onFailed.
 */
package com.dralenia.android.tasystem.communication;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Command {

    /**
     * Codes handed to the onFailed callbacks. ERROR_RESPONSE means the server answered but the
     * body was unsuccessful or could not be parsed. Codes 2 to 5 come only from getFailedCode.
     * ERROR_NA appears only inside LoginResult, where it marks a successful login.
     */
    public static final int ERROR_NA = 0;
    public static final int ERROR_RESPONSE = 1;
    public static final int ERROR_SERVER_UNREACHABLE = 2;
    public static final int ERROR_FORBIDDEN = 3;
    public static final int ERROR_SERVER_ERROR = 4;
    public static final int ERROR_SERVER_URL = 5;

    /**
     * Created lazily by getInstance and never replaced, so every caller shares one queue, one
     * url_prefix and one sessionCustomerId.
     */
    private static Command mInstance = null;

    /**
     * Outcome of parsing a login response. On success customerId is set and errorCode is ERROR_NA.
     * On every failure customerId is null and errorCode is ERROR_RESPONSE, so the login callbacks
     * can branch on customerId alone.
     */
    static class LoginResult {

        LoginResult(String customerId, int errorCode, String errorMessage) {
            this.customerId = customerId;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        final String customerId;
        final int errorCode;
        final String errorMessage;
    }

    /**
     * Every request goes to this queue, so a tag passed to cancel or cancelAll reaches requests
     * started by any caller.
     */
    private RequestQueue queue;
    private String url_prefix;

    private Command(Context context) {
        queue = Volley.newRequestQueue(context);
        // The system property "tasystem.server.url" points the app at another server.
        url_prefix = System.getProperty("tasystem.server.url", "https://api.vendor.example/api_v2/internal");
    }

    /**
     * Only the Context passed on the first call is used to build the request queue; later calls
     * ignore their argument and return the existing instance.
     */
    public static Command getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Command(context);
        }
        return mInstance;
    }

    /**
     * Picks a code from the HTTP status. Without any HTTP response the result is
     * ERROR_SERVER_UNREACHABLE, 400 gives ERROR_FORBIDDEN and 404 gives ERROR_SERVER_URL. Any
     * other status, for example 401 or 500, becomes ERROR_SERVER_ERROR.
     */
    private int getFailedCode(VolleyError error) {
        if (error.networkResponse == null) {
            return ERROR_SERVER_UNREACHABLE;
        } else {
            switch (error.networkResponse.statusCode) {
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    return ERROR_FORBIDDEN;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    return ERROR_SERVER_URL;
                default:
                    return ERROR_SERVER_ERROR;
            }
        }
    }

    /**
     * ERROR_SERVER_URL has no case of its own, so a 404 is reported with code ERROR_SERVER_URL but
     * the text "Server Error".
     */
    private String getFailedMessage(VolleyError error) {
        switch (getFailedCode(error)) {

            case ERROR_SERVER_UNREACHABLE:
                return "Server Unreachable";

            case ERROR_FORBIDDEN:
                return "Access Forbidden";

            case ERROR_SERVER_ERROR:
            default:
                return "Server Error";
        }
    }

    /**
     * Removes all queued or running requests carrying this tag. By Volley's rules their listeners
     * are then not called, so a cancelled operation may end with neither onSuccess nor onFailed.
     */
    public void cancel(String tag) {
        queue.cancelAll(tag);
    }

    /**
     *
     * LOGIN
     *
     */

    private static LoginResult getLoginResult(JSONObject jsonObject) {
        // Used by both login paths. An unsuccessful response or a missing data object keeps the
        // server's error message, while a data object lacking customerId gives a fixed message.
        CommandResponse response = new CommandResponse(jsonObject);
        JSONObject data = response.getData();
        if (!response.isSuccess() || data == null) {
            return new LoginResult(null, ERROR_RESPONSE, response.getErrorMessage());
        } else try {
            String customerId = data.getString("customerId");
            return new LoginResult(customerId, ERROR_NA, null);
        } catch (JSONException e) {
            return new LoginResult(null, ERROR_RESPONSE, "Error loading response");
        }
    }

    public interface LoginListener {
        void onSuccess(String customerId);
        void onFailed(int errorCode, String errorMessage);
    }

    private static final String QUEUE_LOGIN = "LOGIN";

    /**
     * Holds the customer ID from the most recent login response. It is overwritten by every login
     * result and reset to null on a failed parse or a transport error, so a failed attempt clears
     * an earlier session.
     */
    protected String sessionCustomerId = null;

    /**
     * A null listener throws at once, before any request is queued. Username and password are sent
     * as a JSON body, and the request shares the LOGIN tag with loginWithGoogle.
     */
    public void login(final String username, final String password, final LoginListener listener) {
        if (listener == null) {
            throw new UnsupportedOperationException();
        }
        String url = url_prefix + "/customer/login";
        Map<String, String> map = new HashMap<>();
        map.put("username", username);
        map.put("password", password);
        JSONObject jsonObject = new JSONObject(map);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LoginResult loginResult = getLoginResult(response);
                // Set before the listener runs, so onSuccess and onFailed already see the updated
                // session ID.
                sessionCustomerId = loginResult.customerId;
                if (sessionCustomerId != null) {
                    listener.onSuccess(sessionCustomerId);
                } else {
                    listener.onFailed(loginResult.errorCode, loginResult.errorMessage);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sessionCustomerId = null;
                listener.onFailed(getFailedCode(error), getFailedMessage(error));
            }
         }
        );
        req.setTag(QUEUE_LOGIN);
        queue.add(req);
    }

    /**
     * Both password and Google logins use the LOGIN tag, so this cancels either kind that is in
     * flight.
     */
    public void cancelLogin() {
        queue.cancelAll(QUEUE_LOGIN);
    }

    /**
     * Same response handling as login, but the body carries only the Google ID token and this
     * method does not check the listener first.
     */
    public void loginWithGoogle(String idToken, final LoginListener listener) {
        String url = url_prefix + "/customer/google-login";
        Map<String, String> map = new HashMap<>();
        map.put("googleIdToken", idToken);
        JSONObject jsonObject = new JSONObject(map);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LoginResult loginResult = getLoginResult(response);
                sessionCustomerId = loginResult.customerId;
                if (sessionCustomerId != null) {
                    listener.onSuccess(sessionCustomerId);
                } else {
                    listener.onFailed(loginResult.errorCode, loginResult.errorMessage);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sessionCustomerId = null;
                listener.onFailed(getFailedCode(error), getFailedMessage(error));
            }
        }
        );
        req.setTag(QUEUE_LOGIN);
        queue.add(req);
    }

    /**
     *
     * GET CUSTOMER
     *
     */

    public interface CustomerListener {
        void onSuccess(Customer customer);
        void onFailed(int errorCode, String errorMessage);
    }

    private static final String QUEUE_CUSTOMER = "CUSTOMER";

    /**
     * customerId is joined into the path as given, without encoding. If Customer.create throws
     * JSONException, the listener gets ERROR_RESPONSE with a fixed message instead of the
     * server's.
     */
    public void getCustomer(String customerId, final CustomerListener listener) {
        if (listener == null) {
            throw new UnsupportedOperationException();
        }
        String url = url_prefix + "/customer/" + customerId;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                CommandResponse commandResponse = new CommandResponse(response);
                JSONObject data = commandResponse.getData();
                if (!commandResponse.isSuccess() || data == null) {
                    listener.onFailed(ERROR_RESPONSE, commandResponse.getErrorMessage());
                } else try {
                    listener.onSuccess(Customer.create(data));
                } catch (JSONException e) {
                    listener.onFailed(ERROR_RESPONSE, "Error loading response");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(getFailedCode(error), getFailedMessage(error));
            }
        }
        );
        req.setTag(QUEUE_CUSTOMER);
        queue.add(req);
    }

    public void cancelGetCustomer() {
        queue.cancelAll(QUEUE_CUSTOMER);
    }

    /**
     *
     * GET DASHBOARD
     *
     */

    public interface DashboardListener {
        void onSuccess(int cardHolding, double annualLeave, int lateThisMonthSecond, Date inTime);
        void onFailed(int errorCode, String errorMessage);
    }

    private static final String QUEUE_DASHBOARD = "DASHBOARD";

    /**
     * Reads four required fields from data. A missing or mistyped field raises JSONException and
     * ends in onFailed, so onSuccess only ever receives a complete set.
     */
    public void getDashboard(String customerId, final DashboardListener listener) {
        if (listener == null) {
            throw new UnsupportedOperationException();
        }
        String url = url_prefix + "/customer/" + customerId + "/dashboard";
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                CommandResponse commandResponse = new CommandResponse(response);
                JSONObject data = commandResponse.getData();
                if (!commandResponse.isSuccess() || data == null) {
                    listener.onFailed(ERROR_RESPONSE, commandResponse.getErrorMessage());
                } else try {
                    int cardHolding = data.getInt("cardHolding");
                    double annualLeave = data.getDouble("annualLeave");
                    int lateThisMonthSecond = data.getInt("lateThisMonthSecond");
                    String inTimeString = data.getString("inTime");
                    // Only hours and minutes are parsed, so "08:45" becomes 08:45 on the
                    // formatter's default day of 1 January 1970 in the device time zone. Callers
                    // should use only the time of day.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.US);
                    Date inTime = null;
                    // The server sends "-" when there is no in-time. That case skips parsing and
                    // passes null as inTime to onSuccess.
                    if (inTimeString != null && !inTimeString.equals("-")) try {
                        inTime = simpleDateFormat.parse(inTimeString);
                    } catch (ParseException e) {
                        listener.onFailed(ERROR_RESPONSE, "Error parsing response");
                        // Returning here keeps each response to exactly one callback, since
                        // onSuccess below would otherwise run as well.
                        return;
                    }
                    listener.onSuccess(cardHolding, annualLeave, lateThisMonthSecond, inTime);
                } catch (JSONException e) {
                    listener.onFailed(ERROR_RESPONSE, "Error loading response");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(getFailedCode(error), getFailedMessage(error));
            }
        }
        );
        req.setTag(QUEUE_DASHBOARD);
        queue.add(req);
    }

    public void cancelGetDashboard() {
        queue.cancelAll(QUEUE_DASHBOARD);
    }

    /**
     *
     * GET ATTENDANCE
     *
     */

    public interface AttendanceListener {
        void onSuccess(ArrayList<AttendanceRecord> attendanceRecordArrayList);
        void onFailed(int errorCode, String errorMessage);
    }

    private static final String QUEUE_ATTENDANCE = "ATTENDANCE";

    /**
     * Shared worker for the four public overloads. The URL arrives fully built, and the tag is
     * whatever the caller chose. A missing attendanceRecords array or a JSONException from
     * AttendanceRecord.createArrayList gives ERROR_RESPONSE.
     */
    private void getAttendance(String tag, String url, final AttendanceListener listener) {
        if (listener == null) {
            throw new UnsupportedOperationException();
        }
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                CommandResponse commandResponse = new CommandResponse(response);
                JSONObject data = commandResponse.getData();
                if (!commandResponse.isSuccess() || data == null) {
                    listener.onFailed(ERROR_RESPONSE, commandResponse.getErrorMessage());
                } else try {
                    JSONArray attendanceRecords = data.getJSONArray("attendanceRecords");
                    ArrayList<AttendanceRecord> attendanceRecordArrayList = AttendanceRecord.createArrayList(attendanceRecords);
                    listener.onSuccess(attendanceRecordArrayList);
                } catch (JSONException e) {
                    listener.onFailed(ERROR_RESPONSE, "Error loading response");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(getFailedCode(error), getFailedMessage(error));
            }
        }
        );
        req.setTag(tag);
        queue.add(req);
    }

    /**
     * Both dates are written as yyyy-MM-dd in the device time zone and sent as start and end query
     * parameters. Null dates are not handled here.
     */
    public void getAttendance(String tag, String customerId, Date start, Date end, AttendanceListener listener) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String startString = df.format(start);
        String endString = df.format(end);
        String url = url_prefix + "/customer/" + customerId + "/attendance-record?start=" + startString + "&end=" + endString;
        getAttendance(tag, url, listener);
    }

    /**
     * Year and month go into the query as plain decimal numbers with no padding, so month 3 is
     * sent as "month=3" and its base is left to the server.
     */
    public void getAttendance(String tag, String customerId, int year, int month, AttendanceListener listener) {
        String url = url_prefix + "/customer/" + customerId + "/attendance-record?year=" + String.valueOf(year) + "&month=" + String.valueOf(month);
        getAttendance(tag, url, listener);
    }

    /**
     * The overloads without a tag use the ATTENDANCE tag, so several such requests can all be
     * stopped by cancelGetAttendance. Requests sent with their own tag need cancel(tag).
     */
    public void getAttendance(String customerId, Date start, Date end, AttendanceListener listener) {
        getAttendance(QUEUE_ATTENDANCE, customerId, start, end, listener);
    }

    public void getAttendance(String customerId, int year, int month, AttendanceListener listener) {
        getAttendance(QUEUE_ATTENDANCE, customerId, year, month, listener);
    }

    public void cancelGetAttendance() {
        queue.cancelAll(QUEUE_ATTENDANCE);
    }

    /**
     *
     * GET ACCESS LOG
     *
     */

    public interface AccessLogListener {
        void onSuccess(ArrayList<AccessLog> accessLogArrayList, String firstKey, String lastKey, Date first, Date last, boolean hasMore);
        void onFailed(int errorCode, String errorMessage);
    }

    private static final String QUEUE_ACCESSLOG = "ACCESSLOG";

    /**
     * Builds one query from the optional filters. Null dates and null or empty location and device
     * IDs are left out, and all variants share the ACCESSLOG tag.
     */
    private void getAccessLog(String customerId, int size, Date start, Date end, String locationId, String deviceId, final AccessLogListener listener) {
        if (listener == null) {
            throw new UnsupportedOperationException();
        }
        // A size of zero or less becomes 10, so size 0 gives "?size=10" while size 25 gives
        // "?size=25".
        String query = "?size=" + (size <= 0 ? 10 : size);
        if (start != null) {
            query += "&start=" + AccessLog.accessTimeToString(start);
        }
        if (end != null) {
            query += "&end=" + AccessLog.accessTimeToString(end);
        }
        if (locationId != null && !locationId.isEmpty()) {
            query += "&locationId=" + locationId;
        }
        if (deviceId != null && !deviceId.isEmpty()) {
            query += "&deviceId=" + deviceId;
        }
        String url = url_prefix + "/customer/" + customerId + "/access-log" + query;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                CommandResponse commandResponse = new CommandResponse(response);
                JSONObject data = commandResponse.getData();
                if (!commandResponse.isSuccess() || data == null) {
                    listener.onFailed(ERROR_RESPONSE, commandResponse.getErrorMessage());
                } else try {
                    JSONArray entries = JSONObjectHelper.getJSONArray(data, "entries");
                    boolean endOfLog = data.getBoolean("endOfLog");
                    String refKeyLast = null, refKeyFirst = null;
                    Date refLast = null, refFirst = null;
                    // Reference keys are read only when at least one entry came back. For an empty
                    // page all four reference values stay null, and a missing refKey or
                    // unparseable time on a non-empty page gives ERROR_RESPONSE.
                    if (entries.length() > 0) {
                        try {
                            JSONObject refKey = data.getJSONObject("refKey");
                            refKeyLast = refKey.getString("last");
                            refKeyFirst = refKey.getString("first");
                        } catch (JSONException e) {
                            listener.onFailed(ERROR_RESPONSE, "Error loading responses");
                            return;
                        }
                        try {
                            refFirst = AccessLog.parseAccessTime(refKeyFirst);
                            refLast = AccessLog.parseAccessTime(refKeyLast);
                        } catch (ParseException e) {
                            listener.onFailed(ERROR_RESPONSE, "Error parsing response");
                            return;
                        }
                    }
                    ArrayList<AccessLog> accessLogArrayList = AccessLog.createArrayList(entries);
                    // The server's endOfLog flag is inverted, so endOfLog false becomes hasMore
                    // true. The first and last reference dates have the type that
                    // getAccessLogNewer and getAccessLogOlder take as their start and end.
                    listener.onSuccess(accessLogArrayList, refKeyFirst, refKeyLast, refFirst, refLast, !endOfLog);
                } catch (JSONException e) {
                    listener.onFailed(ERROR_RESPONSE, "Error loading response");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(getFailedCode(error), getFailedMessage(error));
            }
        }
        );
        req.setTag(QUEUE_ACCESSLOG);
        queue.add(req);
    }

    /**
     * Requests the newest page with no time bounds or filters.
     */
    public void getAccessLog(String customerId, int size, AccessLogListener listener) {
        getAccessLog(customerId, size, null, null, null, null, listener);
    }

    /**
     * Older passes only an upper bound and Newer only a lower bound, while Between passes both.
     * The location and device filters apply to all three.
     */
    public void getAccessLogOlder(String customerId, int size, Date end, String locationId, String deviceId, AccessLogListener listener) {
        getAccessLog(customerId, size, null, end, locationId, deviceId, listener);
    }

    public void getAccessLogNewer(String customerId, int size, Date start, String locationId, String deviceId, AccessLogListener listener) {
        getAccessLog(customerId, size, start, null, locationId, deviceId, listener);
    }

    public void getAccessLogBetween(String customerId, int size, Date start, Date end, String locationId, String deviceId, AccessLogListener listener) {
        getAccessLog(customerId, size, start, end, locationId, deviceId, listener);
    }

    public void cancelGetAccessLog() {
        queue.cancelAll(QUEUE_ACCESSLOG);
    }

    /**
     *
     * GET LEAVE RECORD
     *
     */

    public interface LeaveRecordListener {
        void onSuccess(ArrayList<LeaveRecord> leaveRecordArrayList);
        void onFailed(int errorCode, String errorMessage);
    }

    private static final String QUEUE_LEAVE_RECORD = "LEAVE_RECORD";

    /**
     * Fails with the server's message when the response is unsuccessful or getArrayFromData
     * returns null for leaveRecords.
     */
    public void getLeaveRecord(String customerId, final LeaveRecordListener listener) {
        if (listener == null) {
            throw new UnsupportedOperationException();
        }
        String url = url_prefix + "/customer/" + customerId + "/leave-record";
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                CommandResponse commandResponse = new CommandResponse(response);
                JSONArray leaveRecords = commandResponse.getArrayFromData("leaveRecords");
                if (!commandResponse.isSuccess() || leaveRecords == null) {
                    listener.onFailed(ERROR_RESPONSE, commandResponse.getErrorMessage());
                } else {
                    // No JSONException handler is present because neither getArrayFromData nor
                    // createArrayList declares that checked exception; any failure inside them is
                    // settled there.
                    ArrayList<LeaveRecord> leaveRecordArrayList = LeaveRecord.createArrayList(leaveRecords);
                    listener.onSuccess(leaveRecordArrayList);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(getFailedCode(error), getFailedMessage(error));
            }
        }
        );
        req.setTag(QUEUE_LEAVE_RECORD);
        queue.add(req);
    }

    public void cancelGetLeaveRecord() {
        queue.cancelAll(QUEUE_LEAVE_RECORD);
    }

    /**
     *
     * GET Leave BALANCE
     *
     */

    public interface LeaveBalanceListener {
        void onSuccess(ArrayList<LeaveBalance> leaveBalanceArrayList);
        void onFailed(int errorCode, String errorMessage);
    }

    private static final String QUEUE_LEAVE_BALANCE = "LEAVE_BALANCE";

    /**
     * Same flow as getLeaveRecord, using the leaveBalances array and the LEAVE_BALANCE tag.
     */
    public void getLeaveBalance(String customerId, final LeaveBalanceListener listener) {
        if (listener == null) {
            throw new UnsupportedOperationException();
        }
        String url = url_prefix + "/customer/" + customerId + "/leave-balance";
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                CommandResponse commandResponse = new CommandResponse(response);
                JSONArray leaveBalances = commandResponse.getArrayFromData("leaveBalances");
                if (!commandResponse.isSuccess() || leaveBalances == null) {
                    listener.onFailed(ERROR_RESPONSE, commandResponse.getErrorMessage());
                } else {
                    ArrayList<LeaveBalance> leaveBalanceArrayList = LeaveBalance.createArrayList(leaveBalances);
                    listener.onSuccess(leaveBalanceArrayList);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(getFailedCode(error), getFailedMessage(error));
            }
        }
        );
        req.setTag(QUEUE_LEAVE_BALANCE);
        queue.add(req);
    }

    public void cancelGetLeaveBalance() {
        queue.cancelAll(QUEUE_LEAVE_BALANCE);
    }

    /**
     *
     * VIRTUAL CARD
     *
     */

    public interface VirtualCardListener {
        void onSuccess(String cardId, String cardType, String alias);
        void onNoResult(String errorMessage);
        void onFailed(int errorCode, String errorMessage);
    }

    private static final String QUEUE_VIRTUAL_CARD_REGISTRATION = "VCARD_REG", QUEUE_VIRTUAL_CARD = "VCARD";

    /**
     * Shared by registration and fetching, which differ only in HTTP method, body and tag. Each
     * card field is read through JSONObjectHelper.getString with null as its last argument. An
     * unsuccessful response goes to onNoResult, leaving onFailed for transport errors.
     */
    private void processVirtualCardRequest(int method, String url, JSONObject jsonObject, final VirtualCardListener listener, Object tag) {
        JsonObjectRequest req = new JsonObjectRequest(method, url, jsonObject, response -> {
            CommandResponse commandResponse = new CommandResponse(response);
            if (commandResponse.isSuccess()) {
                JSONObject data = commandResponse.data;
                String cardId = JSONObjectHelper.getString(data, "cardId", null);
                String cardType = JSONObjectHelper.getString(data, "cardType", null);
                String alias = JSONObjectHelper.getString(data, "alias", null);
                listener.onSuccess(cardId, cardType, alias);
            } else {
                listener.onNoResult(commandResponse.errorMessage);
            }
        }, error -> {
            listener.onFailed(getFailedCode(error), getFailedMessage(error));
        });
        req.setTag(tag);
        queue.add(req);
    }

    /**
     * Posts the device udid and alias to create a mobile access token. Its tag differs from
     * fetching, so each can be cancelled on its own.
     */
    public void registerVirtualCard(String customerId, String udid, String alias, VirtualCardListener listener) {
        String url = url_prefix + "/customer/" + customerId + "/mobile-access-token";
        Map<String, String> map = new HashMap<>();
        map.put("udid", udid);
        map.put("alias", alias);
        JSONObject jsonObject = new JSONObject(map);
        processVirtualCardRequest(Request.Method.POST, url, jsonObject, listener, QUEUE_VIRTUAL_CARD_REGISTRATION);
    }

    public void cancelVirtualCardRegistration() {
        queue.cancelAll(QUEUE_VIRTUAL_CARD_REGISTRATION);
    }

    /**
     * Looks up the token for one udid, passed as a query parameter without encoding.
     */
    public void getVirtualCard(String customerId, String udid, VirtualCardListener listener) {
        String url = url_prefix + "/customer/" + customerId + "/mobile-access-token?udid=" + udid;
        processVirtualCardRequest(Request.Method.GET, url, null, listener, QUEUE_VIRTUAL_CARD);
    }

    public void cancelVirtualCardFetching() {
        queue.cancelAll(QUEUE_VIRTUAL_CARD);
    }

    private static final String QUEUE_VIRTUAL_CARD_REMOVE = "VCARD_REMOVE";

    public interface RemoveVirtualCardListener {
        void onSuccess();
        void onFailed(int errorCode, String errorMessage);
    }

    /**
     * Sends DELETE for the customer without any udid. An unsuccessful response becomes
     * ERROR_RESPONSE with the server's message.
     */
    public void removeVirtualCard(String customerId, RemoveVirtualCardListener listener) {
        String url = url_prefix + "/customer/" + customerId + "/mobile-access-token-customer";
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.DELETE, url, null, response -> {
            CommandResponse commandResponse = new CommandResponse(response);
            if (commandResponse.isSuccess()) {
                listener.onSuccess();
            } else {
                listener.onFailed(ERROR_RESPONSE, commandResponse.errorMessage);
            }
        }, error -> {
            listener.onFailed(getFailedCode(error), getFailedMessage(error));
        });
        req.setTag(QUEUE_VIRTUAL_CARD_REMOVE);
        queue.add(req);
    }

    public void cancelVirtualCardRemoval() {
        queue.cancelAll(QUEUE_VIRTUAL_CARD_REMOVE);
    }

    /**
     *
     * VIRTUAL CARD MOBILE ACCESS
     *
     */

    public interface AccessDeviceListener {
        void onSuccess();
        void onFailed(int errorCode, String errorMessage);
    }

    private static final String QUEUE_VIRTUAL_CARD_ACCESS = "VCARD_ACCESS";

    /**
     * Posts user and device in the body without any customer ID in the path, and reports only
     * success or failure to the listener.
     */
    public void requestVirtualCardDeviceAccess(String user, String device, AccessDeviceListener listener) {
        String url = url_prefix + "/customer/device/access";
        Map<String, String> map = new HashMap<>();
        map.put("user", user);
        map.put("device", device);
        JSONObject jsonObject = new JSONObject(map);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, jsonObject, response -> {
            CommandResponse commandResponse = new CommandResponse(response);
            if (commandResponse.isSuccess()) {
                listener.onSuccess();
            } else {
                // The message is null here, unlike the other operations, so onFailed
                // implementations must accept a null message.
                listener.onFailed(ERROR_RESPONSE, null);
            }
        }, error -> {
            listener.onFailed(getFailedCode(error), getFailedMessage(error));
        });
        req.setTag(QUEUE_VIRTUAL_CARD_ACCESS);
        queue.add(req);
    }

    public void cancelVirtualCardDeviceAccess() {
        queue.cancelAll(QUEUE_VIRTUAL_CARD_ACCESS);
    }

    /**
     *
     * GET Organization
     *
     */

    public interface OrganizationListener {
        void onSuccess(Organization organization);
        void onFailed(int errorCode, String errorMessage);
    }

    public interface OrganizationItemListener {
        void onSuccess(ArrayList<Organization.Item> items);
        void onFailed(int errorCode, String errorMessage);
    }

    private static final String QUEUE_ORGANIZATION = "ORGANIZATION";

    /**
     * Same flow as getCustomer, parsing data with Organization.create under the ORGANIZATION tag.
     */
    public void getOrganization(String orgId, final OrganizationListener listener) {
        if (listener == null) {
            throw new UnsupportedOperationException();
        }
        String url = url_prefix + "/organization/" + orgId;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                CommandResponse commandResponse = new CommandResponse(response);
                JSONObject data = commandResponse.getData();
                if (!commandResponse.isSuccess() || data == null) {
                    listener.onFailed(ERROR_RESPONSE, commandResponse.getErrorMessage());
                } else try {
                    listener.onSuccess(Organization.create(data));
                } catch (JSONException e) {
                    listener.onFailed(ERROR_RESPONSE, "Error loading response");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(getFailedCode(error), getFailedMessage(error));
            }
        }
        );
        req.setTag(QUEUE_ORGANIZATION);
        queue.add(req);
    }

    public void cancelGetOrganization() {
        queue.cancelAll(QUEUE_ORGANIZATION);
    }

    /**
     *
     * GET ORGANIZATION LOCATION
     *
     */

    private static final String QUEUE_ORGANIZATION_LOCATION = "ORGANIZATION_LOCATION";

    /**
     * A missing locations array or a JSONException from createLocations gives ERROR_RESPONSE with
     * a fixed message.
     */
    public void getOrganizationLocation(String orgId, final OrganizationItemListener listener) {
        if (listener == null) {
            throw new UnsupportedOperationException();
        }
        String url = url_prefix + "/organization/" + orgId + "/location";
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                CommandResponse commandResponse = new CommandResponse(response);
                JSONObject data = commandResponse.getData();
                if (!commandResponse.isSuccess() || data == null) {
                    listener.onFailed(ERROR_RESPONSE, commandResponse.getErrorMessage());
                } else try {
                    listener.onSuccess(Organization.Item.createLocations(data.getJSONArray("locations")));
                } catch (JSONException e) {
                    listener.onFailed(ERROR_RESPONSE, "Error loading response");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(getFailedCode(error), getFailedMessage(error));
            }
        }
        );
        req.setTag(QUEUE_ORGANIZATION_LOCATION);
        queue.add(req);
    }

    public void cancelGetOrganizationLocation() {
        queue.cancelAll(QUEUE_ORGANIZATION_LOCATION);
    }

    /**
     *
     * GET ORGANIZATION DEVICE
     *
     */

    private static final String QUEUE_ORGANIZATION_DEVICE = "ORGANIZATION_DEVICE";

    /**
     * Same as getOrganizationLocation, but for the devices array, createDevices and its own tag.
     */
    public void getOrganizationDevice(String orgId, final OrganizationItemListener listener) {
        if (listener == null) {
            throw new UnsupportedOperationException();
        }
        String url = url_prefix + "/organization/" + orgId + "/device";
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                CommandResponse commandResponse = new CommandResponse(response);
                JSONObject data = commandResponse.getData();
                if (!commandResponse.isSuccess() || data == null) {
                    listener.onFailed(ERROR_RESPONSE, commandResponse.getErrorMessage());
                } else try {
                    listener.onSuccess(Organization.Item.createDevices(data.getJSONArray("devices")));
                } catch (JSONException e) {
                    listener.onFailed(ERROR_RESPONSE, "Error loading response");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(getFailedCode(error), getFailedMessage(error));
            }
        }
        );
        req.setTag(QUEUE_ORGANIZATION_DEVICE);
        queue.add(req);
    }

    public void cancelGetOrganizationDevice() {
        queue.cancelAll(QUEUE_ORGANIZATION_DEVICE);
    }

    /**
     *
     * Firebase
     *
     */

    public interface FirebaseIdListener {
        void onComplete(String firebaseId);
    }

    /**
     * Non-null only while a fetch is waiting to deliver. Every access holds the lock on this
     * instance, so the executor thread and callers see the same value.
     */
    private FirebaseIdListener firebaseIdListener = null;

    /**
     * Two calls in a row replace the first listener with the second. Whichever task finishes first
     * delivers its ID to the second listener and clears the field. The other task then finds null
     * and delivers nothing.
     */
    public synchronized void getFirebaseId(FirebaseIdListener listener) {
        firebaseIdListener = listener;
        Task<String> firebaseTask = FirebaseInstallations.getInstance().getId();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The result is delivered on a new single-thread executor, not the main thread, so
        // onComplete implementations must hand any UI work back themselves. The listener field is
        // read only at completion, so a later call or cancelGetFirebaseId decides who, if anyone,
        // receives the ID. The executor's thread ends after that one delivery.
        firebaseTask.addOnCompleteListener(executor, task -> {
            executor.shutdown();
            synchronized (this) {
                if (firebaseIdListener != null) {
                    if (firebaseTask.isSuccessful()) {
                        // onComplete runs while the lock on this instance is held. Other threads
                        // calling the synchronized methods wait until it returns, while calls made
                        // from inside onComplete re-enter on the same thread.
                        firebaseIdListener.onComplete(firebaseTask.getResult());
                    } else {
                        // A failed Firebase task is reported as a null ID, not through a separate
                        // error callback.
                        firebaseIdListener.onComplete(null);
                    }
                    // Clearing the field stops a later completion from delivering again, and makes
                    // isGettingFirebaseId return false.
                    firebaseIdListener = null;
                }
            }
        });
    }

    /**
     * True from getFirebaseId until the ID is delivered or cancelGetFirebaseId runs.
     */
    public synchronized boolean isGettingFirebaseId() {
        return firebaseIdListener != null;
    }

    /**
     * Only drops the listener; the Firebase task still runs, and its result is discarded at
     * completion.
     */
    public synchronized void cancelGetFirebaseId() {
        firebaseIdListener = null;
    }
}
