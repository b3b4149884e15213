// Stand-in for the Mobile Ads SDK's RewardedVideoAd: it loads an ad for any unit but an empty one
// and shows it through the listener with a reward of 10 coins.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

public class RewardedVideoAd
{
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
			listener.onRewardedVideoAdFailedToLoad(1 /* invalid request */);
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
