/*
 * Registers a mediation place for the after-message slot as a lazily created singleton, offering
 * native and interstitial providers. It uses the same place ids as
 * AdsMediationFullScreenAfterMessage but has no listener or extra callbacks, so all loading and
 * showing is left to AdsMediationBase.
 */
package com.zaltaria.mediation.place;

import com.zaltaria.application.IHappy;
import com.zaltaria.mediation.base.AdsMediationBase;

import java.util.List;

public class AdsMediationConversation extends AdsMediationBase {

	private static AdsMediationConversation mInstance;

	@Override
	public int getPlaceId() {
		// Gives the same id pair as the full-screen after-message place, picked by
		// IHappy.isInternational at call time.
		return IHappy.isInternational() ? Places.AFTER_MESSAGE_INTERNATIONAL.getId() : Places.AFTER_MESSAGE.getId();
	}

	@Override
	public List<Integer> setAvailableProviders() {
		// Clearing before adding keeps repeated calls to nine ids; unlike the full-screen places,
		// MAX_INTERSTITIAL is not among them.
		mAvailableProviders.clear();
		mAvailableProviders.add(Providers.YANDEX_NATIVE.getId());
		mAvailableProviders.add(Providers.YANDEX_INTERSTETIAL.getId());
		mAvailableProviders.add(Providers.MY_TARGET_NATIVE.getId());
		mAvailableProviders.add(Providers.ADMOB_NATIVE.getId());
		mAvailableProviders.add(Providers.ADMOB_INTERSTITIAL.getId());
		mAvailableProviders.add(Providers.MOPUB.getId());
		mAvailableProviders.add(Providers.MOPUB_INTERSTITIAL.getId());
		mAvailableProviders.add(Providers.FACEBOOK_NATIVE.getId());
		mAvailableProviders.add(Providers.FACEBOOK_INTERSTITIAL.getId());
		return mAvailableProviders;
	}

	private AdsMediationConversation() {
	}

	public static AdsMediationConversation getInstance() {
		if (mInstance == null) {
			mInstance = new AdsMediationConversation();
		}
		return mInstance;
	}

	@Override
	public String getPlaceNamed() {
		// Returns null rather than a place name.
		return null;
	}
}
