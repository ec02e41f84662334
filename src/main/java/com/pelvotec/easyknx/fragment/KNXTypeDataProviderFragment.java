package com.pelvotec.easyknx.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelvotec.easyknx.dataProvider.KNXTypesDataProvider;
import com.pelvotec.easyknx.models.AbstractKNXTypeDataProvider;

/**
 * Holds the data provider of the control type menu; it has no view.
 */
public class KNXTypeDataProviderFragment extends Fragment {
    private KNXTypesDataProvider mDataProvider;

    public KNXTypeDataProviderFragment() {
        // intentionally left blank
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create data provider; the menu itself is loaded by FragmentKNXTypeMenu
        mDataProvider = new KNXTypesDataProvider(getContext());
    }

    public AbstractKNXTypeDataProvider getDataProvider() {
        return mDataProvider;
    }
}
