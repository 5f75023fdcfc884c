/*
 * Declares the map-receive permission name as a string constant.
 */
package com.valmevex.e_tourist;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.example.e_tourist.permission.MAPS_RECEIVE";
    }
}
