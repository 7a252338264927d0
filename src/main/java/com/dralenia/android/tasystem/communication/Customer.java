/*
 * Builds a customer profile from a server JSON object and lets it pass between Android components
 * as a Parcelable, together with its list of access cards. create reads the required text and
 * boolean fields with getters that throw when a key is missing, reads the lists and the avatar
 * through JSONObjectHelper, and decodes the avatar from Base64 into a Bitmap. The parcel
 * constructor must read fields in exactly the order writeToParcel writes them. The getters at the
 * end replace null text with an empty string.
 */
package com.dralenia.android.tasystem.communication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Customer implements Parcelable {

    /**
     * Android uses this to rebuild a Customer from a parcel; it calls the parcel constructor
     * directly.
     */
    public static final Creator<Customer> CREATOR = new Creator<Customer>() {
        @Override
        public Customer createFromParcel(Parcel parcel) {
            return new Customer(parcel);
        }

        @Override
        public Customer[] newArray(int i) {
            return new Customer[i];
        }
    };

    /**
     * A card is written and read in id, type, alias order, and equality compares those three
     * strings with TextUtils.equals, which accepts nulls.
     */
    public static class Card implements Parcelable {
        public String id;
        public String type;
        public String alias;

        public Card(String id, String type, String alias) {
            this.id = id;
            this.type = type;
            this.alias = alias;
        }

        protected Card(Parcel in) {
            this.id = in.readString();
            this.type = in.readString();
            this.alias = in.readString();
        }

        /**
         * cardId, cardType and alias are all required; a missing one throws and makes the whole
         * Customer.create fail through createCardArrayList.
         */
        public static Card create(JSONObject cardObject) throws JSONException {
            return new Card(
                    cardObject.getString("cardId"),
                    cardObject.getString("cardType"),
                    cardObject.getString("alias"));
        }

        @Override
        public void writeToParcel(Parcel dest, int i) {
            dest.writeString(this.id);
            dest.writeString(this.type);
            dest.writeString(this.alias);
        }

        @Override
        public boolean equals(Object obj) {
            if(obj instanceof  Card) {
                Card card = (Card)obj;
                return TextUtils.equals(card.id, this.id)
                        && TextUtils.equals(card.type, this.type)
                        && TextUtils.equals(card.alias, this.alias);
            }

            return false;
        }

        public boolean isVirtualType() {
            // Only the exact type Q counts; null or any other type gives false.
            return TextUtils.equals("Q", this.type);
        }

        public boolean isPlaceHolder() {
            // True if any of the three fields is null, so both PLACE_HOLDER and partly filled
            // cards count.
            return (this.id == null) || (this.type == null) || (this.alias == null);
        }

        public String getIdString() {
            // Builds type-id. The prefix is dropped when type is null or empty, and the result is
            // an empty string when id is null or empty: type M with id 42 gives M-42, and an empty
            // type gives 42.
            return ((id != null) && !id.isEmpty()) ? ((((type != null) && !type.isEmpty()) ? (type + "-") : "") + id) : "";
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Shared instance with every field null; it passes isPlaceHolder and equals any card whose
         * three fields are all null.
         */
        public static final Card PLACE_HOLDER = new Card(null, null, null);

        public static final Creator<Card> CREATOR = new Creator<Card>() {
            @Override
            public Card createFromParcel(Parcel in) {
                return new Card(in);
            }

            @Override
            public Card[] newArray(int size) {
                return new Card[size];
            }
        };
    }

    public String firstName;
    public String lastName;
    public String username;
    public String id;
    public String email;
    public String type;
    public Bitmap avatarBitmap;
    public boolean isReceiveAARReminder;
    public boolean isDisabled;
    public String department;
    public String locationId;
    public String organizationId;
    public String organizationName;
    public String timezoneId;
    public ArrayList<Card> accessCards;
    public ArrayList<String> deviceIds;
    public ArrayList<String> roles;

    private Customer(String firstName, String lastName, String username, String id, String email, String type, Bitmap avatarBitmap,
                     boolean isReceiveAARReminder, boolean isDisabled, String department, String locationId, String organizationId,
                     String organizationName, String timezoneId, ArrayList<Card> accessCards, ArrayList<String> deviceIds, ArrayList<String> roles) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.username = username;
        this.id = id;
        this.email = email;
        this.type = type;
        this.avatarBitmap = avatarBitmap;
        this.isReceiveAARReminder = isReceiveAARReminder;
        this.isDisabled = isDisabled;
        this.department = department;
        this.locationId = locationId;
        this.organizationId = organizationId;
        this.organizationName = organizationName;
        this.timezoneId = timezoneId;
        this.accessCards = accessCards;
        this.deviceIds = deviceIds;
        this.roles = roles;
    }

    /**
     * Reads in the same order that writeToParcel writes, with the two boolean bytes last; a new
     * field must be added to both methods at the same position.
     */
    protected Customer(Parcel in) {
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.username = in.readString();
        this.id = in.readString();
        this.email = in.readString();
        this.type = in.readString();
        this.avatarBitmap = in.readParcelable(Bitmap.class.getClassLoader());
        this.department = in.readString();
        this.locationId = in.readString();
        this.organizationId = in.readString();
        this.organizationName = in.readString();
        this.timezoneId = in.readString();
        this.accessCards = in.createTypedArrayList(Card.CREATOR);
        this.deviceIds = in.createStringArrayList();
        this.roles = in.createStringArrayList();
        this.isReceiveAARReminder = in.readByte() != 0;
        this.isDisabled = in.readByte() != 0;

    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.username);
        dest.writeString(this.id);
        dest.writeString(this.email);
        dest.writeString(this.type);
        // The avatar travels as a nested Parcelable and may be null.
        dest.writeParcelable(this.avatarBitmap, i);
        dest.writeString(this.department);
        dest.writeString(this.locationId);
        dest.writeString(this.organizationId);
        dest.writeString(this.organizationName);
        dest.writeString(this.timezoneId);
        dest.writeTypedList(this.accessCards);
        dest.writeStringList(this.deviceIds);
        dest.writeStringList(this.roles);
        // Each boolean is stored as one byte, and any nonzero byte reads back as true.
        dest.writeByte((byte) (this.isReceiveAARReminder ? 1 : 0));
        dest.writeByte((byte) (this.isDisabled ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Every key read with getString or getBoolean is required, and a missing one throws
     * JSONException out of create, so no partly built Customer is returned.
     */
    public static Customer create(JSONObject customerObject) throws JSONException {
        String firstName = customerObject.getString("firstName");
        String lastName = customerObject.getString("lastName");
        String username = customerObject.getString("username");
        String id = customerObject.getString("id");
        String email = customerObject.getString("email");
        boolean isReceiveAARReminder;

        // The reminder flag is looked up under the receive spelling first and then under recieve;
        // if both are missing, the exception from the second lookup propagates.
        try {
            isReceiveAARReminder = customerObject.getBoolean("receiveAbnormalAttendanceRecordReminder");
        } catch (JSONException ex) {
            isReceiveAARReminder = customerObject.getBoolean("recieveAbnormalAttendanceRecordReminder");
        }

        boolean isDisabled = customerObject.getBoolean("disabled");
        String type = customerObject.getString("type");
        String department = customerObject.getString("department");
        String locationId = customerObject.getString("locationId");
        String organizationId = customerObject.getString("organizationId");
        String organizationName = customerObject.getString("organizationName");
        String timezoneId = customerObject.getString("dateTimeZoneId");
        // Lists keep the array order, and a malformed card object throws out of create.
        ArrayList<String> deviceIds = createStringArrayList(JSONObjectHelper.getJSONArray(customerObject, "deviceIds"));
        ArrayList<String> roles = createStringArrayList(JSONObjectHelper.getJSONArray(customerObject, "roles"));
        ArrayList<Card> cards = createCardArrayList(JSONObjectHelper.getJSONArray(customerObject, "accessCards"));
        String avatarBase64 = JSONObjectHelper.getString(customerObject, "avatarImageBase64");
        Bitmap avatarBitmap = null;
        // A missing avatar, text that is not valid Base64, or bytes that BitmapFactory cannot
        // decode all leave avatarBitmap null instead of failing the whole customer.
        if (avatarBase64 != null) {
            byte[] decodedString = null;
            try {
                decodedString = Base64.decode(avatarBase64, Base64.DEFAULT);
            } catch (IllegalArgumentException ex) {
                //skip
            }
            if (decodedString != null)
                avatarBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }

        return new Customer(firstName, lastName, username, id, email, type, avatarBitmap,
                isReceiveAARReminder, isDisabled, department, locationId, organizationId, organizationName,
                timezoneId, cards, deviceIds, roles);
    }

    /**
     * Keeps the array order; an empty array gives an empty list.
     */
    private static ArrayList<String> createStringArrayList(JSONArray jsonArray) throws JSONException {
        ArrayList<String> array = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            array.add(jsonArray.getString(i));
        }

        return array;
    }

    private static ArrayList<Card> createCardArrayList(JSONArray jsonArray) throws JSONException {
        ArrayList<Card> cardArray = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            Card card = Card.create(jsonArray.getJSONObject(i));
            cardArray.add(card);
        }

        return cardArray;
    }

    // common getter
    public String getFullName() {
        String first = this.firstName;
        String last = this.lastName;

        if (first == null) {
            first = "";
        }
        if (last == null) {
            last = "";
        }

        // Joining with a space and then trimming removes the gap when one part is missing: a null
        // first name with last name B gives B.
        return TextUtils.join(" ", new String[]{first, last}).trim();
    }

    public String getEmail() {
        if (this.email == null) {
            return "";
        }

        return this.email;
    }

    public String getDepartment() {
        return this.department == null ? "" : this.department;
    }

    public String getOrganizationName() {
        return this.organizationName == null ? "" : this.organizationName;
    }

    public String getTimeZoneId() {
        return this.timezoneId == null ? "" : this.timezoneId;
    }

    public ArrayList<Card> getCards() {
        // The empty list returned for a null field is a new object that is not stored on the
        // customer, so adding to it does not change accessCards.
        return this.accessCards == null ? new ArrayList<>() : this.accessCards;
    }

}
