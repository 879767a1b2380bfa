/*
 * Builds parameter maps and sends them to Adobe Mobile Analytics. Screen views go through
 * trackState, while the three click methods all funnel into sendWidgetClick, which sends a "widget
 * click" action. Both paths start from createBaseParams, which adds fixed app fields plus device
 * fields read from the static managers and the device id that init stores. init should run first:
 * until it does, the device id stays "0000", and carrier and connection type are sent as "Uknown".
 * The OmnitureScreen constants supply the section, app section, hierarchy and state values each
 * screen reports.
 */
package com.symetia.products.telstraone.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.adobe.mobile.Analytics;
import com.symetia.products.telstraone.SymetiaApp;
import com.symetia.products.telstraone.db.data.OmnitureScreen;

import java.util.HashMap;

public class OmnitureTracker {
	private static final String TAG = OmnitureTracker.class.getSimpleName();
    private static TelephonyManager telephonyManager;
    private static ConnectivityManager connectivityManager;
    /**
     * Sent as device.id until init replaces it with SymetiaApp.getDeviceUuid().
     */
    private static String deviceId = "0000";
    /**
     * Shared across calls. Every path in createBaseParams overwrites it before it is read, so the
     * value sent reflects the network at that moment.
     */
    private static String connectionType = "Uknown";
    /**
     * Sent as app.version. It is a fixed string, so changing the reported version means editing
     * this constant.
     */
    private static final String APP_VERSION = "5.1.7";
    
    public static final OmnitureScreen rootScreen = new OmnitureScreen("", "BM|Boost|BoostMobile", "BM:Boost:BoostMobile");
    public static final OmnitureScreen menuScreen = new OmnitureScreen("menu", "BM|Boost|BoostMobile|menu", "BM:Boost:BoostMobile:menu");
    public static final OmnitureScreen menuSportScreen = new OmnitureScreen("menu", "sport", "BM|Boost|BoostMobile|menu|sport", "BM:Boost:BoostMobile:menu:sport");
    public static final OmnitureScreen menuNewsScreen = new OmnitureScreen("menu", "news", "BM|Boost|BoostMobile|menu|news", "BM:Boost:BoostMobile:menu:news");
    public static final OmnitureScreen recommendedScreen = new OmnitureScreen("recommended", "BM|Boost|BoostMobile|recommended", "BM:Boost:BoostMobile:recommended");
    public static final OmnitureScreen myDeviceScreen = new OmnitureScreen("mydevice", "BM|Boost|BoostMobile|mydevice", "BM:Boost:BoostMobile:mydevice");
    /**
     * Same arguments as myDeviceScreen and the next constant, so all three report identically.
     */
    public static final OmnitureScreen myDeviceSecondaryScreen = new OmnitureScreen("mydevice", "BM|Boost|BoostMobile|mydevice", "BM:Boost:BoostMobile:mydevice");
    public static final OmnitureScreen myDeviceTertiaryScreen = new OmnitureScreen("mydevice", "BM|Boost|BoostMobile|mydevice", "BM:Boost:BoostMobile:mydevice");
    public static final OmnitureScreen surveyScreen = new OmnitureScreen("survey", "BM|Boost|BoostMobile|Survey", "BM:Boost:BoostMobile:Survey");
    public static final OmnitureScreen aboutScreen = new OmnitureScreen("about", "BM|Boost|BoostMobile|about", "BM:Boost:BoostMobile:about");
    public static final OmnitureScreen weatherScreen = new OmnitureScreen("weather", "BM|Boost|BoostMobile|weather", "BM:Boost:BoostMobile:weather");
    public static final OmnitureScreen weatherDetailScreen = new OmnitureScreen("weather", "detail", "BM|Boost|BoostMobile|weather|detail", "BM:Boost:BoostMobile:weather:detail");
    public static final OmnitureScreen weatherAddScreen = new OmnitureScreen("weather", "add", "BM|Boost|BoostMobile|weather|add", "BM:Boost:BoostMobile:weather:add");
    public static OmnitureScreen npsScreen = new OmnitureScreen("nps", "BM|Boost|BoostMobile|nps", "BM:Boost:BoostMobile:bps");
    public static final OmnitureScreen onboardSplashScreen = new OmnitureScreen("onboardsplash", "BM|Boost|BoostMobile|welcome", "BM:Boost:BoostMobile:welcome");
    public static final OmnitureScreen onboardPage2Screen = new OmnitureScreen("onboardpage2", "BM|Boost|BoostMobile|mydevice_help", "BM:Boost:BoostMobile:mydevice_help");
    public static final OmnitureScreen onboardPage3Screen = new OmnitureScreen("onboardpage3", "BM|Boost|BoostMobile|content_help", "BM:Boost:BoostMobile:content_help");
    public static final OmnitureScreen onboardFinalScreen = new OmnitureScreen("onboardfinal", "BM|Boost|BoostMobile|navigation_help", "BM:Boost:BoostMobile:navigation_help");
    public static final OmnitureScreen widgetMyDeviceScreen = new OmnitureScreen("widget_mydevice", "BM|Boost|BoostMobile|widget_mydevice", "BM:Boost:BoostMobile:widget_mydevice");
    public static final OmnitureScreen widgetWeatherScreen = new OmnitureScreen("widget_weather", "BM|Boost|BoostMobile|widget_weather", "BM:Boost:BoostMobile:widget_weather");
    public static final OmnitureScreen widgetNewsScreen = new OmnitureScreen("widget_news", "BM|Boost|BoostMobile|widget_news", "BM:Boost:BoostMobile:widget_news");
    public static final OmnitureScreen widgetSportScreen = new OmnitureScreen("widget_sport", "BM|Boost|BoostMobile|widget_sport", "BM:Boost:BoostMobile:widget_sport");
    public static OmnitureScreen widgetShortcutScreen = new OmnitureScreen("widget_shortcut","BM|Boost|BoostMobile|widget_shortcut","BM:Boost:BoostMobile:widget_shortcut");


