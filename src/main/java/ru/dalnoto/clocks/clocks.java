/*
 * Main Cocos2d-x activity, which loads the native "game" library and keeps the screen in
 * low-profile fullscreen. onCreate creates the AndroidHelper, so its static methods can reach this
 * activity. It then starts a thread that downloads a JSON config and, if ads are enabled, posts
 * showAdMob to the UI thread. showAdMob builds adLayout, which AndroidHelper later moves through
 * changeMargin and shows or hides. In parallel, in-app billing is set up; a restored or new
 * "premium" purchase sets mIsPremium and calls hideAdvs, which turns ads off.
 */
package ru.dalnoto.clocks;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalnoto.clocks.util.IabHelper;
import ru.dalnoto.clocks.util.IabResult;
import ru.dalnoto.clocks.util.Inventory;
import ru.dalnoto.clocks.util.Purchase;

public class clocks extends Cocos2dxActivity {
	public String adMobId;
	public String interstitialId;
	/**
	 * Starts true. It is cleared by hideAdvs after a premium purchase, or by a config with
	 * enableAdMob false, and is read by AndroidHelper.showAdmob and execCommand.
	 */
	public boolean adEnabled = true;
	/**
	 * Banner width and height copied from the chosen AdSize, such as 320x50 for BANNER or 728x90
	 * for LEADERBOARD. Both are 0 until showAdMob runs, which matters for the width and height
	 * keywords in calcCoords.
	 */
	public CPoint advSize = new CPoint();
	public AndroidHelper mHelper;	
    /**
     * Overwritten by the config key enableAdInterstitial; a missing key keeps it true.
     */
    public boolean interstitialEnabled = true;

	
	 static {
	        // A load failure is only logged, so the process keeps running and later makeNativeCall
	        // calls raise UnsatisfiedLinkError.
	        try {
	            System.loadLibrary("game");
	        } catch (UnsatisfiedLinkError e) {
	            e.printStackTrace();
	        }
	    }
	/**
	 * Implemented in the library loaded above; here it is called with "test1" on every key press
	 * and after a premium purchase with callNative true.
	 */
	public native String makeNativeCall(String str);
	
