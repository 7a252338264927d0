/*
 * Keeps the signed-in user's state in one process-wide Session: device and customer ids, the
 * customer with their cards, the organization with its locations and devices, dashboard figures
 * and the current virtual card. getInstance creates the instance lazily. A Session rebuilt from a
 * Parcel replaces it, so state passed through Android components becomes the shared one. Most
 * getters fall back to an empty string, null, zero or TRANSPARENT when the related object is
 * missing, so callers may read before data is loaded.
 */
package com.dralenia.android.tasystem.communication;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

public class Session implements Parcelable {
    /**
     * Set on first getInstance call and again by the Parcel constructor.
     */
    private static Session mInstance=null;

    private String deviceId = null;
    private String customerId = null;
    /**
     * Kept apart from customer.accessCards; reset leaves it in place and removeAllVirtualCards
     * replaces it.
     */
    private Customer.Card currentVirtualCard = null;
    private Customer customer = null;
    private Organization organization = null;
    private ArrayList<Organization.Item> locationArrayList = null;
    private ArrayList<Organization.Item> deviceArrayList = null;
    private Dashboard dashboard = null;

    private Session(){
    }

    /**
     * The field order must match writeToParcel.
     */
    protected Session(Parcel in) {
        // a restored session replaces the singleton
        mInstance = this;
        this.deviceId = in.readString();
        this.customerId = in.readString();
        // Each read must match the write at the same position in writeToParcel. Nested objects are
        // read with their own class loaders.
        this.customer = in.readParcelable(Customer.class.getClassLoader());
        this.organization = in.readParcelable(Organization.class.getClassLoader());
        // createTypedArrayList returns null when writeTypedList was given a null list, so lists
        // not yet loaded stay null after a round trip.
        this.locationArrayList = in.createTypedArrayList(Organization.Item.CREATOR);
        this.deviceArrayList = in.createTypedArrayList(Organization.Item.CREATOR);
        this.dashboard = in.readParcelable(Dashboard.class.getClassLoader());
        this.currentVirtualCard = in.readParcelable(Customer.Card.class.getClassLoader());
    }


    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel( Parcel in) {
            return new Session( in );
        }

