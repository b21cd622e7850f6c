/*
 * Static wrapper over FlurryAgent that supplies the API key when opening sessions and maps app
 * events to fixed event name strings. Sessions are opened with onStartSession and closed with
 * onEndSession for the same Context, and onEvent logs only the event name, with no parameters.
 */
package com.renvovia.audiotraffichills.flurry;

import android.content.Context;

import com.flurry.android.FlurryAgent;

public class FlurryAnalyticsWrapper {
    
    private static final String API_KEY = "YOUR_FLURRY_API_KEY";
    
    /**
     * Each constant carries the exact string sent to Flurry, so renaming a constant leaves
     * reported data unchanged but editing its string does not.
     */
    public enum FlurryEvent {
        START("StartBtnClicked"),
        STOP("StopBtnClicked"),
        FB_SHARE("FbShareBtnClicked"),
        TWITTER("TwitterBtnClicked"),
        CELL_SELECTED("CellSelected"),
        BACK_FROM_LOCATION("BackFromLocationScreenClicked"),
        LOCATION_SELECTED("LocationSelected");
        
        private String eventName;
        
        private FlurryEvent(String eventName) {
            this.eventName = eventName;
        }
        
        public String getEventName() {
            return eventName;
        }
    }

    public static void onStartSession(Context context) {
        FlurryAgent.onStartSession(context, API_KEY);
    }
    
    public static void onEndSession(Context context) {
        FlurryAgent.onEndSession(context);
    }
    
    public static void onEvent(FlurryEvent event) {
        FlurryAgent.onEvent(event.getEventName());
    }
}
