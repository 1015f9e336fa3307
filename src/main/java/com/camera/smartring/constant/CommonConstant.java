/*
 * Shared image size constants: a height of 120 and width of 160.
 */
package com.camera.smartring.constant;

public class CommonConstant {
    public static final int IMAGE_HIGH=  120;

    public static final int IMAGE_WIDTH =  160;
}
