/*
 * Holds a KnxItemsDataProvider for one room. setRoomId must be called before onCreate, because the
 * provider is built there from the current roomId, which is empty by default.
 */
package com.pelvotec.easyknx.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelvotec.easyknx.dataProvider.KnxItemsDataProvider;
import com.pelvotec.easyknx.models.AbstractDetailDataProvider;

public class DetailDataProviderFragment extends Fragment {
    private AbstractDetailDataProvider mDataProvider;
    private String roomId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataProvider = new KnxItemsDataProvider(roomId);
    }

    public AbstractDetailDataProvider getDataProvider() {
        return mDataProvider;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
