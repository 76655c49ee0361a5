/*
 * Static helpers that take comma-separated string arguments and act on the single clocks activity
 * stored in mActivity. They reposition, show or hide the banner ad layer, turn keyword expressions
 * into screen coordinates, play or measure sounds from the app assets, and answer a few text
 * commands. Banner changes have two parts: layout changes are posted through clocks.changeMargin,
 * and visibility changes are posted as messages to handler. An AndroidHelper must be constructed
 * first, because every static method dereferences mActivity.
 */
package ru.dalnoto.clocks;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.RelativeLayout;

import java.io.IOException;

import org.nfunk.jep.JEP;

public class AndroidHelper {
	public final static int HIDE_ADS = 0;
	public final static int SHOW_ADS = 1;	
	/**
	 * The one sound started by playSoundFile; each new call stops and releases it first, so this
	 * field tracks at most one player.
	 */
	static MediaPlayer player;
	
	/**
	 * Static and set only by the constructor; clocks.onCreate creates the helper before anything
	 * else, so the static calls find the activity.
	 */
	static clocks mActivity;
	public AndroidHelper(clocks activity){
		mActivity = activity;
	}
	public static void openUri(String uri){
		Log.d("AndroidHelper::openUri", uri);
    	Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));
		mActivity.startActivity(intent);
	}
	@SuppressLint("HandlerLeak")
	public static Handler handler = new Handler() {
	    @Override
	    @SuppressLint("NewApi")
		public void handleMessage(Message msg) {
	    	Log.d("AndroidHelper", "call handleMessage "+msg.what);
	    	switch(msg.what){
	    	case SHOW_ADS:
				mActivity.adLayout.setVisibility(RelativeLayout.VISIBLE);
	    		break;
	    	case HIDE_ADS:
	    		// The layer is first pushed up by a top margin of -500 at scale 1, then made GONE
	    		// and squashed to zero width.
	    		mActivity.changeMargin(Gravity.TOP, -500, 0, 0, 0, 1);
	    		mActivity.adLayout.setVisibility(RelativeLayout.GONE);
	    		// Any Exception thrown by setScaleX is logged and ignored, so hiding still
	    		// completes.
	    		try{ mActivity.adLayout.setScaleX(0); } catch(Exception e){ e.printStackTrace(); }
	    		break;
	    	}
	    }
	};
	/**
	 * Expects seven fields: gravity,top,right,bottom,left,scale,show. Example
	 * "center|bottom,0,0,10,0,1.0,1" gives CENTER_HORIZONTAL|BOTTOM, a bottom margin of 10, scale
	 * 1.0 and SHOW_ADS while ads are enabled. Fewer fields or non-numeric values throw before
	 * anything is applied.
	 */
	public static void showAdmob(String s){
		Log.d("AndroidHelper::showAdmob", s+" adEnabled:"+mActivity.adEnabled);
		// Returns before parsing until showAdMob has created the ad layer.
		if(mActivity.adLayout==null)
			return;
		String[] arr = s.split(",");
		float scale = Float.parseFloat(arr[5]);
		int gravity = 0;
		String[] garr = arr[0].toLowerCase().split("\\|");
		for(int i=0; i<garr.length; i++){
			if(garr[i].contains("center")){
				// "center" in the first token means horizontal and in any later token vertical, so
				// "center|center" sets both. Each keyword is tested in every token, so "topleft"
				// sets TOP and LEFT.
				gravity |= (i==0)?Gravity.CENTER_HORIZONTAL:Gravity.CENTER_VERTICAL;
			}
			if(garr[i].contains("top")){
				gravity |= Gravity.TOP;
			}
			if(garr[i].contains("bottom")){
				gravity |= Gravity.BOTTOM;
			}
			if(garr[i].contains("left")){
				gravity |= Gravity.LEFT;
			}
			if(garr[i].contains("right")){
				gravity |= Gravity.RIGHT;
			}
		}
		
		// Shows only when the seventh field is exactly "1" and ads are still enabled; any other
		// value hides.
		int show = (arr[6].compareTo("1")==0 && mActivity.adEnabled)?SHOW_ADS:HIDE_ADS;
		int top = Integer.parseInt(arr[1]);
		int right = Integer.parseInt(arr[2]);
		int bottom = Integer.parseInt(arr[3]);
		int left = Integer.parseInt(arr[4]);
		// The margins are queued on the UI thread before the visibility message is sent.
		mActivity.changeMargin(gravity, top, right, bottom, left, scale);
		handler.sendEmptyMessage(show);
	}
	/**
	 * Evaluates up to two expressions, x then y, with JEP after substituting pixel values for
	 * keywords. On an 800x480 screen with a 320x50 banner, "center-width/2,bottom-height" becomes
	 * "400-320/2" = 240 and "480-50" = 430. A missing y stays 0, and results are truncated to int.
	 */
	public static CPoint calcCoords(String s){
		Log.d("AndroidHelper::calcCoords %s", s);
		
		CPoint size = mActivity.getScreenSize();
		CPoint pos = new CPoint();
		String[] arr = s.split(",");
		JEP jep = new JEP();
		for(int i=0; i<arr.length && i<2; i++){
			String str = arr[i];
			// "center" is half the width for x and half the height for y; the other keywords have
			// the same value on both axes.
			str = str.replace("center", String.format("%d", (i==0)?(size.x/2):(size.y/2)));
			str = str.replace("bottom", String.format("%d", size.y));
			str = str.replace("top", "0");
			str = str.replace("left", "0");
			str = str.replace("right", String.format("%d", size.x));
			// width and height come from the banner size, not the screen, and are 0 until
			// showAdMob sets advSize.
			str = str.replace("width", String.format("%d", mActivity.advSize.x));
			str = str.replace("height", String.format("%d", mActivity.advSize.y));
			jep.parseExpression(str);
			int res = (int)jep.getValue();
			if(i==0)
				pos.x = res; 
			else
				pos.y  = res;
		}
		return pos;
	}
	/**
	 * Prepares a throwaway player synchronously just to read the asset's length in milliseconds.
	 * Any failure, such as a missing asset, is logged and 0 is returned; the player is released on
	 * both paths.
	 */
	public static int getMp3Duration(String filename){
		Log.d("AndroidHelper::getMp3Duration %s", filename);
		int duration = 0;
 		MediaPlayer mediaPlayer = new MediaPlayer();
 		try {
 			AssetFileDescriptor afd = mActivity.getAssets().openFd(filename);
 			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
 			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
 			afd.close();
 			mediaPlayer.prepare();
 			duration = mediaPlayer.getDuration();
 			mediaPlayer.reset();
 			mediaPlayer.release();
 		    } 
 		catch (Exception e) {
 		    e.printStackTrace();
 		    mediaPlayer.release();
 		}    
		return duration;
	}
	public static String getScreenSize(){
		Log.d("AndroidHelper::getScreenSize", "");        
		CPoint size = mActivity.getScreenSize();
		// Formats the size as width x height, for example "800x480".
		return String.format("%dx%d", size.x, size.y);
	}
	/**
	 * Argument is "asset,volume,repeat"; "tick.mp3,0.5,1" plays at half volume on both channels
	 * and loops, and any repeat value other than 1 plays once.
	 */
	public static void playSoundFile(String s){
    	Log.d("AndroidHelper::playSoundFile", s);
		String[] arr = s.split(",");
		final float vol = Float.parseFloat(arr[1]);
		final boolean repeat = Integer.parseInt(arr[2])==1;
        try {
        	if(player!=null){
        		if(player.isPlaying())
        			player.stop();
        		player.release();
        		player = null;
        	}
        	// If openFd throws, the previous sound has already been released and player stays
        	// null.
        	AssetFileDescriptor descriptor = mActivity.getAssets().openFd(arr[0]);
        	player = new MediaPlayer();
            player.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false reports the error as not handled by this listener.
                    return false;
                }
            });
            player.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                	// Looping, volume and start are applied in the prepared callback rather than
                	// after prepare().
                	mp.setLooping(repeat);
                	mp.setVolume(vol, vol);
                	mp.start();
                }
               
            });
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        	player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
        	player.prepare();
		} 
        catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Matches three commands ignoring case. "stopadv" starts the purchase flow and echoes the
	 * command, "getAdvStatus" returns "1" or "0", and "getCurLang" returns the lang string
	 * resource. Any other command comes back unchanged.
	 */
	public static String execCommand(String cmd){
    	Log.d("AndroidHelper::execCommand", cmd);
		String res = cmd;
    	if(cmd.compareToIgnoreCase("stopadv")==0){
    		mActivity.onBuyButtonClicked(null);
    	}
    	if(cmd.compareToIgnoreCase("getAdvStatus")==0){
    		res = mActivity.adEnabled?"1":"0";
    	}
    	if(cmd.compareToIgnoreCase("getCurLang")==0){
    		res = mActivity.getString(R.string.lang);
    	}
    	return res;
	}
	/**
	 * Only clears adEnabled; the layer itself hides on the next showAdmob call. callNative also
	 * sends "test1" to native code.
	 */
	public static void hideAdvs(boolean callNative){
		Log.d("AndroidHelper", "call hideAdvs");
		mActivity.adEnabled = false;
		if(callNative)
			mActivity.makeNativeCall("test1");
		return;
	}
}
