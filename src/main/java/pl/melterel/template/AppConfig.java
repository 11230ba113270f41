/*
 * Loads app-wide settings once from the raw XML resource R.raw.config on a background AsyncTask
 * and serves them through static getters, next to fixed compile-time flags. The SAX handler also
 * stores the values it reads, and it is published to the shared static field only after parsing
 * ends. The getters read that field directly, so they may be called only after initAsync or
 * checkConfig has called its listener.
 */
package pl.melterel.template;

import android.content.Context;
import android.os.AsyncTask;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import pl.brinoren.R;

public class AppConfig 
{
	public static final boolean debugLog = false;
	public static final boolean isFromSamsungStore = false;
	public static final boolean secure = true;
	public static final boolean publicStorage = false;
	public static final boolean genPdfThumbs = true;
	public static final boolean genEpubThumbs = true;
	public static final boolean facebook = true;
	/**
	 * Volatile so the object written on the background thread is visible to the main thread; null
	 * until the first parse has finished.
	 */
	private static volatile AppConfigParser parser = null;
	
	/**
	 * SAX handler and value store in one: each item element's trimmed text goes to the field
	 * selected by its name attribute. Unknown names are ignored, and items missing from the file
	 * leave nulls, false or 0.
	 */
	private static class AppConfigParser extends DefaultHandler
	{
		public String senderId;
		public String publicKey;
		public String appName;
		public String paperTitle;
		public String serverApp;
		public String supportEmail;
		public boolean loginEnabled;
		public boolean subscriptionEnabled;
		public boolean pushEnabled;
		public int startupColor;
		public String resetPassUrl;
		public boolean loginUserOnly;
		public String privacyPolicyUrl;
		
		private String name;
		/**
		 * Collects an element's text, which SAX may deliver in several character chunks.
		 */
		private StringBuilder valBuild = new StringBuilder(Consts.VALUE_SIZE);
		
		public AppConfigParser()
		{
			super();
		}
		
		public void startElement(final String uri, String localName, String qName, 
				final Attributes attributes)
				throws SAXException 
		{
			// Cleared at every start tag, so an element's value is only the text after its last
			// start tag.
			valBuild.setLength(0);
			// Only item elements set the name; other elements keep the name of the previous item.
			if (qName.equals("item"))
				name = attributes.getValue("name");
		}
		
		@Override
		public void characters(char ch[], int start, int length)
				throws SAXException 
		{
			valBuild.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException 
		{
			// Trimming removes the file's indentation and line breaks around the value.
			String value = valBuild.toString().trim();
			if (qName.equals("item"))
			{
				switch (name)
				{
					case "config_sender_id":
						senderId = value;
						break;
					case "config_public_key":
						publicKey = value;
						break;
					case "config_app_name":
						appName = value;
						break;
					case "config_paper_title":
						paperTitle = value;
						break;
					case "config_server_app":
						serverApp = value;
						break;
					case "config_support_email":
						supportEmail = value;
						break;
					case "config_login_enabled":
						// Flags are true only for the word true in any case: "TRUE" gives true,
						// "yes" or "1" give false.
						loginEnabled = value.toLowerCase().equals("true");
						break;
					case "config_subscription_enabled":
						subscriptionEnabled = value.toLowerCase().equals("true");
						break;
					case "config_push_enabled":
						pushEnabled = value.toLowerCase().equals("true");
						break;
					case "config_startup_color":
						// The value is hex without a prefix, e.g. "336699" gives 0x336699. The top
						// byte is 0, so it becomes 0xFF336699. "00336699" ends up opaque as well.
						// Read as a long, so an alpha of 0x80 or more fits.
						startupColor = (int) Long.parseLong(value, 16);
						// no alpha given: make the color opaque
						if ((startupColor >> 24) == 0)
							startupColor |= 0xff000000;
						break;
					case "config_reset_pass_url":
						resetPassUrl = value;
						break;
					case "config_login_user_only":
						loginUserOnly = value.toLowerCase().equals("true");
						break;
					case "config_privacy_policy_url":
						privacyPolicyUrl = value;
						break;
				}
			}
		}
	}
	
