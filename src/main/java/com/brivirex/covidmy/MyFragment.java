/*
 * Serves as the base fragment for the app's screens. By default, back navigation goes to
 * HomeFragment, the title is empty and the index is 0; subclasses override these. It implements
 * Parcelable but neither writes nor reads any field, so a parcelled instance comes back as a fresh
 * MyFragment.
 */
package com.brivirex.covidmy;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

public class MyFragment extends Fragment implements Parcelable {

    public void backPressed(MainActivity mainActivity) {
        mainActivity.goTo(new HomeFragment());
    }

    public String getTitle() {
        return "";
    }

    public int getIndex() {
        return 0;
    }

    public MyFragment(Parcel in) {
    }

    public static final Creator<MyFragment> CREATOR = new Creator<MyFragment>() {
        @Override
        public MyFragment createFromParcel(Parcel in) {
            return new MyFragment(in);
        }

        @Override
        public MyFragment[] newArray(int size) {
            return new MyFragment[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public MyFragment() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

}
