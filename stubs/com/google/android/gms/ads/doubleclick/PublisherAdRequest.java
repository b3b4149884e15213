// Stand-in for the Google Mobile Ads SDK's PublisherAdRequest: an ad request; test devices are taken and not used.
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest
{
	public static class Builder
	{
		public Builder addTestDevice(String deviceId) { return this; }

		public PublisherAdRequest build() { return new PublisherAdRequest(); }
	}
}
