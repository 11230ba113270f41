/*
 * Holds the string and integer constants shared across the program, so that every user of a key,
 * name, request method or code refers to the same value. It contains no logic, and the integer
 * groups below are independent numbering schemes.
 */
package pl.melterel.template;

public class Consts
{
	/**
	 * Preference-related names; each is a plain string, so changing a value changes what every
	 * reader and writer of that name looks up.
	 */
	public static final String PREF_DEFAULT = "Default";
	public static final String PREF_KEY_DEFAULT_SET = "DefaultSet";
	public static final String PREF_KEY_DEFAULT_HACC_SET = "DefaultHAccSet";
	
	public static final String KEY_SOUND = "sound";
	public static final String KEY_ALERT = "alert";
	/**
	 * Checker.startApp uses these two as the Intent extra names for the notification text and id
	 * passed to MainActivity.
	 */
	public static final String KEY_NOTIFICATION_TEXT = "notification_text";
	public static final String KEY_NOTIFICATION_ID = "notification_id";
	public static final String KEY_NEW_ISSUE = "ni";
	public static final String PREF_KEY_UDID = "Udid";
	
	public static final String PREF_GLOBAL = "Global";
	public static final String PREF_KEY_FIRST_START = "FirstStart";
	
	
	public static final String PREF_LOGS = "PREF_LOGS";
	public static final String PREF_SENT_LOGS = "SentLogs";
		
	public static final String PREF_AUTHORIZATION = "Authorization";
	public static final String PREF_AUTH_KEY_EMAIL = "AuthEmail";
	public static final String PREF_AUTH_KEY_PASS = "AuthPass";
	
	public static final String PREF_STAT = "PREF_STAT";
	public static final String PREF_HACC = "PREF_HACC";
	
    public static final String PREF_GCM = "GCM";
    public static final String PREF_REGISTRATIONID_SENT = "RegistrationIdSent";
    
    public static final String PREF_ANIM = "PREF_ANIM";
	
	public static final String PREF_NEED_REFRESH = "NeedRefresh";
	
	public static final String PREF_KEY_DELETE_THUMBS = "DeleteThumbs";
	
	public static final int CONNECT_COUNT = 2;
	
	public static final int VALUE_SIZE = 300;
	
	/**
	 * Bounds for text size values; nothing here enforces them.
	 */
	public static final int MIN_TEXT_SIZE = 0;
	public static final int MAX_TEXT_SIZE = 4;
	
	public static final String PREF_KEY_TEXT_SIZE = "TextSize";
	
	/**
	 * Standard HTTP method names.
	 */
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
		
	/**
	 * An absolute http address kept as a constant.
	 */
	public static final String HELP_URL = "http://www.help-site.example/app/pomoc/Android";
	
	/**
	 * Error codes numbered 1 to 27 without gaps, each distinct within this group.
	 */
	public static final int ERROR_CONNECT = 1;
	public static final int ERROR_CONNECT_FATAL = 2;
	public static final int ERROR_CONNECT_FILE = 3;
	public static final int ERROR_ISSUE_LIST = 4;
	public static final int ERROR_ISSUE_LIST_FILE = 5;
	public static final int ERROR_ISSUE_CHANGES = 6;
	public static final int ERROR_ISSUE_CHANGES_FILE = 7;
	public static final int ERROR_DATA = 8;
	public static final int ERROR_DATA_FILE = 9;
	public static final int ERROR_PURCHASE_LIST	= 10;
	public static final int ERROR_PURCHASE_LIST_FILE = 11;
	public static final int ERROR_NO_CONTENT = 12;
	public static final int ERROR_ISSUE_PREVIEW = 13;
	public static final int ERROR_LOAD = 14;
	public static final int ERROR_BANNER = 15;
	public static final int ERROR_NOTIFY = 16;
	public static final int ERROR_NOTIFY_FILE = 17;
	public static final int ERROR_CHECK = 18;
	public static final int ERROR_CHECK_FILE = 19;
	public static final int ERROR_AUTHORIZE = 20;
	public static final int ERROR_AUTHORIZE_FILE = 21;
	public static final int ERROR_VERIFY = 22;
	public static final int ERROR_PURCHASE = 23;
	public static final int ERROR_PRICES = 24;
	public static final int ERROR_NO_NETWORK = 25;
	public static final int ERROR_PURCHASE_SETUP = 26;
	public static final int ERROR_QUERY_PRICES = 27;
	
	/**
	 * These reuse the authorize values, so a deauthorize error cannot be told apart from an
	 * authorize error by its code, and a switch cannot hold both as separate case labels.
	 */
	public static final int ERROR_DEAUTHORIZE = ERROR_AUTHORIZE;
	public static final int ERROR_DEAUTHORIZE_FILE = ERROR_AUTHORIZE_FILE;
	
	/**
	 * Action codes 1 to 6; they share numbers with the error and message codes, so a value only
	 * has meaning alongside its group.
	 */
	public static final int ACT_LOGIN							= 1;
	public static final int ACT_BUY_SUBS							= 2;
	public static final int ACT_RESTORE_PURCHASE					= 3;
	public static final int ACT_DELETE_ISSUE						= 4;
	public static final int ACT_GET_ISSUE							= 5;
	public static final int ACT_UPDATE_ISSUE						= 6;	
	
	/**
	 * Message codes 1 to 3, likewise overlapping the other integer groups.
	 */
	public static final int MSG_TIMER		= 1;
	public static final int MSG_SHARP_DELAY = 2;
	public static final int MSG_READY		= 3;
	
	public static final String INDEXES = "indexes";
	
	/**
	 * Paired keys for pdf and art, each with a show-index and a current entry.
	 */
	public static final String PDF_SHOW_INDEX = "pdfShowIndex";
    public static final String PDF_CURRENT = "pdfCurrent";
    public static final String ART_SHOW_INDEX = "artShowIndex";
    public static final String ART_CURRENT = "artCurrent";
    
    public static final String DISCONNECTED = "disconnected";
    
    public static final String ITEM_TYPE_SUBSCRIPTION = "subs";
    public static final String ITEM_TYPE_INAPP = "inapp";
    
    /**
     * Banner keys come as horizontal and vertical pairs, with one url and one loaded flag per
     * orientation.
     */
    public static final String PREF_BANNER = "Banner";
    public static final String PREF_HOR_BANNER_URL = "HorBannerUrl";
    public static final String PREF_VERT_BANNER_URL = "VertBannerUrl";
    public static final String PREF_HOR_BANNER_LOADED = "HorBannerLoaded";
    public static final String PREF_VERT_BANNER_LOADED = "VertBannerLoaded";
}