	/**
	 * Parses the config on a background thread. The listener runs on the main thread when parsing
	 * is done, or at once if already loaded. Calls made before the first parse ends each start
	 * their own parse: the parser is published only once it has read the config.
	 */
	public static void initAsync(final Context context, final TaskListener listener)
	{
		if (parser == null)
		{
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params) 
				{
					// Parses into a fresh object, so readers never see one that is still being
					// filled.
					AppConfigParser loading = new AppConfigParser();
					try 
					{
						SAXParser sax = SAXParserFactory.newInstance().newSAXParser();
						InputStream inp = context.getResources().openRawResource(R.raw.config);
						sax.parse(inp, loading);
						inp.close();
					} catch (ParserConfigurationException e) {
					} catch (IOException e) {
					} catch (SAXException e) {}
					// Published even when parsing failed, so items not reached keep their default
					// values.
					parser = loading;
					return null;
				}
				
				@Override
				protected void onPostExecute(Void res)
				{
					// onPostExecute runs on the main thread, so listeners may touch views.
					if (listener != null)
						listener.onFinished();
				}
			};
			task.execute();
		}
		else if (listener != null)
			listener.onFinished();
	}

	/**
	 * Maps MotionEvent action codes to their constant names; other codes come back as decimal. A
	 * second pointer going down has pointer index 1 in the high bits, 0x105 = 261, so it prints
	 * "261" and not ACTION_POINTER_DOWN.
	 */
	public static String getMotionActionDescription(int action)
	{
		String resStr;
		switch (action) 
		{
		case MotionEvent.ACTION_DOWN:
			resStr = "ACTION_DOWN";
			break;
			
		case MotionEvent.ACTION_UP:
			resStr = "ACTION_UP";
			break;
			
		case MotionEvent.ACTION_MOVE:
			resStr = "ACTION_MOVE";
			break;
			
		case MotionEvent.ACTION_CANCEL:
			resStr = "ACTION_CANCEL";
			break;

		case MotionEvent.ACTION_OUTSIDE:
			resStr = "ACTION_OUTSIDE";
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:
			resStr = "ACTION_POINTER_DOWN";
			break;
			
		case MotionEvent.ACTION_POINTER_UP:
			resStr = "ACTION_POINTER_UP";
			break;
			
		default:
			resStr = String.valueOf(action);
			break;
		}
		return resStr;
	}
	
	public static String getSenderId()
	{
		return parser.senderId;
	}
	
	public static String getPublicKey()
	{
		return parser.publicKey;
	}
	
	public static String getAppName()
	{
		return parser.appName;
	}
	
	public static String getPaperTitle()
	{
		return parser.paperTitle;
	}
	
	public static String getServerApp()
	{
		return parser.serverApp;
	}
	
	public static String getSupportEmail()
	{
		return parser.supportEmail;
	}
	
	public static boolean isLoginEnabled()
	{
		return parser.loginEnabled;
	}
	
	public static boolean isSubscriptionEnabled()
	{
		return parser.subscriptionEnabled;
	}
	
	public static boolean isPushEnabled()
	{
		return parser.pushEnabled;
	}
	
	/**
	 * Always an ARGB value with nonzero alpha when set from the config, since the parser makes
	 * alpha-less colors opaque.
	 */
	public static int getStartupColor()
	{
		return parser.startupColor;
	}
	
	public static String getResetPassUrl()
	{
		return parser.resetPassUrl;
	}
	
	public static boolean isLoginUserOnly()
	{
		return parser.loginUserOnly;
	}
	
	public static String getPrivacyPolicyUrl()
	{
		return parser.privacyPolicyUrl;
	}
	
	/**
	 * Has the same effect as initAsync: parses only while nothing is published, otherwise calls
	 * the listener at once.
	 */
	public static void checkConfig(Context context, TaskListener listener)
	{
		if (parser == null)
			initAsync(context, listener);
		else if (listener != null)
			listener.onFinished();
	}
}
