/*
 * Holds one app-wide debugging switch, fixed to true at compile time.
 */
package com.camera.smartring.constant;

public class AppConfig {
     public static final boolean DEBUG = true;
}
