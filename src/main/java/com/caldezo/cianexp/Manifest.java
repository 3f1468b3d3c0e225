package com.caldezo.cianexp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE="com.caldezo.cianexp.permission.MAPS_RECEIVE";
  }
}
