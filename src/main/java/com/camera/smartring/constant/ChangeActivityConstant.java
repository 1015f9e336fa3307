/*
 * Shared activity result code and two request codes for opening date selection.
 */
package com.camera.smartring.constant;

public class ChangeActivityConstant {
    public static final int RESULT_OK = 0;
    public static final int FROM_RECORD_CHANGE_TO_CHOOSE_DATE = 101;
    public static final int FROM_VIDEO_CHANGE_TO_CHOOSE_DATE = 102;
}
