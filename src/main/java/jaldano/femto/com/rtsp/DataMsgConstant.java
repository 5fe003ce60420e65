/*
 * Shared string keys: intent actions, extra names, a preference key with its language values, and
 * response tags, so sender and receiver agree on spelling.
 */
package jaldano.femto.com.rtsp;

public class DataMsgConstant {

    /**
     * ManualActivity compares this preference with LANGUAGE_CN to choose the manual's locale.
     */
    public static final String LANGUAGE_KEY = "language";
    public static final String LANGUAGE_EN = "en";
    public static final String LANGUAGE_CN = "cn";

    public static final String TCP_PORT = "9988";
    public static final String DB_CONNECTED = "dbcon";
    public static final String RES_OF_SET_AP = "SETAPRESPONSE";
    public static final String RES_OF_SET_STA = "SETSTARESPONSE";
    public static final String RES_OF_SET_NAME = "SETDEVNAME";
    public static final String RES_OF_RESET_DEV = "RESET";
    public static final String RES_OF_SET_PWD = "CHANGEPASSWORDESPONSE";
    public static final String DEV_SW_2_AP = "sw_2_ap";
    public static final String DEV_SW_2_STA = "sw_2_sta";
    /**
     * Action filtered by the change-info receiver and broadcast by the rescan button.
     */
    public static final String INTENT_ACTION_DEV = "goosestick.Device";
    public static final String INTENT_ACTION_MAIN = "MainActivity";

    public static final String CONNET_LOST = "connectLost";
    public static final String SOCKET_SERVICE_STOPED = "socketStop";
    /**
     * Extras read by the change-info receiver; when absent they default to 0xff.
     */
    public static final String DAT_FROM_DEV = "datFromDev";
    public static final String DEV_VERSION = "VERSION";
    public static final String DEV_RESPONSECMD = "DevResponseCmd";
    public static final String DEV_RESPONSERES = "DevResponseRes";
    public static final String REQUEST_COMMENT_DB_ADDRE = "rcda";
    public static final String COMMENT_NUM_CHANGED = "cnc";
    /**
     * Extra carrying "RESCAN" from the device-not-found screen.
     */
    public static final String TYPE = "TYPE";
}
