/*
 * A parcelable record describing a task entry, with plain accessors for callers. Its Parcel
 * constructor reads the fields back in the order writeToParcel writes them.
 */
package com.core.app.impl.apkinfo;

import android.os.Parcel;
import android.os.Parcelable;

public class TaskState implements Parcelable {
    private int id;
    private String title;
    private String subtitle;
    /**
     * Has no setter, so it stays 0 unless it is read from a Parcel.
     */
    private long timestamp;
    private boolean systemApp;
    /**
     * Has neither getter nor setter; it only travels through the parcel.
     */
    private int priority;
    private int weight;

    public TaskState() {
    }

    /**
     * Reads id, title, subtitle, timestamp, systemApp, priority and weight. This must match
     * writeToParcel's order exactly, or every later field shifts.
     */
    protected TaskState(Parcel in) {
        id = in.readInt();
        title = in.readString();
        subtitle = in.readString();
        timestamp = in.readLong();
        // systemApp travels as a byte, 1 for true and 0 for false. Any other byte reads as false.
        systemApp = in.readByte() == 1;
        priority = in.readInt();
        weight = in.readInt();
    }

    public static final Creator<TaskState> CREATOR = new Creator<TaskState>() {
        @Override
        public TaskState createFromParcel(Parcel in) {
            return new TaskState(in);
        }

        @Override
        public TaskState[] newArray(int size) {
            return new TaskState[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }

    public String getTitle() {
        return title;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public int getWeight() {
        return weight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes systemApp as a single byte between timestamp and priority. Any field added here needs
     * a matching read at the same position in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeLong(timestamp);
        dest.writeByte((byte) (systemApp ? 1 : 0));
        dest.writeInt(priority);
        dest.writeInt(weight);
    }
}
