/*
 * Models an organization, built from JSON, and its locations and devices, and carries them between
 * Android components through Parcel. create decodes an optional Base64 logo and an optional
 * background color. Item holds a location, a device, or a wildcard entry whose ids are empty
 * strings. In each class, writeToParcel and the Parcel constructor must handle fields in the same
 * order.
 */
package com.dralenia.android.tasystem.communication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Organization implements Parcelable {
    public String id;
    public String name;
    public Bitmap logoBitmap;
    public int logoBackgroundColor;

    private Organization(String id, String name, Bitmap logoBitmap, int logoBackgroundColor) {
        this.id = id;
        this.name = name;
        this.logoBitmap = logoBitmap;
        this.logoBackgroundColor = logoBackgroundColor;
    }

    /**
     * Reads name before id because writeToParcel writes them in that order. Changing one side
     * alone swaps the two values.
     */
    protected Organization( Parcel in) {
        this.name = in.readString();
        this.id = in.readString();
        // A null logo written by writeParcelable comes back as null here.
        this.logoBitmap = in.readParcelable( Bitmap.class.getClassLoader() );
        this.logoBackgroundColor = in.readInt();
    }

    @Override
    public void writeToParcel( Parcel dest, int flags) {
        dest.writeString( name );
        dest.writeString( id );
        dest.writeParcelable(logoBitmap, flags);
        dest.writeInt(logoBackgroundColor);
    }
    public static final Creator<Organization> CREATOR = new Creator<Organization>() {
        @Override
        public Organization createFromParcel( Parcel in ) {
            return new Organization( in );
        }

        @Override
        public Organization[] newArray( int size ) {
            return new Organization[size];
        }
    };

    /**
     * All four keys must be present or JSONException is thrown. A JSON null arrives from getString
     * as the text "null" and is treated as no value.
     */
    public static Organization create(JSONObject jsonObj) throws JSONException {
        String id = jsonObj.getString("id");
        String name = jsonObj.getString("name");
        String logoString = jsonObj.getString("logoContentBase64");
        String logoBackgroundColorString = jsonObj.getString("logoBackgroundColor");
        Bitmap logoBitmap = null;
        if( logoString != null && ! logoString.equals( "null" ) ) {
            byte[] decodedString = null;
            try {
                // Base64.DEFAULT accepts line breaks inside the encoded text.
                decodedString = Base64.decode(logoString, Base64.DEFAULT);
            } catch( IllegalArgumentException e ) {
                // invalid Base64 leaves the logo empty
            }

            if (decodedString != null) {
                // decodeByteArray returns null when the bytes are not an image Android can decode.
                // So logoBitmap can stay null even after Base64 decoding succeeds.
                logoBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            }
        }

        // TRANSPARENT is the fallback when no color is given;
        // Session.getOrganizationLogoBackgroundColor uses the same default.
        int logoBackgroundColor = Color.TRANSPARENT;
        if( logoBackgroundColorString != null && ! logoBackgroundColorString.equals( "null" ) ) {
            // parseColor takes forms such as #RRGGBB or #AARRGGBB. It throws
            // IllegalArgumentException for other text, and that exception passes out of create.
            logoBackgroundColor = Color.parseColor( logoBackgroundColorString );
        }
        return new Organization(id, name, logoBitmap, logoBackgroundColor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * One entry in a location or device list. Ids are strings, and Session.getDevices treats a
     * WILDCARD location id as no filter.
     */
    public static class Item implements Parcelable {
        public static final String WILDCARD = "";

        public String organizationId;
        public String locationId;
        public String name;
        public String alias;
        public String serialNumber;
        public String id;


        private Item(String organizationId, String locationId, String name, String alias, String serialNumber, String id) {
            this.organizationId = organizationId;
            this.locationId = locationId;
            this.name = name;
            this.alias = alias;
            this.serialNumber = serialNumber;
            this.id = id;
        }

        /**
         * Reads the six strings in the same order writeToParcel writes them.
         */
        protected Item( Parcel in ) {
            this.organizationId = in.readString();
            this.locationId = in.readString();
            this.name = in.readString();
            this.alias = in.readString();
            this.serialNumber = in.readString();
            this.id = in.readString();
        }

        @Override
        public void writeToParcel( Parcel dest, int flags ) {
            dest.writeString(organizationId);
            dest.writeString(locationId);
            dest.writeString(name);
            dest.writeString(alias);
            dest.writeString(serialNumber);
            dest.writeString(id);
        }
        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };

        public boolean isWildcard() {
            // Needs both id and serialNumber empty. A location from createLocation with an empty
            // id also passes, because its serial number is always empty.
            return id.equals(WILDCARD) && serialNumber.equals(WILDCARD);
        }

        /**
         * All four ids are WILDCARD, so isWildcard is true and entries differ only by name and
         * alias.
         */
        static public Item createWildcard(String name, String alias) {
            return new Item(WILDCARD, WILDCARD, name, alias, WILDCARD, WILDCARD);
        }

        /**
         * Needs organizationId, name, alias and id. The serial number is left empty and locationId
         * equals id.
         */
        public static Item createLocation(JSONObject jsonObj) throws JSONException {
            String organizationId = jsonObj.getString("organizationId");
            String name = jsonObj.getString("name");
            String alias = jsonObj.getString("alias");
            String id = jsonObj.getString( "id" );
            // a location is its own location id
            return new Item(organizationId, id, name, alias, "", id);
        }

        public static Item createDevice(JSONObject jsonObj) throws JSONException {
            String organizationId = jsonObj.getString("organizationId");
            String locationId = jsonObj.getString("locationId");
            String name = jsonObj.getString("name");
            String serialNumber = jsonObj.getString( "serialNumber" );
            String id = jsonObj.getString("id");
            // The device name also fills alias, since no alias key is read for devices.
            return new Item(organizationId, locationId, name, name, serialNumber, id);
        }

        /**
         * One bad element throws and discards the whole list, unlike the leave parsers, which skip
         * bad entries.
         */
        public static ArrayList<Item> createLocations(JSONArray jsonArray) throws JSONException{
            ArrayList<Item> arrayList = new ArrayList<Item>();
            for( int i = 0; i < jsonArray.length(); i++ ) {
                arrayList.add(createLocation(jsonArray.getJSONObject(i)));
            }
            return arrayList;
        }

        /**
         * Same all-or-nothing rule as createLocations: any element missing a key aborts the call.
         */
        public static ArrayList<Item> createDevices(JSONArray jsonArray) throws JSONException{
            ArrayList<Item> arrayList = new ArrayList<Item>();
            for( int i = 0; i < jsonArray.length(); i++ ) {
                arrayList.add(createDevice(jsonArray.getJSONObject(i)));
            }
            return arrayList;
        }

        public String getOrganizationId() {
            return this.organizationId;
        }

        public String getLocationId() {
            return this.locationId;
        }

        public String getName() {
            return this.name;
        }

        public String getId() {
            return this.id;
        }

        public String getAlias() {
            return this.alias;
        }

        public String getSerialNumber() {
            return this.serialNumber;
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