    /**
     * trackWidgetClick sends each constant's trackingName as widget.name.
     */
    public enum AnalyticsAction {
        // Recommended
        CLICK_RECOMMENDED("recommended"),
        
        // Weather
        CLICK_WEATHER_LOCATION("weatherlocation"),
        CLICK_WEATHER_HERO("weatherhero"),
        CLICK_WEATHER_WARNING("weatherwarning"),
        CLICK_WEATHER_ADD("weatheradd"),
        CLICK_WEATHER_DELETE("weatherdelete"),
        CLICK_WEATHER_DELETE_CONFIRM("weatherdeleteconfirm"),
        CLICK_WEATHER_DELETE_CANCEL("weatherdeletecancel"),

        CLICK_BUTTON("clickbutton"),
        
        // News/Sport
        CLICK_NEWS_ARTICLE("news"),
        CLICK_SPORT_ARTICLE("sport"),
    
        // About
        CLICK_ABOUT_SECTION("aboutsection"),
            
        // Widgets
        CLICK_NEWS_WIDGET("newswidget"),
        CLICK_SPORT_WIDGET("sportwidget"),
        CLICK_MYDEVICE_WIDGET("mydevicewidget"),
        CLICK_WEATHER_WIDGET("weatherwidget"),
        CLICK_SHORTCUT_WIDGET("shortcutwidget"),

        // Generic
        CLICK_BACK("back"),
        
        // Menu
        MENU_OPEN("menuopen"),
        CLICK_MENU_ITEM("clickmentitem"),
        MENU_SELECT_SCREEN("menuselectscreen"),
        MENU_EXPAND_SECTION("menuexpandsection"),
        MENU_COLLAPSE_SECTION("menucollapsesection"),

        CLICK_RECHARGE("recharge"),
        CLICK_HISTORY("history");

        public final String trackingName;
        AnalyticsAction(String trackingName) {
        	this.trackingName = trackingName;
        }
    }

    /**
     * The application context must be a SymetiaApp, or the cast below throws ClassCastException.
     * Calling init again replaces the managers and the device id.
     */
    public static void init(Context c) {
    	// getSystemService can return null for either service; createBaseParams checks both fields
    	// before using them.
    	telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
    	connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	Context appC = c.getApplicationContext();
    	deviceId = ((SymetiaApp)appC).getDeviceUuid();
    }
    
