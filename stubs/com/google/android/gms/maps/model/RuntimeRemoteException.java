// Stand-in for Google Maps' RuntimeRemoteException (play-services-maps): a failed call into the maps
// service, unchecked.
package com.google.android.gms.maps.model;

public class RuntimeRemoteException extends RuntimeException {

    public RuntimeRemoteException(String message) {
        super(message);
    }
}
