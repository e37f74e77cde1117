package com.selterix.api.handler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.selterix.api.ApiClient;

/**
 * Opens this app's page in the store, for a review and a rating.
 */
public class OpenMarketReviewHandler extends CommandHandler {
	@Override
	protected void process() {
		Activity activity = ApiClient.getInstance().getActivity();
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
		finish(createResponse());
	}
}
