/*
 * Collects the string keys, values, action names, package names and paths that the app's messages,
 * intents and XML use, as static constants so that every sender and receiver shares one spelling.
 * The one method, getStreamURL, builds an HTTP playlist URL from the host address of
 * BasePie.connectedDeviceUnit and the fixed streaming port. Several keys share their text with
 * another constant. The XML entity table pairs each escaped form with its literal by numeric
 * suffix. PATH_SNS_CAPTURE_IMAGE is fixed once when the class is first loaded, and
 * PATH_STREAMING_AUTH_KEY is the only field that can be reassigned.
 */
package com.lge.tv.nfcapps.Base;

import android.os.Environment;

public class BaseString {

    public static final String PROTO = "_lg_roap";
    public static final String APP_PACKAGE_NAME = "com.lge.tv.nfcapps";
    /**
     * Kept as text so getStreamURL can join it straight into the URL; changing it changes every
     * stream URL built there.
     */
    public static final String STREAMING_SERVER_PORT = "8060";
    /**
     * Holds the same text as DEVICE near the end of the class, so either name yields the key
     * "device".
     */
    public static final String STREAMING_DEVICE = "device";

    public static String getStreamURL()
    {
        String result = null;
        try
        {
            result =  "http://" + BasePie.connectedDeviceUnit.hostAddr + ":" + STREAMING_SERVER_PORT + "/index.m3u8";
        }
        catch(Exception e)
        {
            result = null;
        }

        return result;
    }

    public static final String TYPE = "type";
    public static final String VALUE = "value";
    public static final String CODE = "code";
    public static final String PATH = "path";
    public static final String ENCODED = "encoded";
    public static final String SIZE = "size";
    public static final String TITLE = "title";
    public static final String IMAGE_JPEG = "image/jpeg";
    public static final String IMAGE_PNG = "image/png";

    public static final String MODE = "mode";
    /**
     * Holds the same "type" text as TYPE, so a map read with either name finds entries written
     * with the other.
     */
    public static final String APP_TYPE = "type";
    /**
     * APPNAME further down repeats this "appname" text.
     */
    public static final String APP_NAME = "appname";
    public static final String ADDON = "Addon";
    public static final String DVR ="DVR";
    public static final String BLOCK = "Block";

    public static final String ACTION = "action";
    public static final String ENABLE = "enable";
    public static final String DISABLE = "disable";
    public static final String KEEP_P2P_CONNECTION = "keepP2pConnection";
    public static final String WFD_PROPERTY_NAME = "wlan.lge.wifidisplay";
    public static final String WFD_PROPERTY_DIRECT = "direct";
    public static final String WFD_PROPERTY_BOTH = "both";

    // xml
    public static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    // intent
    public static final String PAIRING = "pairing";
    public static final String PAIRING_INFO = "pairing_info";

    public static final String X = "x";
    public static final String Y = "y";
    public static final String SUCCESS = "success";
    /**
     * These are strings, not booleans. Compare them with equals, because == on strings tests
     * identity, not content.
     */
    public static final String FALSE = "false";
    public static final String TRUE = "true";
    public static final String ON = "on";
    public static final String OFF = "off";

    /**
     * Linux-style network interface names, each ending in unit index 0; exact, case-sensitive
     * matches are needed.
     */
    public static final String P2P = "p2p0";
    public static final String WIRELESS = "wlan0";
    public static final String ETHERNET = "eth0";

    public static final String BYEBYE = "byebye";
    /**
     * Same text as BYEBYE, so both names are interchangeable.
     */
    public static final String BYE_BYE = "byebye";

    public static final String CONNECTION_ERROR = "CONNECTION_ERROR: ";
    public static final String TIMEOUT_ERROR = "TIMEOUT_ERROR: ";
    /**
     * The HTTP success and unauthorized status codes, held as strings; comparing them with an int
     * status needs a conversion first.
     */
    public static final String SUCCEED_CODE = "200";
    public static final String UNAUTHORIZED_CODE = "401";
    public static final String APPNAME = "appname";

    public static final String TVREMOTE_PACKAGE_NAME = "com.lge.tv.remoteapps";
    public static final String NFC_SERVICE_PACKAGE_NAME = "com.lge.tv.nfcservice";
    public static final String NFC_SERVCEI_VERSION_NAME = "1.0.0";

    public static final String API = "api";
    public static final String API_URL = "apiURL";
    public static final String CAPS = "caps";

    public static final String CP = "cp";

    public static final String DATA = "data";
    public static final String FILE_NUM = "fileNum";

    public static final String AUTO_SCAN = "AutoScan";
    public static final String ALL = "all";
    public static final String ANDROID = "android";
    public static final String TOTAL_SIZE = "totalSize";

