/*
 * Holds one event's data: ids, module name, time, session, network type, parameter bundle,
 * encryption and strategy markers, and app version and channel. It is a plain bean with getters
 * and setters. It crosses process boundaries as a Parcelable, where the constructor that reads a
 * Parcel and writeToParcel must keep the same field order. EventEnvelope reads fromId and
 * strategyId to decide delay and immediate flushing.
 */
package org.alex.analytics.biz.core.domain;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/** One logged event, as buffered, stored and uploaded. */
public class AppEvent implements Parcelable {
    /** Flag bit of fromId: the event is uploaded after the upload delay. */
    public static final int FLAG_DELAYED = 1;

    private long id;
    private int eventName;
    private String moduleName;
    private int uploadType;
    /**
     * This is a bit set; EventEnvelope.isDelayed tests FLAG_DELAYED here, and EventLogger.delayed
     * sets the same bit in the flags it sends.
     */
    private int fromId;
    private long time;
    private String sessionID;
    private int networkType;
    private int used;
    private Bundle parameters;
    private boolean encrypt;
    private boolean secondaryProperties;
    /**
     * EventEnvelope treats the value "4" as flush now; any other value, including null, takes the
     * normal delay.
     */
    private String strategyId;
    private int versionCode;
    private String versionName;
    private String channel;
    private String eventValue;

    public AppEvent() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Adding, removing or
     * reordering one on only one side shifts every later field.
     */
    private AppEvent(Parcel in) {
        id = in.readLong();
        eventName = in.readInt();
        moduleName = in.readString();
        uploadType = in.readInt();
        fromId = in.readInt();
        time = in.readLong();
        sessionID = in.readString();
        networkType = in.readInt();
        used = in.readInt();
        // Passing this class's loader lets Parcelable values inside the bundle resolve on
        // unmarshal.
        parameters = in.readBundle(getClass().getClassLoader());
        // Booleans travel as ints, so any nonzero value reads back as true.
        encrypt = in.readInt() != 0;
        secondaryProperties = in.readInt() != 0;
        strategyId = in.readString();
        versionCode = in.readInt();
        versionName = in.readString();
        channel = in.readString();
        eventValue = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeInt(eventName);
        out.writeString(moduleName);
        out.writeInt(uploadType);
        out.writeInt(fromId);
        out.writeLong(time);
        out.writeString(sessionID);
        out.writeInt(networkType);
        out.writeInt(used);
        // A null parameter bundle is written as null and reads back as null.
        out.writeBundle(parameters);
        out.writeInt(encrypt ? 1 : 0);
        out.writeInt(secondaryProperties ? 1 : 0);
        out.writeString(strategyId);
        out.writeInt(versionCode);
        out.writeString(versionName);
        out.writeString(channel);
        out.writeString(eventValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * EventEnvelope calls this creator directly to read its nested event.
     */
    public static final Creator<AppEvent> CREATOR = new Creator<AppEvent>() {
        @Override
        public AppEvent createFromParcel(Parcel in) {
            return new AppEvent(in);
        }

        @Override
        public AppEvent[] newArray(int size) {
            return new AppEvent[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getEventName() {
        return eventName;
    }

    public void setEventName(int eventName) {
        this.eventName = eventName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public int getUploadType() {
        return uploadType;
    }

    public void setUploadType(int uploadType) {
        this.uploadType = uploadType;
    }

    public int getFromId() {
        return fromId;
    }

    public void setFromId(int fromId) {
        this.fromId = fromId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public int getNetworkType() {
        return networkType;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    public boolean isSecondaryProperties() {
        return secondaryProperties;
    }

    public void setSecondaryProperties(boolean secondaryProperties) {
        this.secondaryProperties = secondaryProperties;
    }

    public String getStrategyId() {
        return strategyId;
    }

    public void setStrategyId(String strategyId) {
        this.strategyId = strategyId;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getEventValue() {
        return eventValue;
    }

    public void setEventValue(String eventValue) {
        this.eventValue = eventValue;
    }
}
