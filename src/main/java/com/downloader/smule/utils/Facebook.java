/*
 * Places Facebook Audience Network ads for one Context. Banners are created by setBanner and
 * loaded straight into the caller's LinearLayout. Native ads are created by setNative, then drawn
 * in one of two ways: setDisplay fills the app's own adunit layout, and getView uses an SDK
 * template. The interstitial is created and loaded by setInterstitial. Its listener maintains the
 * interstitialLoaded flag, which showInterstitial checks together with a last-shown time kept in
 * SmartPreferences.
 */
package com.downloader.smule.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.downloader.smule.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;

@SuppressWarnings("deprecation")
public class Facebook {
	private String bannerID = "YOUR_BANNER_PLACEMENT_ID";
	private String nativeID = "YOUR_NATIVE_PLACEMENT_ID";
	private String interstitialID = "YOUR_INTERSTITIAL_PLACEMENT_ID";

	private final Context context;
	private final SmartPreferences smartPreferences;
	/**
	 * Holds the banner from the most recent setBanner call; destroy acts only on this one.
	 */
	private AdView adView;
	private NativeAd nativeAd;
	private NativeAdsManager nativeAdsManager;
	/**
	 * Stays null until setInterstitial runs; showInterstitial treats null as "nothing requested
	 * yet" and calls setInterstitial.
	 */
	private InterstitialAd interstitialAd = null;
	/**
	 * Only the listener in setInterstitial sets this to true. It is cleared again on display,
	 * dismissal, click or error, and by showInterstitial after show.
	 */
	private boolean interstitialLoaded = false;

	public Facebook(Context ctx){
		context = ctx;
		smartPreferences = new SmartPreferences(ctx);
	}


	/*
	** Banner
	 */

	public void setBanner(LinearLayout linearlayout, AdSize adSize){
		// If any argument is null, nothing is created and adView keeps its previous value.
		if(context !=null && linearlayout !=null && adSize !=null) {
			adView = new AdView(context, bannerID, adSize);
			if (adView!=null) {
				// The view is attached before loadAd, so the banner appears in its slot once the
				// SDK delivers it.
				linearlayout.addView(adView);
				adView.loadAd();
			}
		}
	}

	public AdView adView(){
		return (adView!=null) ? adView : null;
	}

	/**
	 * Releases only the latest banner; does nothing when setBanner never created one.
	 */
	public void destroy(){
		if (adView!=null) adView.destroy();
	}

	/*
    ** Native
     */

	public void setNative(int loader){
		// A loader of 0 stores a single NativeAd in nativeAd. Any other value goes to
		// NativeAdsManager as the number of ads to request, e.g. setNative(3) asks for up to
		// three. Neither object is loaded here.
		if (context !=null){
			if (loader == 0) nativeAd = new NativeAd(context, nativeID);
			else nativeAdsManager = new NativeAdsManager(context, nativeID, loader);
		}
	}

	public NativeAdsManager getNativeAdsManager(){
		return (nativeAdsManager != null) ? nativeAdsManager : null;
	}

	public Boolean setDisplay(NativeAd nativead, LinearLayout linearlayout){
		if (nativead != null && linearlayout != null && context != null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			if (inflater != null) {
				// Inflated with attachToRoot false and then added explicitly, so the row gets
				// linearlayout's layout params but is added only once.
				RelativeLayout adView = (RelativeLayout) inflater.inflate(R.layout.adunit, linearlayout, false);
				if (adView != null) {
					linearlayout.addView(adView);

					// These lookups assume the adunit layout contains all four ids; a missing id
					// gives a null view and the calls below throw.
					ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.native_ad_icon);
					TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
					TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
					LinearLayout adChoicesContainer = (LinearLayout) adView.findViewById(R.id.adChoices);

					// Setting the Text
					nativeAdTitle.setText(nativead.getAdTitle());
					nativeAdBody.setText(nativead.getAdBody());

					// Downloading and setting the ad icon.
					NativeAd.Image adIcon = nativead.getAdIcon();
					NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

					AdChoicesView adChoicesView = new AdChoicesView(context, nativead, true);
					// Index 0 puts the AdChoices marker before any other child of the adChoices
					// container.
					adChoicesContainer.addView(adChoicesView, 0);

					// Registers the whole inflated row, so a tap anywhere on it counts as an ad
					// interaction.
					nativead.registerViewForInteraction(adView);

					// true means the row was added and filled. false means an argument or the
					// inflater was null, and the layout is left unchanged.
					return true;
				}
			}
		}

		return false;
	}

	public NativeAd getNativeAd(){
		return (nativeAd !=null) ? nativeAd : null;
	}

	public View getView(NativeAd nativead, NativeAdView.Type layoutType){
		if (context != null && nativead != null) {
			// Renders the SDK's template for layoutType instead of the app's adunit layout.
			// Returns null when context or nativead is null, or when rendering yields no view.
			View adView = NativeAdView.render(context, nativead, layoutType);
			if (adView!=null) return adView;
		}
		return null;
	}

	// Interstitial
	public void setInterstitial(){
		if(context!=null) {
			// Each call builds a new InterstitialAd with a fresh listener, replacing any previous
			// one, and starts loading it.
			interstitialAd = new InterstitialAd(context, interstitialID);
			interstitialAd.setAdListener(new InterstitialAdListener() {
				@Override
				public void onInterstitialDisplayed(Ad ad) {
					// Interstitial ad displayed callback
					interstitialLoaded = false;
				}

				@Override
				public void onInterstitialDismissed(Ad ad) {
					// Interstitial dismissed callback
					interstitialLoaded = false;
				}

				@Override
				public void onError(Ad ad, AdError adError) {
					// Ad error callback
					interstitialLoaded = false;
				}

				@Override
				public void onAdLoaded(Ad ad) {
					// Interstitial ad is loaded and ready to be displayed
					interstitialLoaded = true;
				}

				@Override
				public void onAdClicked(Ad ad) {
					// Ad clicked callback
					interstitialLoaded = false;
				}

			});
			// Loading starts only after the listener is set, so onAdLoaded and onError always
			// reach interstitialLoaded.
			interstitialAd.loadAd();
		}
	}

	public boolean interstitialLoaded(){
		return interstitialLoaded;
	}

	public void showInterstitial(){
		if (interstitialAd!=null) {
			Long admobtime = smartPreferences.getAdmobTime();
			Long timenow = System.currentTimeMillis();
			// 300000 ms is a five-minute cooldown, read from the same getAdmobTime value
			// GoogleLibs uses, so both networks share one interval. An ad already loaded waits
			// out the interval; otherwise a new ad is created and loaded.
			if (interstitialLoaded && timenow > (admobtime+300000L)) {
				interstitialAd.show();
				interstitialLoaded = false;
				smartPreferences.updateAdmobTime();
			}
			else if (!interstitialLoaded) {
				setInterstitial();
			}
		}
		else {
			setInterstitial();
		}
	}

	/**
	 * Reloads the existing interstitial, or does nothing if setInterstitial never ran. The flag
	 * changes later, through the listener.
	 */
	public void loadInterstitial(){
		if (interstitialAd!=null) interstitialAd.loadAd();
	}
}
