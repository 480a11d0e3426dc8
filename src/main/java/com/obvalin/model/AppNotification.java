package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.obvalin.appdata.Constants;

import java.util.Date;

/**
 * A stored push message about a task.
 */
public class AppNotification implements Parcelable {
    /** The task's type code: 1 appointment, 2 mobile workforce, 3 pickup, 4 delivery. */
    public int job_type_code;
    /** 4 means the task was deleted; any other value that it was updated. */
    public int flag;
    public String address;
    public String cust_name;
    /** When the message arrived, epoch milliseconds. */
    public long creation_time;

    public AppNotification(int job_type_code, int flag, String address, String cust_name, long creation_time) {
        this.job_type_code = job_type_code;
        this.flag = flag;
        this.address = address == null ? "" : address;
        this.cust_name = cust_name == null ? "" : cust_name;
        this.creation_time = creation_time;
    }

    protected AppNotification(Parcel in) {
        this(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readLong());
    }

    public Constants.TaskType getJob_type() {
        return TaskCreated.taskTypeOf(job_type_code);
    }

    /** The arrival date in the device's date format, e.g. "Jan 5, 2024". */
    public String getDate(Context context) {
        return DateFormat.getMediumDateFormat(context).format(new Date(creation_time));
    }

    /** The arrival time in the device's 12/24-hour format. */
    public String getTime(Context context) {
        return DateFormat.getTimeFormat(context).format(new Date(creation_time));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(job_type_code);
        dest.writeInt(flag);
        dest.writeString(address);
        dest.writeString(cust_name);
        dest.writeLong(creation_time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppNotification> CREATOR = new Creator<AppNotification>() {
        @Override
        public AppNotification createFromParcel(Parcel in) {
            return new AppNotification(in);
        }

        @Override
        public AppNotification[] newArray(int size) {
            return new AppNotification[size];
        }
    };
}
