// Stand-in for the ad SDK's set-up: contacts no server.
package com.startapp.android.publish;

import android.app.Activity;

public class StartAppSDK {

	public static void init (Activity activity, String developerId, String appId) {
	}
}
