package com.pelrevex.battle;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Built from the application id, not from the Java package name.
     */
    public static final String C2D_MESSAGE="com.pelrevex.battleparis.permission.C2D_MESSAGE";
  }
}
