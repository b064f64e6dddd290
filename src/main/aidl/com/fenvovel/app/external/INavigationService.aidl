package com.fenvovel.app.external;

import android.location.Location;
import com.fenvovel.app.external.INavInfoReceiver;
import com.fenvovel.app.external.INavStateListener;

interface INavigationService {
    int getNavState();
    Location getCurrentVehicleLocation();
    boolean stopNav();
    void registerNavStateListener(INavStateListener listener);
    void unRegisterNavStateListener(INavStateListener listener);
    void registerNavInfoReceiver(INavInfoReceiver receiver);
    void unRegisterNavInfoReceiver(INavInfoReceiver receiver);
}
