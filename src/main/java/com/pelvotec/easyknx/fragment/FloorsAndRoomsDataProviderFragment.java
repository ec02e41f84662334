/*
 * Holds one FloorsAndRoomsFloorsAndRoomsDataProvider, created in onCreate, and exposes it through
 * getDataProvider as its abstract type. Because nothing is created before onCreate runs,
 * getDataProvider returns null until then.
 */
package com.pelvotec.easyknx.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelvotec.easyknx.dataProvider.FloorsAndRoomsFloorsAndRoomsDataProvider;
import com.pelvotec.easyknx.models.AbstractFloorsAndRoomsDataProvider;

/**
 * This class hold a raw data
 */
public class FloorsAndRoomsDataProviderFragment extends Fragment {
    private FloorsAndRoomsFloorsAndRoomsDataProvider mDataProvider;

    public FloorsAndRoomsDataProviderFragment() {
        // intentionally left blank
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create data provider
        mDataProvider = new FloorsAndRoomsFloorsAndRoomsDataProvider();
    }

    public AbstractFloorsAndRoomsDataProvider getDataProvider() {
        return mDataProvider;
    }
}