    // channel control
    public static final String MAJOR = "major";
    public static final String MINOR = "minor";

    // pairing info
    public static final String PAIRING_KEY = "pairingKey";
    public static final String DATE = "date";
    public static final String SESSION_URI = "sessionUri";

    // intent action finish all
    public static final String INTENT_ACTION_FINISH_ALL = "com.lge.tv.nfcapps.FINISH_ALL";

    // mobilehome status change action
    public static final String MOBILEHOME_APP_CHANGE = "Mobilehome_App_Change";
    /**
     * Mixed-case action text; intent actions match by exact string, so case and underscores must
     * be kept as written.
     */
    public static final String MOBILEHOME_APP_ERRSTATE = "Mobilehome_App_Errstate";

    // WFD start
    public static final String WFD_STATE_CHANGED_ACTION = "com.lge.systemservice.core.wfdmanager.WFD_STATE_CHANGED";
    /**
     * The WFD extra keys are plain lowercase words. Intent extras are looked up by exact key, so
     * sender and reader must use the same constant.
     */
    public static final String EXTRA_PREVIOUS_WFD_STATE = "previous_wfd_state";
    public static final String EXTRA_WFD_STATE = "wfd_state";
    public static final String EXTRA_IGNORE_DIRECT_CONNECTION = "ignore_direct_connection";
    /**
     * These action strings sit under a system service package path. Android matches intent actions
     * by exact text, so they must stay identical to what the receiving side registers.
     */
    public static final String WFD_REQ_ENABLE = "com.lge.systemservice.core.wfdmanager.WFD_ENABLE";
    public static final String WFD_REQ_DISABLE = "com.lge.systemservice.core.wfdmanager.WFD_DISABLE";
    public static final String WFD_REQ_DLNA_TRANSIT = "lge.wfd.switch.start";
    public static final String WFD_REQ_RESUME_FROM_DLNA = "lge.wfd.switch.stop";
    public static final String EXTRA_CONNECTED_UDN = "connected_udn";
    public static final String WFD_PACKAGE_NAME = "com.android.wfdnfc";
    /**
     * The class name is fully qualified and begins with WFD_PACKAGE_NAME, so the two change
     * together.
     */
    public static final String WFD_CLASS_NAME = "com.android.wfdnfc.WfdNfcActivity";
    // WFD end

    public static final String PHYSIC_NUM = "physicalNum";
   public static final String LANG_CODE = "langcode";

    // MediaPlayback
    public static final String EXTRA_DLNA_TRANSIT_ENABLE = "wfd_switch";
    /**
     * The text is "dlan_udn", which is not a spelling of the constant's name. Readers match the
     * text, so it must stay as written.
     */
    public static final String EXTRA_DLNA_UDN = "dlan_udn";
    public static final String KEYBOARD_VISIBLE = "KeyboardVisible";

    public static final String VIDEOPLAYER_PACKAGE_NAME = "com.lge.videoplayer";
    /**
     * This class name and VIDEOPLAYER_SETTING_CLASS_NAME both start with VIDEOPLAYER_PACKAGE_NAME,
     * so all three change together.
     */
    public static final String VIDEOPLAYER_CLASS_NAME = "com.lge.videoplayer.player.MediaView";
    public static final String VIDEOPLAYER_SETTING_CLASS_NAME = "com.lge.videoplayer.util.VideoPlayerSettings";
    /**
     * Method names held as strings are not checked by the compiler, so a renamed method goes
     * unnoticed until run time. Two forms are kept: an upper-case one and a camel-case one.
     */
    public static final String VIDEOPLAYER_SMARTSHARECHECK_METHOD_NAME = "IS_PUSHCONTROL_SUPPORTED";
    public static final String VIDEOPLAYER_SMARTSHARECHECK_METHOD_NAME_G2 = "isPushControlSupported";

    // UDAP
    public static final String UDAP_EXECUTE_TV_APPLICATION_NAME = "startTagon";
    public static final String UDAP_EXECUTE_TV_APPLICATION_PARAM_KEY = "executeArgument";
    public static final String UDAP_EXECUTE_TV_APPLICATION_PARAM_IP = "ip";
    public static final String UDAP_EXECUTE_TV_APPLICATION_PARAM_PORT = "port";
    public static final String UDAP_HANDLE_KEY_INPUT_VOLUME_UP = "24";
    public static final String UDAP_HANDLE_KEY_INPUT_VOLUME_DOWN = "25";


