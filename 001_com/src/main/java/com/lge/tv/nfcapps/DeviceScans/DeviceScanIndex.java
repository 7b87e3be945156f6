package com.lge.tv.nfcapps.DeviceScans;

/**
 * the index for Communication State
 */
public class DeviceScanIndex
{
    /**
     * State values passed to on_DeviceScanner_State_Changed.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_DISCOVERED = 1;

    // result codes of the scan socket
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_OK = 2;
    public static final int RESULT_TIMEOUT = 3;

    // return codes of sending and receiving on the scan socket
    public static final int RESULT_SEND_DONE = 0;
    public static final int RESULT_RECEIVE_DONE = 0;

    // The next indexes is defined for pairlingActivity
    public static final int PAIRLING_ACTIVITY_REQUEST_CODE = 11;
    /**
     * Result codes set by the pairing screen. The scan screen finishes on success and rescans on
     * failure.
     */
    public static final int PAIRLING_SUCCESS = 10;
    public static final int PAIRLING_FAIL = 11;
}
