package com.melrodex.models;

/**
 * ENUM defining {@link TravellerModel#getType()} for {@link TravellerModel}
 *
 */
public enum TravellerType {
    /**
     * TravellerModel starts as ADT until setType changes it.
     */
    ADT,
    CHD,
    INF,

}