	@Override
	@SuppressLint("NewApi")
	public void init(){
		Log.d("CLOCKS", "call init");
		super.init();
		// measure all children so the ad layer over the game view gets laid out
		ViewGroup parent = (ViewGroup)(findViewById(android.R.id.content));
		// Assumes the first child of the content view is a FrameLayout; any other type throws
		// ClassCastException.
		FrameLayout fl = (FrameLayout)parent.getChildAt(0);
		fl.setMeasureAllChildren(true);
	}
    @SuppressLint("NewApi")
	private void hideSystemUI() {
    	int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
    	int newUiOptions = uiOptions;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    	   newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    	}
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    	   newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
    	}
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { 
	    	newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    	}
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    	
    }
    @SuppressLint("NewApi")
	private void showSystemUI() {
    	this.getWindow().getDecorView().setSystemUiVisibility(
    		View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    		| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    		| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    	);
    }
	/**
	 * adView is null until showAdMob runs, hence the checks in this and the next two lifecycle
	 * methods.
	 */
	protected void onPause(){
		Log.d("CLOCKS", "call onPause");
		if(adView!=null)
		adView.pause();
		super.onPause();
	}
	protected void onResume(){
		Log.d("CLOCKS", "call onResume");
		// Re-applies the low-profile flags every time the activity comes back to the foreground.
		setLowProfile();
		if(adView!=null)
	 		adView.resume();
		super.onResume();
	}
	protected void onDestroy() {
		Log.d("CLOCKS", "call onDestroy");
		if(adView!=null)
			adView.destroy();
		super.onDestroy();
	}
	
	@SuppressLint("NewApi")
	protected void setLowProfile() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		final View rootView = getWindow().getDecorView();
    		rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    		rootView.setSystemUiVisibility(rootView.getSystemUiVisibility() | View.STATUS_BAR_VISIBLE);
    		rootView.setSystemUiVisibility(rootView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    	}
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("CLOCKS", "call onCreate");
		super.onCreate(savedInstanceState);

		// Must come first: it sets AndroidHelper's static activity reference, which every helper
		// call needs.
		mHelper = new AndroidHelper(this);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // permitAll turns off StrictMode thread checks for this thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        setLowProfile();
        adMobId = getString(R.string.admob_publisher_id);
        // Does the blocking download off the UI thread and posts every view or flag change back
        // with runOnUiThread. If the download fails or the text is not valid JSON, a JSONException
        // is logged, no ads are created and adEnabled stays true.
        Thread myThread = new Thread(new Runnable() {
        	@Override
        	public void run() {
        		String ecfg = getExtraConfig();
				try {
        			JSONObject jo = new JSONObject(ecfg);
        			interstitialEnabled = jo.optBoolean("enableAdInterstitial", true);
					if(jo.optBoolean("enableAdMob", true)){
	        			// getString throws if adMobID or interstitialID is missing, so showAdMob
	        			// is not posted. If only interstitialID is missing, adMobId has already
	        			// been overwritten.
	        			adMobId = jo.getString("adMobID");
	        			interstitialId = jo.getString("interstitialID");
	                	runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showAdMob();
							}
						});
                	}
                	else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
	                    		adEnabled = false;
							}
	                    });
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        });
        myThread.start();
        String base64EncodedPublicKey = getString(R.string.pubKey);
        Log.d(APPNAME, "Creating IAB helper.");
        // The helper is created with the key stored in R.string.pubKey and verbose logging; setup
        // below runs asynchronously.
        myHelper = new IabHelper(this, base64EncodedPublicKey);
        myHelper.enableDebugLogging(true);
        Log.d(APPNAME, "Starting setup.");
        try{
	        // If setup fails, the error is only logged. On success the inventory query starts, and
	        // its result arrives in mGotInventoryListener.
	        myHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            public void onIabSetupFinished(IabResult result) {
	                Log.d(APPNAME, "Setup finished.");
	
	                if (!result.isSuccess()) {
	                    complain("Problem setting up in-app billing: " + result);
	                    return;
	                }
	                if (myHelper != null){
	                	Log.d(APPNAME, "Setup successful. Querying inventory.");
	                	myHelper.queryInventoryAsync(mGotInventoryListener);
	                }
	            }
	        });
        }
        catch(Exception e){ e.printStackTrace(); }
	}
	static final String SKU_PREMIUM = "premium";
	static final String APPNAME = "CLOCKS";
	
	// Does the user have the premium upgrade?
	boolean mIsPremium = false;

	IabHelper myHelper;
	
    /**
     * Also called from AndroidHelper.execCommand("stopadv") with a null View. The result comes
     * back through onActivityResult with RC_REQUEST, then reaches mPurchaseFinishedListener.
     * Exceptions, for example when setup has not finished, are only logged.
     */
    public void onBuyButtonClicked(View v) { 
        Log.d(APPNAME, "Buy button clicked.");
        String payload = "test"; 
        try{
        	myHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST, mPurchaseFinishedListener, payload);
        }
        catch(Exception e){ e.printStackTrace(); }
    }
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(APPNAME, "Query inventory finished.");
            if (myHelper == null) 
            	return;
            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }
            Log.d(APPNAME, "Query inventory was successful.");
            Purchase premiumPurchase = inventory.getPurchase(SKU_PREMIUM);
            // Premium only if a purchase for the SKU exists, passes the payload check and has
            // purchase state 0. A restored purchase calls hideAdvs(false), so native code is not
            // notified.
            mIsPremium = (premiumPurchase != null && verifyDeveloperPayload(premiumPurchase) && (premiumPurchase.getPurchaseState() == 0));
            if(mIsPremium)
    			mHelper.hideAdvs(false);
            Log.d(APPNAME, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
        }
    };

    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow
    
	/**
	 * Only writes an error log; nothing is shown to the user.
	 */
	void complain(String message) {
        Log.e(APPNAME, "**** TrivialDrive Error: " + message);
    }

	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(APPNAME, "Purchase finished: " + result + ", purchase: " + purchase);
            if (myHelper == null) 
            	return;
            // A failed result or a null purchase ends the flow without changing premium state.
            if (result.isFailure() || purchase == null) {
                complain("Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(APPNAME, "Purchase successful.");

            // Only the premium SKU shows the thanks dialog, marks the user premium and calls
            // hideAdvs(true), which also makes the native call.
            if (purchase.getSku().equals(SKU_PREMIUM)) { 
                Log.d(APPNAME, "Purchase is premium upgrade. Congratulating user.");
                alert(getString(R.string.msgThanks));
                mIsPremium = true;
                mHelper.hideAdvs(true);
            } 
        }
    };
    // Callback for when a consumption is finished
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Only logs the outcome; nothing is provisioned here.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(APPNAME, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (myHelper == null) return;
            if (result.isSuccess()) {
                Log.d(APPNAME, "Consumption successful. Provisioning.");
            }
            else{
                complain("Error while consuming: " + result);
            }
            Log.d(APPNAME, "End consumption flow.");
        }
    };

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(APPNAME, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Reads the payload but returns true for every purchase, so the payload checks above never
     * reject one.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        @SuppressWarnings("unused")
		String payload = p.getDeveloperPayload();
        return true;
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	Log.d(APPNAME, String.format("call onKeyDown keyCode:%d", keyCode));
    	makeNativeCall("test1"); 
        if(keyCode == KeyEvent.KEYCODE_BACK) // if back pressed exit program
            android.os.Process.killProcess(android.os.Process.myPid());   // exit from process
        return super.onKeyDown(keyCode, event);
    }

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(APPNAME, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (myHelper == null) return;
        
        // The billing helper gets the first chance at each result; only results it does not claim
        // go to the superclass.
        if (!myHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(APPNAME, "onActivityResult handled by IABUtil.");
        }
	}
	
	/**
	 * Reads the URL stored in R.string.extra_config line by line and joins the lines without
	 * newlines. On any exception it returns whatever was read so far, possibly nothing. It blocks
	 * on the network, so onCreate calls it from a worker thread.
	 */
	public String getExtraConfig(){
		Log.d("CLOCKS", "call getExtraConfig");
		StringBuffer result = new StringBuffer();
	    try{
		    URL jsonUrl = new URL(getString(R.string.extra_config));
		    InputStreamReader isr = new InputStreamReader(jsonUrl.openStream());
		    BufferedReader in = new BufferedReader(isr);
		    for( ; ; )
		    {
		      String inputLine = in.readLine();
		      if(inputLine == null)
		        break;
		      result.append(inputLine);
		    }
		    in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	    return result.toString();
	}

	@SuppressWarnings("deprecation")
	private PopupWindow popUp;
	private InterstitialAd interstitial;
	/**
	 * Creates a new interstitial on every call and shows it as soon as it loads, through
	 * displayInterstitial.
	 */
	public void showInterstitialAd() {
		Log.d("CLOCKS", "call showInterstitialAd");
		interstitial = new InterstitialAd(clocks.this);
        interstitial.setAdUnitId(interstitialId);
		interstitial.setAdListener(new AdListener() {
			public void onAdLoaded() {
				Log.d("CLOCKS", "call interstitial.onAdLoaded");
		displayInterstitial();
			}
		});
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);
	}
	public void displayInterstitial() { 
		Log.d("CLOCKS", "call displayInterstitial");
		// Skipped for premium users, and skipped when nothing has finished loading.
		if(!mIsPremium){
	      if(interstitial.isLoaded()) {
	          interstitial.show();
	      }
		}
	}
	public RelativeLayout adLayout;
	public AdView adView;
    /**
     * Runs on the UI thread and does nothing while adMobId is null. On screens wider than 1000
     * pixels it picks LEADERBOARD, so a 1280x800 screen gets advSize 728x90; otherwise it picks
     * BANNER. It builds adLayout as a full-size layer over the game view, and each call creates a
     * new layer. AndroidHelper.showAdmob returns early until this method has run.
     */
    public void showAdMob(){    	
		Log.d("CLOCKS", "call showAdMob");
    	if(adMobId==null)
    		return;

		if(interstitialEnabled)
    		showInterstitialAd();
		
		CPoint p = getScreenSize();
		AdSize size = AdSize.BANNER;
		if(p.x>1000)
			size = AdSize.LEADERBOARD;
		
			adView = new AdView(this);
			adView.setAdSize(size);
		adView.setAdUnitId(adMobId);
			adView.setAdListener(new AdListener() {
				public void onAdLoaded() {
					Log.d("CLOCKS", "onAdLoaded");
					super.onAdLoaded();
					// The banner is made visible and the layer re-laid out only after an ad
					// actually arrives.
					adView.setVisibility(View.VISIBLE);
		    		runOnUiThread(new Runnable() {
		    			@Override
		    			public void run() {
		    				adLayout.requestLayout();
		    			}
		    		});
				}
			});
			advSize.x = size.getWidth();
			advSize.y = size.getHeight();
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		adLayout = new RelativeLayout(this);
		adLayout.setGravity(Gravity.CENTER);
		adLayout.addView(adView);
		adLayout.setLayoutParams(adParams);

		AdRequest request = new AdRequest.Builder().build();
		// The layer is added on top of the existing content rather than replacing it.
		addContentView(adLayout, adParams);
		adView.loadAd(request);//здесь загрузка рекламы
		Animation a = AnimationUtils.loadAnimation(this, R.anim.fadein);	    	
    	adLayout.startAnimation(a); // анимация FadeIn
		Log.d(APPNAME, String.format("size: %d,%d", advSize.x, advSize.y));
    }
	@SuppressLint("NewApi")
	public void changeMargin(final int gravity, final int top,
			final int right, final int bottom, final int left, final float scale) {
		
		// Posted to the UI thread so callers on any thread can use it. Exceptions, including a
		// null adLayout before showAdMob, are logged and ignored.
		runOnUiThread(new Runnable() {
		public void run() {
	    	try{
	   			Log.d("changeMargin",
						String.format("%d,%d,%d,%d,%.1f", top, right, bottom,
								left, scale));
	
	    		// A scale of -1 keeps the current scale. Scaling needs API 11 or later.
	    		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && scale != -1) {
	    			adLayout.setScaleX(scale);
	   				adLayout.setScaleY(scale);									
						}	    			
	    		adLayout.setGravity(gravity);
				final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) adLayout.getLayoutParams();
	   			// setMargins takes left, top, right, bottom, which is a different order from this
	   			// method's parameters.
	   			mlp.setMargins(left, top, right, bottom);
	    			adLayout.setLayoutParams(mlp);
	   			
	           	final AnimationSet set = new AnimationSet(true);               	
	           	Animation a = AnimationUtils.loadAnimation(clocks.this, R.anim.fadein);
	       		set.addAnimation(a);
	       		Animation translate = new TranslateAnimation(0, left, 0, top);
	            translate.setRepeatMode(Animation.ABSOLUTE);
	            translate.setDuration(500);
	            set.addAnimation(translate);
	            set.setFillAfter(true);
	        	}
	    	catch(Exception e){ e.printStackTrace(); }
		}
	});
	}
	@SuppressLint("NewApi")
	public CPoint getScreenSize(){
		Display display = getWindowManager().getDefaultDisplay();
	    CPoint p = new CPoint();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
	        Point size = new Point();
	        try{
		        display.getSize(size);
				p.x = size.x;
				p.y = size.y;
        	} catch(Exception e){ 
        		p.x = display.getWidth();  // deprecated
				p.y = display.getHeight();  // deprecated
	        }
		} else {
			p.x = display.getWidth();  // deprecated
			p.y = display.getHeight();  // deprecated
		}
	    Log.d("SCREEN_SIZE", p.x+"x"+p.y);
	    return p;
	}
	/**
	 * Returns the field itself, not a copy, so a caller that changes it changes advSize.
	 */
	public CPoint advSize(){
		return advSize;
	}

}
