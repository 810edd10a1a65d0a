/*
 * Runs Facebook SDK login and Open Graph sharing of an activity record through static state shared
 * with FacebookTokenTracker. login clears any session and requests read permissions. share
 * requests publish permissions first if the current token lacks them, keeping the record in
 * pendingRecord; otherwise it builds the share content and shows a web share dialog. Activity
 * results must be forwarded to onLoginActivityResult or onShareActivityResult, which pass them to
 * the callback manager, and the share path retries with the pending record once publish permission
 * is present. Results reach the app as broadcasts limited to its own package.
 */
package com.melridor.run.second.social.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.ShareDialog;
import com.melridor.run.second.R;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.ui.data.TrackPoint;
import com.melridor.run.second.util.RunUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class FacebookManager {
	/**
	 * Read by FacebookTokenTracker to choose which permission set to check; login results set it
	 * true and share dialog results set it false.
	 */
	static boolean loginFlow = true;
	/**
	 * The last activity given to login or share; broadcasts and the tracker resolve strings and
	 * send intents through it.
	 */
	static Activity activity;

	static final List<String> readPermissions = Arrays.asList("email",
			"user_friends");
	static final List<String> publishPermissions = Arrays
			.asList("publish_actions");

	private static CallbackManager callbackManager;
	private static AccessTokenTracker accessTokenTracker;
	/**
	 * False while a publish-permission login started by share is pending, and true once the dialog
	 * path was taken.
	 */
	private static boolean sharing;
	private static ActivityRecord pendingRecord;

	public static void login(Activity activity) {
		FacebookManager.activity = activity;
		FacebookSdk.sdkInitialize(FacebookManager.activity);

		callbackManager = CallbackManager.Factory.create();
		// The old tracker is stopped here; a new one is created when the login result arrives.
		if (accessTokenTracker != null) {
			accessTokenTracker.stopTracking();
			accessTokenTracker = null;
		}
		// Logging out first means the login always starts with no current token, so the tracker
		// sees a fresh token change.
		LoginManager.getInstance().logOut();
		LoginManager.getInstance().logInWithReadPermissions(
				FacebookManager.activity, readPermissions);
	}

	public static void onLoginActivityResult(int requestCode, int resultCode,
			Intent data) {
		loginFlow = true;
		// The tracker is created before the result is forwarded so it is in place for the token
		// change this result causes.
		AccessToken.refreshCurrentAccessTokenAsync();
		if (accessTokenTracker == null) {
			accessTokenTracker = createTracker();
		}
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public static void onShareActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Sharing is false only when share went to the publish login, so this result is that login
		// coming back; the share is then retried or reported as failed.
		if (!sharing) {
			if (AccessToken.getCurrentAccessToken() != null
					&& hasPermissions(
							publishPermissions,
							AccessToken.getCurrentAccessToken().getPermissions())) {
				share(activity, pendingRecord);
			} else {
				broadcast("com.melridor.run.Facebook_GET_USER_FAILED", null);
			}
		} else {
			loginFlow = false;
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void share(Activity activity, ActivityRecord record) {
		FacebookManager.activity = activity;

		FacebookSdk.sdkInitialize(FacebookManager.activity);


		callbackManager = CallbackManager.Factory.create();
		// Reset on every call so onShareActivityResult can tell which path this call took.
		sharing = false;
		pendingRecord = record;

		if (accessTokenTracker == null) {
			accessTokenTracker = createTracker();
		}

		final AccessToken accessToken = AccessToken.getCurrentAccessToken();

		// Without a token holding every publish permission, a login is started instead, and the
		// share continues in onShareActivityResult.
		if (accessToken == null
				|| !hasPermissions(publishPermissions,
						accessToken.getPermissions())) {
			LoginManager.getInstance().logInWithPublishPermissions(
					FacebookManager.activity, publishPermissions);
		} else {
			sharing = true;

			// initial dialog
			final ShareDialog shareDialog = new ShareDialog(activity);

			// When the dialog cannot show link content, nothing is built and no broadcast is sent.
			if (ShareDialog.canShow(ShareLinkContent.class)) {
				String objectTitle, image, message = "";
				boolean isMelridorAction = true;
				// set action type, image
				switch (pendingRecord.getSportType()) {
				// Codes 3, 4, 7 and 10 share one non-fitness action type with their own images;
				// the other listed codes map to built-in fitness action types.
				case 1:
				case 5:
				case 6:
				case 9:
					objectTitle = "fitness.runs";
					image = "http://media.example/images/run/images/fb/defaultRun.jpg";
					break;
				case 8:
					objectTitle = "fitness.walks";
					image = "http://media.example/images/run/images/fb/defaultRun.jpg";
					break;
				case 2:
				case 11:
					objectTitle = "fitness.bikes";
					image = "http://media.example/images/run/images/fb/defaultRun.jpg";
					break;
				case 10:
					objectTitle = "goyourlifeinc:complete";
					image = "http://media.example/images/run/images/fb/fbActivityTypeOther.png";
					break;
				case 3:
					objectTitle = "goyourlifeinc:complete";
					image = "http://media.example/images/run/images/fb/fbActivityTypeSwim.png";
					break;
				case 4:
					objectTitle = "goyourlifeinc:complete";
					image = "http://media.example/images/run/images/fb/fbActivityTypeTriathlon.png";
					break;
				case 7:
					objectTitle = "goyourlifeinc:complete";
					image = "http://media.example/images/run/images/fb/fbActivityTypeClimb.png";
					break;
				default:
					objectTitle = "";
					image = "http://media.example/images/run/images/fb/defaultRun.jpg";
					break;
				}

				// Any action type other than the shared non-fitness one, including the empty
				// default, is handled as a fitness action.
				if (!objectTitle.equals("goyourlifeinc:complete")) {
					isMelridorAction = false;
				}

				// share message text
				message = RunUtils.getShareMessage(pendingRecord, activity);

				ShareOpenGraphObject.Builder obj = new ShareOpenGraphObject.Builder()
						.putString("fb:app_id",
								activity.getString(R.string.facebook_app_id))
						.putString("og:title", pendingRecord.getTitle())
						.putString("og:url", pendingRecord.getShareUrl())
						.putString("og:description", message);

				// map image if available, otherwise the default image

				String googleMapUrl = "";
				// A record image URL, when present, replaces the default image after size and
				// locale are appended; with locale en_US this adds "&size=200x200&language=en_US".
				if (pendingRecord.getImageUrl().length() != 0) {
					googleMapUrl = pendingRecord.getImageUrl() + "&size=200x200";
					googleMapUrl += "&language="
							+ Locale.getDefault().toString();
				}

				image = googleMapUrl.length() == 0 ? image : googleMapUrl;

				if (image.length() != 0) {
					obj.putString("og:image", image);
				}

				// fitness properties only for the built-in fitness action types
				if (!isMelridorAction) {

					obj.putString("og:type", "fitness.course");

					if (pendingRecord.getSummary().getCalories() != 0)
						obj.putInt("fitness:calories", (pendingRecord.getSummary().getCalories()));

					double km;
					// Unit setting 0 keeps kilometres; any other value converts to miles despite
					// the variable's name, for example 5000 m gives 5.0, or 5000 * (1 / 1.609344)
					// / 1000 ≈ 3.107 mi.
					if (RunUtils.userSettings.getUnitSetting() == 0) {
						km = pendingRecord.getSummary().getDistance() / 1000.0;
					} else {
						// 1 mile == 1.609344 km
						km = (pendingRecord.getSummary().getDistance()
								* (1 / 1.609344f) / 1000);
					}

					// Zero-valued properties are left out rather than sent as 0.
					if (km != 0) {
						obj.putDouble("fitness:distance:value", km);
						obj.putString("fitness:distance:units",
								RunUtils.userSettings.getUnitSetting() == 0 ? "km" : "mi");
					}

					if (pendingRecord.getSummary().getDuration() != 0) {
						obj.putInt("fitness:duration:value",
								(pendingRecord.getSummary().getDuration()));
						obj.putString("fitness:duration:units", "s");
					}

					// Speed is distance over duration in m/s and pace is duration over distance in
					// s/m; each is added only when its divisor and its quotient are non-zero.
					if (pendingRecord.getSummary().getDuration() != 0
							&& (pendingRecord.getSummary().getDistance() / pendingRecord
									.getSummary().getDuration()) != 0) {
						obj.putDouble(
								"fitness:speed:value",
								(pendingRecord.getSummary().getDistance() / pendingRecord
										.getSummary().getDuration()));
						obj.putString("fitness:speed:units", "m/s");

					}

					if ((pendingRecord.getSummary().getDistance()) != 0
							&& (pendingRecord.getSummary().getDuration() / pendingRecord
									.getSummary().getDistance()) != 0) {
						obj.putDouble(
								"fitness:pace:value",
								(pendingRecord.getSummary().getDuration() / pendingRecord
										.getSummary().getDistance()));
						obj.putString("fitness:pace:units", "s/m");
					}

					// Each track point becomes an indexed metrics entry, with x sent as longitude
					// and y as latitude.
					for (int i = 0; i < pendingRecord.getTrack().getPoints()
							.size(); i++) {
						obj.putDouble("fitness:metrics[" + i + "]:location:longitude",
								((TrackPoint) pendingRecord.getTrack().getPoints().get(i))
										.getX());

						obj.putDouble("fitness:metrics[" + i + "]:location:latitude",
								((TrackPoint) pendingRecord.getTrack().getPoints().get(i))
										.getY());
					}
				}

				String preview;
				// preview property depends on the action type
				if (!isMelridorAction) {
					preview = "fitness:course";
				} else {
					preview = "workout";
					// prefix the message
					message = RunUtils.userSettings.getFullname() + " "
							+ message;
				}

				final ShareOpenGraphAction actionBuilder = new ShareOpenGraphAction.Builder()
						.setActionType(objectTitle).putObject(preview, obj.build())
						.putString("message", message).build();

				final ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
						.setPreviewPropertyName(preview).setAction(actionBuilder)
						.build();

				shareDialog.show(content, ShareDialog.Mode.WEB);

			}
		}
	}

	/**
	 * Returns true only when every target permission is in the granted collection; an empty target
	 * list gives true.
	 */
	static boolean hasPermissions(Collection<String> targetPermissions,
			Collection<String> permissions) {
		for (String targetPermission : targetPermissions) {
			if (!permissions.contains(targetPermission)) {
				return false;
			}
		}
		return true;
	}

	private static AccessTokenTracker createTracker() {
		// Also stores the new tracker in the static field, so callers that assign the result write
		// the same object twice.
		return accessTokenTracker = new FacebookTokenTracker();
	}

	static void broadcast(String action, String extraData) {
		// Does nothing until login or share has set an activity; the package restriction keeps the
		// broadcast inside this app.
		if (activity != null) {
			Intent intent = new Intent(action);
			intent.setPackage(activity.getPackageName());
			intent.putExtra(activity.getString(R.string.key_facebook_extra_data),
					extraData);
			activity.sendBroadcast(intent);
		}
	}

	public static boolean isSharing() {
		return sharing;
	}
}
