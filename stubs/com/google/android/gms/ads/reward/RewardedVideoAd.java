// Stand-in for the Google Mobile Ads SDK's RewardedVideoAd, not Google's code and with no ad server: it loads an ad
// for any ad unit but an empty one, shows a loaded ad through the listener's callbacks with a reward of 10 coins,
// and takes pause, resume and destroy.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public class RewardedVideoAd
{
	public static final int ERROR_CODE_INVALID_REQUEST = 1;

	private RewardedVideoAdListener listener;
	private boolean loaded;
	public boolean paused;
	public boolean destroyed;

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener)
	{
		this.listener = listener;
	}

	public void loadAd(String adUnitId, PublisherAdRequest request)
	{
		loaded = adUnitId != null && !adUnitId.isEmpty();
		if (loaded)
			listener.onRewardedVideoAdLoaded();
		else
			listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void show()
	{
		loaded = false;
		listener.onRewardedVideoAdOpened();
		listener.onRewardedVideoStarted();
		listener.onRewardedVideoCompleted();
		listener.onRewarded(new RewardItem("coins", 10));
		listener.onRewardedVideoAdClosed();
	}

	public void pause(Context context) { paused = true; }

	public void resume(Context context) { paused = false; }

	public void destroy(Context context)
	{
		destroyed = true;
		loaded = false;
	}
}
