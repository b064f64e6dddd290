package com.fenvovel.app.external;

interface INavStateListener {
    void onNavStateChanged(int state);
}
