package com.fenvovel.app.external;

import android.os.Bundle;
import android.view.Surface;
import com.fenvovel.app.external.IMapReadyListener;

interface IMapService {
    int createMap(in Surface surface, in Bundle config, IMapReadyListener listener);
    void destroyMap(int clientId);
    void zoomIn(int clientId);
    void zoomOut(int clientId);
    void recenter(int clientId);
    void resizeMap(int clientId, int width, int height);
    void pauseMap(int clientId);
    void resumeMap(int clientId);
}