    public static void trackWidgetClick(OmnitureScreen analyticsScreen, AnalyticsAction analyticsAction, String detail) {
    	// Enum-based variant; trackClick below takes the same screen but a free-form action
    	// string.
    	sendWidgetClick(analyticsScreen.section, analyticsScreen.appSection, analyticsAction.trackingName, detail);
    }
    
    public static void trackClick(OmnitureScreen analyticsScreen, String action, String detail) {
    	sendWidgetClick(analyticsScreen.section, analyticsScreen.appSection, action, detail);
    }
        
    public static void trackAction(String screenName, String action, String detail) {
    	// Used when there is no OmnitureScreen: the given name goes into pageinfo.section and the
    	// app section is sent empty.
    	sendWidgetClick(screenName, "", action, detail);
    }
    
    /**
     * Every click entry point ends here. Each click is sent as one "widget click" action whose map
     * carries the screen, action name (widget.name) and detail (widget.click) on top of the base
     * fields.
     */
    private static void sendWidgetClick(String screenName, String appSection, String action, String detail) {
    	HashMap<String,Object> map = createBaseParams();
    	map.put("pageinfo.section", screenName);
    	map.put("pageinfo.appsection", appSection);
    	map.put("widget.name", action);
    	map.put("widget.click", detail);
    	
    	Analytics.trackAction("widget click", map);
    }
    
    public static void trackScreenView(OmnitureScreen analyticsScreen) {
    	HashMap<String,Object> map = createBaseParams();
    	map.put("pageinfo.section", analyticsScreen.section);
    	map.put("pageinfo.appsection", analyticsScreen.appSection);
    	map.put("pageinfo.hierarchy", analyticsScreen.hierarchy);
    	
    	// Unlike clicks, a screen view adds pageinfo.hierarchy and is sent as a state named by the
    	// screen's state string, not as an action.
    	Analytics.trackState(analyticsScreen.state, map);
    }
    
    private static HashMap<String,Object> createBaseParams() {

            // A new map on each call, so keys added for one event never appear in another.
            HashMap<String,Object> map = new HashMap<>();

        // App settings
        map.put("pageinfo.division", "BM");
        map.put("pageinfo.subdivision", "Boost");
        map.put("pageinfo.site", "BoostMobile");
        map.put("pageinfo.server", "Boost BoostMobile Android App");
        map.put("app.type", "AndroidApp");
        map.put("app.version", APP_VERSION);
        
        // Device settings
        map.put("device.os", Build.VERSION.RELEASE);
        map.put("device.id", deviceId);
        
        // Null before init runs, in which case the placeholder carrier is sent.
        if(telephonyManager != null) {
        	map.put("device.carrier",telephonyManager.getNetworkOperatorName());
        } else {
        	map.put("device.carrier","Uknown");
        } 
        if(connectivityManager != null) {
        	try {
	        	// Any exception in this block is caught below and reported as an unknown
	        	// connection. That includes a SecurityException if network-state permission is
	        	// missing, or a NullPointerException from a null telephonyManager.
	        	NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
	        	// With no active network, for example in airplane mode, the placeholder is sent.
	        	if(activeNetwork == null) {
	        		connectionType = "Uknown";
	        	} else {
		    		// Only TYPE_MOBILE is tested: a mobile link gives "3G", or "Roaming" when the
		    		// telephony manager reports roaming. Every other link type, Ethernet or
		    		// Bluetooth included, is reported as "Wifi".
		    		boolean connectedOn3g = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
		    		boolean roaming = telephonyManager.isNetworkRoaming();
		    		if(connectedOn3g) {
		    			if(!roaming){
		    				connectionType = "3G";
		    			} else {
		    				connectionType = "Roaming";
		    			}
		    		} else {
		    			connectionType = "Wifi";
		    		}
	        	}
        	} catch(Exception e) {
				Log.w(TAG, "Unable to retrieve active network currently - showing current network as unknown.");
        		connectionType = "Uknown";
        	}
        } else {
        	connectionType = "Uknown";
        }
 
        map.put("device.connectiontype", connectionType);
        
        // Default
        map.put("user.subscriberstatus", "subscriber");
        // This and user.subscriberstatus are fixed for every event rather than derived from any
        // state.
        map.put("pageinfo.view", "CustomPageView");
		
		return map;
    }
}
