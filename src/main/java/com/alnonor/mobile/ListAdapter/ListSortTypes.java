package com.alnonor.mobile.ListAdapter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sort orders offered by the list screens.
 */
public class ListSortTypes {

    /**
     * Asc/Desc sort by name, Latest_Oldest/Oldest_Latest by date. Parcelable so that a fragment
     * can keep the chosen order in its arguments and saved state; it is parcelled by name.
     */
    public enum SortType implements Parcelable {
        SortTypeGeneric_Asc,
        SortTypeGeneric_Desc,
        SortTypeGeneric_Latest_Oldest,
        SortTypeGeneric_Oldest_Latest;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name());
        }

        public static final Creator<SortType> CREATOR = new Creator<SortType>() {
            @Override
            public SortType createFromParcel(Parcel in) {
                return SortType.valueOf(in.readString());
            }

            @Override
            public SortType[] newArray(int size) {
                return new SortType[size];
            }
        };
    }
}
