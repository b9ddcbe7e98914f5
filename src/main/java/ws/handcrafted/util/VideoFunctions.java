package ws.handcrafted.util;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoFunctions {
	
    public static final String TIME = "Time";
    public static final String HOURS = "hours";
    public static final String MINUTES = "minutes";
    public static final String SECONDS = "seconds";

	/**
	 * Gets the video starting timestamp for the given jsonObject
	 * 
	 * @param 	jObj	JsonObject containing technique details
	 * @return	int		Returns the starting time in milliseconds
	 */
    public static int seekTo(JSONObject jObj){
    		
		// Example: minutes 2 and seconds 5 give 125 s, which becomes 125000 ms. More than about
		// 596 hours overflows int.
		int offset = 0;
    	try {
			JSONObject video = jObj.getJSONObject("Video");
	        	
			if(video.has(TIME)){

				JSONObject time = video.getJSONObject(TIME);
				if(time.has(HOURS)){
					offset += time.getInt(HOURS) * 60 * 60; 									//seconds
				}
				if(time.has(MINUTES)){
					offset += time.getInt(MINUTES) * 60;										//seconds
				}
				if(time.has(SECONDS)){
					offset += time.getInt(SECONDS);												//seconds
				}
				offset = offset *1000;															//milliseconds
			} 
			
		} catch (JSONException e) {
			// A missing "Video" or a non-integer field makes playback start from the beginning.
			offset = 0;
		}
		
		return offset;
	}

}