        @Override
        public Session[] newArray( int size) {
            return new Session[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(customerId);
        dest.writeParcelable(customer, flags);
        dest.writeParcelable(organization, flags);
        dest.writeTypedList(locationArrayList);
        dest.writeTypedList(deviceArrayList);
        dest.writeParcelable(dashboard, flags);
        dest.writeParcelable(currentVirtualCard, flags);
    }


    /**
     * customerId is used only when the instance is first created. Later calls return the existing
     * session and ignore the argument, so setCustomerId is the way to change it.
     */
    public static Session getInstance(String customerId){
        if(mInstance == null){
            mInstance = new Session();
            mInstance.customerId = customerId;
        }
        return mInstance;
    }

    public static Session getInstance(){
        // Passes null, so a session first made here has no customer id until setCustomerId is
        // called.
        return getInstance(null);
    }

    /**
     * deviceId and currentVirtualCard are not cleared, so they outlive a reset.
     */
    public void reset() {
        customerId = null;
        customer = null;
        organization = null;
        locationArrayList = null;
        deviceArrayList = null;
        dashboard = null;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerId(){
        return customerId;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Customer getCustomer() {
        return customer;
    }

    /**
     * This and the next customer getters return an empty string rather than null when no customer
     * is loaded.
     */
    public String getCustomerFullName(){
        if(customer != null) {
            return customer.getFullName();
        }
        return "";
    }

    public String getCustomerEmail(){
        if(customer != null) {
            return customer.getEmail();
        }
        return "";
    }

    public String getCustomerDepartment(){
        if(customer != null) {
            return customer.getDepartment();
        }
        return "";
    }

    public String getCustomerOrganizationName(){
        if(customer != null) {
            return customer.getOrganizationName();
        }
        return "";
    }

    public String getCustomerTimeZoneId(){
        if(customer != null) {
            return customer.getTimeZoneId();
        }
        return "";
    }


    /**
     * false when no customer is loaded.
     */
    public boolean isCustomerReceiveEmailNotification(){
        if(customer != null) {
           return customer.isReceiveAARReminder;
        }
        return false;
    }

    /**
     * Adds the card only when a customer is loaded and no existing card is equal to it by
     * Card.equals. Returns true only when the list grew.
     */
    public boolean addCard(Customer.Card card){
        if(customer != null) {
            boolean not_in_list = true;
            for(Customer.Card card1: customer.accessCards) {
                if(card.equals(card1)) {
                    not_in_list = false;
                    break;
                }
            }
            if(not_in_list) {
                customer.accessCards.add(card);
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the customer's own list, not a copy, so caller changes alter the session. Gives null
     * when no customer is loaded; getCustomerCards gives an empty list instead.
     */
    public ArrayList<Customer.Card> getCards(){
        if(customer != null){
            return customer.accessCards;
        }
        return null;
    }

    public void removeAllVirtualCards() {
        if(customer != null && customer.accessCards != null) {
            // Iterates over a copy so that removing from customer.accessCards inside the loop does
            // not throw ConcurrentModificationException.
            ArrayList<Customer.Card> cards = new ArrayList<Customer.Card>(customer.accessCards);
            for(Customer.Card card: cards) {
                if(card.isVirtualType()) {
                    // remove drops the first element equal to card.
                    customer.accessCards.remove(card);
                }
            }
        }

        // Runs even when no customer is loaded, so the current virtual card is always replaced by
        // a new Card built from three nulls.
        currentVirtualCard = new Customer.Card(null, null, null);
    }

    public void setVirtualCard(Customer.Card card){
        this.currentVirtualCard = card;
    }

    public Customer.Card getVirtualCard(){
        return currentVirtualCard;
    }

    public String getVirtualCardIdString() {
        if(currentVirtualCard != null) {
            return currentVirtualCard.getIdString();
        }
        return null;
    }

    /**
     * True only when a current card exists and reports itself as a placeholder. isVirtualCardValid
     * is the opposite for a non-null card, and both return false when the card is null.
     */
    public boolean isNewVirtualCardAllowed() {
        return currentVirtualCard != null && currentVirtualCard.isPlaceHolder();
    }

    public boolean isVirtualCardValid() {
        return currentVirtualCard != null && !currentVirtualCard.isPlaceHolder();
    }

    /**
     * Like getCards, but gives a new empty list instead of null when no customer is loaded.
     */
    public ArrayList<Customer.Card> getCustomerCards(){
        if(customer != null){
            return customer.accessCards;
        }
        return new ArrayList<Customer.Card>();
    }

    public Bitmap getCustomerAvatarBitmap(){
        if(customer != null){
            return customer.avatarBitmap;
        }
        return null;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public Organization getOrganization() {
        return organization;
    }

    public String getOrganizationId(){
        if(organization != null) {
            return organization.id;
        }
        return null;
    }

    public Bitmap getOrganizationLogo(){
        if(organization != null) {
            return organization.logoBitmap;
        }
        return null;
    }

    /**
     * The default matches Organization.create.
     */
    public int getOrganizationLogoBackgroundColor(){
        if(organization != null) {
            return organization.logoBackgroundColor;
        }
        return Color.TRANSPARENT;
    }

    public void setLocations(ArrayList<Organization.Item> arrayList) {
        locationArrayList = arrayList;
    }

    public ArrayList<Organization.Item> getLocations() {
        return locationArrayList;
    }

    public void setDevices(ArrayList<Organization.Item> arrayList) {
        deviceArrayList = arrayList;
    }
    public ArrayList<Organization.Item> getDevices() {
        return deviceArrayList;
    }

    /**
     * A null, empty or WILDCARD id means no filter and returns the stored list itself, which may
     * be null. Any other id gives a new list of the devices with that location id, empty when no
     * devices are loaded. Example: with devices at locations A, A, B, getDevices("A") returns the
     * first two.
     */
    public ArrayList<Organization.Item> getDevices(String locationId) {
        if(locationId == null || locationId.isEmpty() || locationId.equals(Organization.Item.WILDCARD)) {
            return getDevices();
        }
        else {
            ArrayList<Organization.Item> arrayList = new ArrayList<Organization.Item>();
            if(deviceArrayList != null) {
                for (Organization.Item item : deviceArrayList) {
                    if (item.getLocationId().equals(locationId)) {
                        arrayList.add(item);
                    }
                }
            }
            return arrayList;
        }
    }

    /**
     * Replaces any earlier dashboard. annualLeaveDays comes before monthLateSec in the arguments,
     * unlike the parcel order.
     */
    public void setDashboard(Date todayInTime, int numCards, double annualLeaveDays, int monthLateSec) {
        dashboard = new Dashboard(todayInTime, numCards, annualLeaveDays, monthLateSec);
    }

    /**
     * When this is false, the four dashboard getters below return null, 0, 0.0 and 0.
     */
    public boolean hasDashBoard() {
        return dashboard != null;
    }

    public Date getTodayInTime() {
        return dashboard != null ? dashboard.todayInTime: null;
    }

    public int getNumCardsHolding() {
        return dashboard != null ? dashboard.numCards: 0;
    }

    public double getAnnualLeaveDays() {
        return dashboard != null ? dashboard.annualLeaveDays: 0.0;
    }

    public int getLateThisMonthInSec() {
        return dashboard != null ? dashboard.monthLateSec: 0;
    }

    /**
     * Snapshot of dashboard figures. In the parcel, monthLateSec is written before
     * annualLeaveDays, and both sides must keep that order.
     */
    private static class Dashboard implements Parcelable {
        public Date todayInTime;
        public int numCards;
        public int monthLateSec;
        public double annualLeaveDays;

        public Dashboard(Date todayInTime, int numCards, double annualLeaveDays, int monthLateSec) {
            this.todayInTime = todayInTime;
            this.numCards = numCards;
            this.monthLateSec = monthLateSec;
            this.annualLeaveDays = annualLeaveDays;
        }

        protected Dashboard(Parcel in) {
            long millis = in.readLong();
            // Only a positive value becomes a Date. Any value of zero or less, including a real
            // time at or before the epoch, comes back as null.
            this.todayInTime = millis > 0 ? new Date(millis) : null;
            this.numCards = in.readInt();
            this.monthLateSec = in.readInt();
            this.annualLeaveDays = in.readDouble();
        }

        public static final Creator<Dashboard> CREATOR = new Creator<Dashboard>() {
            @Override
            public Dashboard createFromParcel(Parcel in) {
                return new Dashboard(in);
            }

            @Override
            public Dashboard[] newArray(int size) {
                return new Dashboard[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel( Parcel dest, int flags) {
            // 0 stands for a missing time
            long millis = todayInTime != null ? todayInTime.getTime() : 0;
            // Written first, so the Parcel constructor must read this long before the two ints and
            // the double.
            dest.writeLong( millis );
            dest.writeInt( numCards );
            dest.writeInt( monthLateSec );
            dest.writeDouble( annualLeaveDays );
        }
    }
}
