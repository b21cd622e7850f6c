package com.renvovia.audiotraffichills;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission name string generated for this package.
     */
    public static final class permission {
        public static final String C2D_MESSAGE="com.renvovia.audiotraffichills.permission.C2D_MESSAGE";
    }
}
