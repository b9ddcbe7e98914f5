package ws.handcrafted.fragments;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import org.json.JSONObject;

import ws.handcrafted.AppConfig;
import ws.handcrafted.Resource;
import ws.handcrafted.util.Log;
import ws.handcrafted.util.VideoFunctions;

/**
 * Plays the selected item's video. In play-all mode, each completion advances to the next item and
 * plays it in the same view.
 */
public class VideoFragment extends Fragment{


	public static final String FRAGMENT_TAG = "DETAIL";

	private boolean mAutoStart = true;
	private MediaPlayer mMediaPlayer;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(Resource.layout(getActivity(),"fragment_video"), container, false);
        final VideoView videoView = (VideoView ) v.findViewById(Resource.id(getActivity(),"video_videoView"));

        
        /*
         * Once the media player is prepared, start playback whenever a seek completes,
         * so a video that begins at an offset starts after seeking to it.
         */
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						mp.start();
						
					}
				});
				
			}
		});
        
        
        
        //This is the playing of the individual Technique Video
    	MediaController mediaController = new MediaController(getActivity());
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // The view is passed in because getView() still returns null until onCreateView has
        // returned.
        playVideo(videoView, mAutoStart);
        
        
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				
				if (AppConfig.getInstance().getPlayAll()) {
					AppConfig.getInstance().incrementPosition();
	                try{
	                	AppConfig.getInstance().setSelectedJsonItem(AppConfig.getInstance().getTechniqueRow(getActivity().getBaseContext()));
	                } catch (Exception ex) {
	                    Log.e("=== Error setting current technique row ===");
	                    ex.printStackTrace();
	                }
					// A null view makes playVideo look the view up through getView() and install
					// the prepared listener again.
					playVideo(null, true);
				} else {
					//if not tablet (and not playing all) navigate up
					if(videoView.getRootView().findViewById(Resource.id(getActivity(),"main_fragmentTabletContainer")) == null){
						//not a tablet, go back to parent activity
						NavUtils.navigateUpFromSameTask(getActivity());				
					} 					
				}
			}
		});
        
        return v;

  
        
    }
	
	/**
	 * A null videoView is looked up from the fragment's view, so this must run only after
	 * onCreateView has returned. If there is no current item, or it has no "Video", playback
	 * stops; without the tablet container it also navigates up when a parent activity exists.
	 */
	public void playVideo(VideoView videoView, boolean autostart){
		
		JSONObject current		= AppConfig.getInstance().getSelectedJsonItem();
		// Only used for logging.
		boolean    currentItemNull = (current == null ? true : false);
		Log.d("======>VideoFragment Starting playing of video - Current Item:" + currentItemNull);
        String video = null;
		if(videoView == null){
		
	        videoView = (VideoView ) getView().findViewById(Resource.id(getActivity(),"video_videoView"));
	        
	        /*
	         * Once the media player is prepared, start playback whenever a seek completes,
	         * so a video that begins at an offset starts after seeking to it.
	         */
	        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
						
						@Override
						public void onSeekComplete(MediaPlayer mp) {
							mp.start();
							
						}
					});
					
				}
			});
	        
		}

		// A JSONException from a missing "File Name" is printed here. video then stays null, so
		// nothing is played.
		try {
			current		=  AppConfig.getInstance().getSelectedJsonItem();
			if (current != null && current.has("Video")) {
				
				
		        video			= current.getJSONObject("Video").getString("File Name");
			}else{
				//no current video left: stop playback.
				//      If this is a tablet then you will still be on the main activity,
				//  	otherwise navigate back to the parent activity if there is one.
				if(videoView.getRootView().findViewById(Resource.id(getActivity(),"main_fragmentTabletContainer")) == null){
					//not a tablet
					Log.d("======>VideoFragment No current video - stopPlayback");
					videoView.stopPlayback();
					if(	NavUtils.getParentActivityIntent(getActivity()) != null){
						NavUtils.navigateUpFromSameTask(getActivity());
					}
				} else {
					videoView.stopPlayback();
				}
				return; 
			}
			
				
		} catch(Exception exception) {
			exception.printStackTrace();
		}
		
		if(videoView == null){
	        videoView = (VideoView ) getView().findViewById(Resource.id(getActivity(),"video_videoView"));
		}
				
		if(video != null){
	        //Build the URI of the video for the current jsonItem:
			//a raw resource on Amazon devices, otherwise the zip file content provider
			if(AppConfig.isAmazonDevice()){
				
				// Raw resources are addressed by name without an extension, so "guard.mp4" becomes
				// "guard" and "a.b.mp4" becomes "a.b". A name that starts with "." is left whole.
				if (video.indexOf(".") > 0) {
					video = video.substring(0, video.lastIndexOf("."));
				}
				
				String packageName = getActivity().getApplicationContext().getPackageName();
				Uri AmazonVideoUri = Uri.parse("android.resource://"+ packageName + "/raw/" + video);
				Log.d("=========> Amazon Video File URL:" + AmazonVideoUri.toString());
		        videoView.setVideoURI(AmazonVideoUri);
	       
			} else {
		        Uri CONTENT_URI = Uri.parse("content://"+ Resource.zipFileContentProviderAuth(getActivity()));
		        String finalUri = CONTENT_URI + "/" + video;
				videoView.setVideoURI(Uri.parse(finalUri));
			}
			
	        
	        if(current == null){
	        	Log.d("No current JSON Object in memory, exiting VideoView");
	        	
	        }else if(autostart){
	        	
	            Log.d("======>VideoFragment - Calling seekTo - Current" + current);
	        	int offset = VideoFunctions.seekTo(current);
	        	// An offset of 0 starts at once. Otherwise playback starts from the
	        	// OnSeekCompleteListener that was installed when the player was prepared. When
	        	// autostart is false, the URI is set but nothing starts.
	        	if(offset == 0){
		            Log.d("======>VideoFragment - Calling start - Current" + offset);
		        	videoView.start();
	        	} else {
	        		//playback starts from the OnSeekCompleteListener set above
		            Log.d("======>VideoFragment - Calling seekTo - Current" + offset);
	        		videoView.seekTo(offset);
	        	}
	        }
		}

	}
	
	/**
	 * Read only in onCreateView, so a change affects only views created afterwards.
	 */
	public void setAutoStart(boolean autoStart){
		
		mAutoStart = autoStart;
	}
	
	public boolean getAutoStart(){
		
		return mAutoStart;
	}
	
	

}
