package com.fenvovel.app.external;

interface IServiceInitCallback {
    void onServiceInitSuccess(IBinder service);
    void onServiceInitFailed();
}
