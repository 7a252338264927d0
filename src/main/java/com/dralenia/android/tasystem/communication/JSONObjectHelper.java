/*
 * Static helpers read fields from org.json objects and turn a JSON null into an empty array or a
 * Java null. getString returns such a null as the text "null".
 */
package com.dralenia.android.tasystem.communication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectHelper {
    /**
     * Returns the array under name. If the value is not an array, a JSON null gives an empty array
     * and any other value throws "Unexpected <value>". A missing key throws from the getString
     * call.
     */
    public static JSONArray getJSONArray(JSONObject jsonObj, String name) throws JSONException {
        JSONArray jsonArray;
        try {
            jsonArray = jsonObj.getJSONArray( name );
        } catch( JSONException e ) {
            String notNull = jsonObj.getString( name );
            if( notNull.equals( "null" ) ) {
                jsonArray = new JSONArray();
            } else {
                throw new JSONException( "Unexpected " + notNull );
            }
        }
        return jsonArray;
    }

    public static String getString( JSONObject jsonObj, String name ) throws JSONException {
        String value;
        value = jsonObj.getString( name );
        // A real string "null" is mapped to null as well, since the two cannot be told apart here.
        if( value.equals( "null" ) ) {
            value = null;
        }
        return value;
    }

    /**
     * Gives defaultString when jsonObj is null or the key is missing. A present JSON null still
     * returns null, not the default.
     */
    public static String getString( JSONObject jsonObj, String name, String defaultString ) {
        String value = defaultString;
        try {
            if( jsonObj != null ) {
                value = getString( jsonObj, name );
            }
        } catch( JSONException e ) {
            // do nothing
        }

        return value;
    }

    /**
     * A missing key, a JSON null or a non-array value throws here. Each element is read with
     * getString.
     */
    public static String[] getStringArray( JSONObject jsonObj, String name ) throws JSONException {
        JSONArray jsonArray;
        jsonArray = jsonObj.getJSONArray( name );
        String[] values = new String[jsonArray.length()];
        for( int i = 0; i < values.length; i++ ) {
            values[i] = jsonArray.getString( i );
        }
        return values;
    }
}
