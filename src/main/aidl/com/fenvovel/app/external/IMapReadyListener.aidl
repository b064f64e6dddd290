package com.fenvovel.app.external;

interface IMapReadyListener {
    void onMapReady();
}
