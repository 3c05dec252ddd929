// Stand-in for Google Maps' CameraUpdate (play-services-maps): a change of camera that a map applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    abstract CameraPosition applyTo(CameraPosition current);
}
