package com.fenvovel.app.external.model.navi; parcelable NaviInfo;
