/*
 * A Parcelable pair of start and end Dates for one event day, passed between activities as an
 * Intent extra. The parcel carries the two instants as epoch milliseconds.
 */
package com.rennedor.casacomodo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * 開催日と開始・終了時刻
 */
public class BusinessDay implements Parcelable {

    private final Date start;
    private final Date end;

    public BusinessDay(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Start is written before end, and createFromParcel reads them back in that same order.
        dest.writeLong(start.getTime());
        dest.writeLong(end.getTime());
    }

    public static final Creator<BusinessDay> CREATOR = new Creator<BusinessDay>() {
        @Override
        public BusinessDay createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readLong gets the start and the
            // second gets the end, matching writeToParcel.
            return new BusinessDay(new Date(in.readLong()), new Date(in.readLong()));
        }

        @Override
        public BusinessDay[] newArray(int size) {
            return new BusinessDay[size];
        }
    };
}
