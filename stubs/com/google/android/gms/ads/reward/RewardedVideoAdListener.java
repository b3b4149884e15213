// Stand-in for the Google Mobile Ads SDK's RewardedVideoAdListener: the callbacks of a rewarded video ad.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener
{
	void onRewardedVideoAdLoaded();
	void onRewardedVideoAdOpened();
	void onRewardedVideoStarted();
	void onRewardedVideoCompleted();
	void onRewarded(RewardItem reward);
	void onRewardedVideoAdClosed();
	void onRewardedVideoAdLeftApplication();
	void onRewardedVideoAdFailedToLoad(int errorCode);
}
