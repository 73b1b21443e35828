package com.solmevo;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** As Android: an app of targetSdk 19 may start and bind services by implicit intents (Robolectric always refuses them). */
@Implements(className = "android.app.ContextImpl")
public class ImplicitServices extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		// Below 21 the check is skipped, so implicit service intents go through. From 21 up,
		// Robolectric's own check runs.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
			super.validateServiceIntent(service);
	}
}