    /**
     * Event and command names are mixed case, such as "AVModeEvent" and "HandleKeyInput". Matching
     * is by exact text, so case matters.
     */
    public static final String AV_CHANGED = "AVModeEvent";
    public static final String CHANNEL_CHANGED = "ChannelChanged";
    public static final String HIDE_KEY = "hideKey";
    public static final String SHOW_KEY = "showKey";
    public static final String HANDLE_KEY_INPUT = "HandleKeyInput";
    public static final String HANDLE_GAMEPAD_INPUT = "HandleGamepadInput";
    public static final String HANDLE_TOUCH_MOVE = "HandleTouchMove";
    public static final String HANDLE_TOUCH_CLICK = "HandleTouchClick";
    public static final String HANDLE_TOUCH_WHEEL = "HandleTouchWheel";
    public static final String NFC_DATA = "MAC";
    public static final String AGE = "age";
    public static final String HANDLE_CHANNEL_CHANGE = "HandleChannelChange";
    public static final String APP_EXECUTE = "AppExecute";
    public static final String APP_TERMINATE = "AppTerminate";
    public static final String UPDATE = "update";
    public static final String ORDER = "order";
    public static final String INPUT_SOURCE = "inputSource";
    public static final String CHANGE_INPUT_SOURCE = "ChangeInputSource";
    public static final String OSD_UPDATE = "OSDUpdate";
    public static final String CHANGE_3D_MODE = "3DMODE";
    /**
     * Capitalised "Android", while ANDROID holds lowercase "android"; the two do not match each
     * other case-sensitively.
     */
    public static final String MOBILE_MODEL = "Android";

    /**
     * Lowercase "tv", while TV holds upper-case "TV"; they are not interchangeable in
     * case-sensitive matching.
     */
    public static final String DEVICETYPE_TV = "tv";

    /**
     * IP and PORT repeat the text of the UDAP parameter keys "ip" and "port".
     */
    public static final String IP = "ip";
    public static final String PORT = "port";
    public static final String CPID = "cpid";
    public static final String ROAP_ERROR = "ROAPError";
    public static final String ROAP_ERROR_DETAIL = "ROAPErrorDetail";
    public static final String DETAIL = "detail";
    public static final String IPADDRESS = "IPAddress";


    public static final String SESSION = "session";
    public static final String AUID = "auid";
    public static final String DEVICE_NAME = "deviceName";
    public static final String MODEL_NAME = "modelName";
    public static final String HELLO = "hello";
    public static final String OK = "ok";
    public static final String ENVELOPE = "envelope";
    public static final String AUTH = "auth";
    public static final String EVENT = "event";
    public static final String STATE = "state";
    public static final String ALIVE = "alive";
    public static final String AUTH_KEY_REQ = "AuthKeyReq";
    public static final String CANCEL_AUTH_KEY_REQ = "CancelAuthKeyReq";
    public static final String AUTH_REQ = "AuthReq";
    public static final String PASSWORD = "passWord";
    /**
     * Shares the text "group" with TV_LOCALE_GROUP.
     */
    public static final String GROUP = "group";
    public static final String NAME = "name";
    public static final String UUID = "uuid";

    public static final String AUDIO_ONLY = "AudioOnly";
    public static final String DATA_ONLY = "DataOnly";
    public static final String ENG_ONLY = "engOnly";
    public static final String AUDIO_DESCRIPTION = "AudioDescription";
    public static final String ACTOR = "actor";
    public static final String DIRECTOR = "director";
    public static final String ADULT = "adult";
    public static final String CATEGORY_LIST = "categoryList";

    public static final String TV = "TV";
    public static final String LOG_IN = "Login";
    public static final String LOG_OUT = "Logout";
    public static final String LG_SIGN_UP = "LGSignUp";
    public static final String LG_TV = "LG TV";
    public static final String START = "start";
    public static final String STOP = "stop";
    public static final String DOWN = "down";
    public static final String UP = "up";
    public static final String PRESS = "press";
    public static final String INDEX = "index";
    public static final String NUMBER = "number";
    public static final String ICON_NAME = "icon_name";
    public static final String CONTENT = "content";



    public static final String CATEGORY = "category";
    public static final String PARENT_ID = "parentId";
    public static final String NUM_GUIDE = "numGuide";
    public static final String CP_NAME = "cpName";
    public static final String DESCRIPTION = "description";
    public static final String SOURCE = "source";
    public static final String TV_LOCALE = "tvLocale";

    public static final String CONTENT_LIST = "contentList";
    public static final String CONTENT_ID = "contentid";
    public static final String CONTENT_DETAIL = "contentDetail";


    public static final String TV_LOCALE_GROUP = "group";
    public static final String TV_LOCALE_LOCALE = "locale";

