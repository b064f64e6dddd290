package com.fenvovel.app.external;

import com.fenvovel.app.external.model.navi.NaviInfo;

interface INavInfoReceiver {
    void onNaviInfoReceived(in NaviInfo info);
}
