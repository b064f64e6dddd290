package com.fenvovel.app.external;

import com.fenvovel.app.external.IServiceInitCallback;

interface IServiceManager {
    void getNavigtionService(IServiceInitCallback cb);
    void getMapService(IServiceInitCallback cb);
    void getSettingService(IServiceInitCallback cb);
    void getFlowInteractionService(IServiceInitCallback cb);
}