    public static final String COMMAND = "command";
    public static final String PWD = "password";
    public static final String ADD = "add";
    public static final String DELETE = "delete";
    public static final String EXPIRE = "expire";
    public static final String EXIST = "exist";

    public static final String INVALID_SOURCE = "InvalidSource";
    public static final String EDITING = "Editing";
    public static final String EDIT_START = "EditStart";
    public static final String EDIT_END = "EditEnd";
    public static final String NOT_SUPPORTED_STATUS = "NotSupportedStatus";
    public static final String ENCODING_ERROR = "EncodingError";

    public static final String NONE = "None";
    public static final String NO_SIGNAL = "NoSignal";

    public static final String TOUCH_PAD = "TouchPad";

    public static final String ID = "id";
    public static final String THUMB = "thumb";
    public static final String COUNT = "count";
    public static final String VIEW_CNT = "viewCnt";
    public static final String SCORE = "score";
    public static final String PRICE = "price";
    public static final String DURATION = "duration";

    public static final String PGM_TYPE = "pgmType";
    public static final String GENRE = "genre";
    public static final String V_QUALITY = "vQuality";
    public static final String LEVEL = "level";

    public static final String LABEL_NAME = "labelName";

    public static final String SECOND_TV_STREAMING = "2ndTVStreaming";

    public static final String IS_3D = "is3D";
    public static final String _3D_TV = "3DTV";
    public static final String INIT_WFD = "initWfd";
    public static final String IS_RUNNING = "StreamingIsRunning";


    public static final String CONTENT_FOR_ADULT = "18";


    /**
     * Same "401" as UNAUTHORIZED_CODE.
     */
    public static final String UNAUTH_ERROR_CODE = "401";
    /**
     * Entity N here pairs with XML_SPECIAL_CONVETED_CHARN below, so change both together. "&#10;"
     * is the numeric reference for a line feed.
     */
    public static final String XML_SPECIAL_CHAR1 = "&quot;";
    public static final String XML_SPECIAL_CHAR2 = "&lt;";
    public static final String XML_SPECIAL_CHAR3 = "&gt;";
    public static final String XML_SPECIAL_CHAR4 = "&#10;";
    public static final String XML_SPECIAL_CHAR5 = "&apos;";
    /**
     * "&amp;" is listed last. If the pairs are applied in index order, decoding it last turns
     * "&amp;lt;" into the text "&lt;" rather than "<".
     */
    public static final String XML_SPECIAL_CHAR6 = "&amp;";

    /**
     * Replacing each XML_SPECIAL_CHARN with this literal turns "a&lt;b&gt;" into "a<b>", using
     * pairs 2 and 3.
     */
    public static final String XML_SPECIAL_CONVETED_CHAR1 = "\"";
    public static final String XML_SPECIAL_CONVETED_CHAR2 = "<";
    public static final String XML_SPECIAL_CONVETED_CHAR3 = ">";
    public static final String XML_SPECIAL_CONVETED_CHAR4 = "\n";
    public static final String XML_SPECIAL_CONVETED_CHAR5 = "'";
    public static final String XML_SPECIAL_CONVETED_CHAR6 = "&";

    public static final String INPUT_SOURCE_NAME = "inputSourceName";


    public static final String SNS_IMAGE_URI = "sns_image_uri";
    /**
     * TARGET_SECURED_KEY holds the same "securedKey" text.
     */
    public static final String SECURED_KEY = "securedKey";

    public static final String SRC_INDEX = "sourceIndex";
    public static final String START_INDEX = "startindex";
    public static final String SELECT_DEVICE = "select_device";

    /**
     * Evaluated once at class initialization. The File from getExternalStorageDirectory becomes
     * its path text, and "/LGSmartTV/" is appended. The result ends in a slash, so a file name can
     * be appended directly. A storage location change after class load is not seen.
     */
    public static final String PATH_SNS_CAPTURE_IMAGE = Environment.getExternalStorageDirectory() + "/LGSmartTV/";

    public static final String TARGET_CONTEXT_UI = "context_ui";
    public static final String TARGET_SCREEN_IMAGE = "screen_image";
    public static final String TARGET_CUR_CHANNEL = "cur_channel";
    public static final String TARGET_CHANNEL_LIST = "channel_list";
    public static final String TARGET_SECURED_KEY = "securedKey";

    public static final String GARBAGE_CHANNEL_ITEM_MINOR = "65535";

    /**
     * The only non-final field in the class. It stays null until some code assigns it, and every
     * reader sees the one shared static value.
     */
    public static String PATH_STREAMING_AUTH_KEY;

    /**
     * Same text as STREAMING_DEVICE.
     */
    public static final String DEVICE = "device";

}
