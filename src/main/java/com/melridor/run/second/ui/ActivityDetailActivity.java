/*
 * Shows one stored activity record, looked up by the "ActivityID" intent extra, as a swipeable set
 * of stat pages, a route map or static map image, comment and photo counts, and a slide-in share
 * panel. onCreate marks the record as read, saves it, and builds the screen once from local data.
 * onResume reloads the record and calls fetchData: with no signed-in account it redraws at once;
 * otherwise a cloud sync runs through shareListener and cloudHandler. populate rebuilds the pages,
 * indicators and map on each call. drawRoute may only run once googleMap holds a map, and it
 * reports through routeHandler whether a route could be drawn.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks;
import com.melridor.run.second.cloud.CloudApi;
import com.melridor.run.second.cloud.CloudConnection;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.ui.data.TrackPoint;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Detail screen that holds the current ActivityRecord plus the view state shared by populate,
 * drawRoute, the share panel and the handlers below.
 */
public class ActivityDetailActivity extends ShareActivity {

	Context context;
	private ViewPager pager;
	private ArrayList<View> pageViews;
	private LayoutInflater inflater;
	private DetailPagerAdapter pagerAdapter;
	LinearLayout pageIndicatorLayout;
	Button selectedIndicator;
	ImageView mapImage;
	Drawable mapDrawable;
	MapFragment mapFragment;
	GoogleMap googleMap = null;
	ActivityRecord activityRecord;
	private LinearLayout shareLayout;
	private ImageView shareImage;
	private int screenWidth;
	/**
	 * Progress dialog shown while the share or cloud work runs; onShareSuccess and onShareFailure
	 * dismiss it.
	 */
	private ProgressDialogHelper shareTracker = new ProgressDialogHelper(this);
	/**
	 * Set in populate from the record; an empty value keeps onActivityMapCilcked from opening the
	 * full map.
	 */
	private String mapUrl = "";
	String imageUrl = "";

	/**
	 * Passed as a string extra to the pace and chart screens, together with lapNumber.
	 */
	private String subType = "0";

	private String lapNumber = "0";

	/**
	 * True while the share panel is slid on screen; the back key and touch handling use it to
	 * slide the panel away.
	 */
	private boolean shareMenuOpen = false;
	boolean facebookAvailable = false;
	boolean trackPending = false;
	boolean hasLaps = false;
	private boolean wechatInstalled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_activitydetail);
		((LinearLayout) findViewById(R.id.ll_activitydetail_professional_analysis)).setVisibility(View.GONE);
		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.frag_activitydatail_map);
		mapImage = (ImageView) findViewById(R.id.img_activitydatail_map);
		shareLayout = (LinearLayout) findViewById(R.id.ll_activitydetail_share);
		shareImage = (ImageView) findViewById(R.id.img_activtydetal_share);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		// Parks the share panel just past the right edge. onShareBTNClicked slides it to
		// screenWidth minus its own width, and the close paths slide it back here.
		shareLayout.setX(screenWidth);
		// An intent with no "ActivityID" asks the device manager for id 0.
		activityRecord = RunUtils.deviceManager.getActivityById(getIntent().getIntExtra("ActivityID", 0));
		// The read flag is persisted at once, before any sync, so the record counts as read even
		// if the cloud sync later fails.
		activityRecord.setRead(true);
		RunUtils.deviceManager.saveActivity(activityRecord);

		inflater = getLayoutInflater();
		pager = (ViewPager) findViewById(R.id.pager_activity_detail);
		pager.setOnPageChangeListener(new PageChangeListener(this));
		pageViews = new ArrayList<View>();
		pagerAdapter = new DetailPagerAdapter();
		pageIndicatorLayout = (LinearLayout) findViewById(R.id.ll_activity_detail_pager_num);
		// First draw from local data only, with isUpdated false so no share result is handled yet.
		populate(false, false);
		wechatInstalled = isWeChatInstalled();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The record is fetched again because the comment, photo or other screens opened from here
		// may have changed the stored copy.
		activityRecord = RunUtils.deviceManager.getActivityById(getIntent().getIntExtra("ActivityID", 0));
		fetchData();
	}

	/**
	 * Rebuilds every page, the page indicators, the map area and the share icons from the latest
	 * stored record. isUpdated and isError describe the sync that led to this call.
	 */
	final void populate(boolean isUpdated, boolean isError) {
		// A fresh list replaces the old one, and the adapter is set again further down, so pages
		// from an earlier call are dropped.
		pageViews = new ArrayList<View>();
		activityRecord = RunUtils.deviceManager.getActivityById(activityRecord.getActivityId());
		boolean isGoWatchProPlus = activityRecord.getSourceName().equalsIgnoreCase("GoWatchXPRO");
		((TextView) findViewById(R.id.tv_activitydetail_title)).setText(activityRecord.getTitle());
		((TextView) findViewById(R.id.tv_activitydatail_desc)).setText(RunUtils.formatDateAmPmString(activityRecord.getStartTime()));

		// The analytics page is added only when the slope text is non-empty, and it then comes
		// first in the pager.
		if (activityRecord.getAnalytics().getSlope().length() > 0) {
			View pageAnalytics = inflater.inflate(R.layout.pager_activityanalytics_page1, new ViewPager(this), false);
			((TextView) pageAnalytics.findViewById(R.id.tv_activityanalytics_slope)).setText(activityRecord.getAnalytics().getSlope());
			((TextView) pageAnalytics.findViewById(R.id.tv_activityanalytics_slopework))
					.setText(String.format("%.0f", activityRecord.getAnalytics().getSlopeWork()));
			// Unit setting 0 selects the metric score and any other value the imperial one.
			double score = RunUtils.userSettings.getUnitSetting() == 0 ? activityRecord.getAnalytics().getScores().getMetric().getValue() : activityRecord.getAnalytics()
					.getScores().getImperial().getValue();
			// A negative score hides the score row instead of printing a negative number.
			if (score < 0) {
				((LinearLayout) pageAnalytics.findViewById(R.id.ll_activityanalytics_score)).setVisibility(View.GONE);
			}
			else {
				((TextView) pageAnalytics.findViewById(R.id.tv_activityanalytics_score))
						.setText(String.format("%.2f", score));
			}
			pageViews.add(pageAnalytics);
		}

		// These two pages are always added, so pageViews holds at least two views and the
		// indicator lookup at index 0 below always finds a button.
		View page1 = inflater.inflate(R.layout.pager_activitydetail_page1, new ViewPager(this), false);
		((TextView) page1.findViewById(R.id.tv_activitydetail_distance)).setText(RunUtils.formatDistanceForUnit(
				activityRecord.getSummary().getDistance(), activityRecord.getSportType()));
		((TextView) page1.findViewById(R.id.tv_activitydetail_distance_unit)).setText(RunUtils
				.distanceUnitResId(activityRecord.getSportType()));
		((TextView) page1.findViewById(R.id.tv_activitydetail_duration)).setText(RunUtils.formatSeconds(activityRecord
				.getSummary().getDuration()));
		((TextView) page1.findViewById(R.id.tv_activitydetail_avg_pace)).setText(RunUtils.formatPace(
				activityRecord.getSummary().getDistance(), activityRecord.getSummary().getDuration(), RunUtils.userSettings.getUnitSetting(),
				activityRecord.getSportType() == 3 ? true : false));
		((TextView) page1.findViewById(R.id.tv_activitydetail_avg_pace_unit)).setText(activityRecord.getSportType() == 3 ?
				R.string.SWIMMING_DETAIL_PACE :
				RunUtils.userSettings.getUnitSetting() == 0 ? R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi);
		((TextView) page1.findViewById(R.id.tv_activitydetail_avg_speed)).setText(RunUtils.formatAveragePace(
				activityRecord.getSummary().getDistance(), activityRecord.getSummary().getDuration(), RunUtils.userSettings.getUnitSetting()));
		((TextView) page1.findViewById(R.id.tv_activitydetail_avg_speed_unit)).setText(RunUtils.userSettings.getUnitSetting() == 0 ?
				R.string.ui_layout_unit_km_hr : R.string.ui_layout_unit_mi_hr);
		pageViews.add(page1);

		View page2 = inflater.inflate(R.layout.pager_activitydetail_page2, new ViewPager(this), false);
		((TextView) page2.findViewById(R.id.tv_activitydetail_calories)).setText(String.valueOf(activityRecord.getSummary()
				.getCalories()));
		((TextView) page2.findViewById(R.id.tv_activitydetail_max_maxelevation)).setText(String.valueOf(RunUtils
				.formatAltitude(activityRecord.getSummary().getMaxElevation())));
		// Unit setting 0 shows metres, any other value feet.
		if (RunUtils.userSettings.getUnitSetting() == 0) {
			((TextView) page2.findViewById(R.id.tv_activitydetail_max_maxelevation_unit))
					.setText(R.string.ui_layout_unit_m);
		}
		else {
			((TextView) page2.findViewById(R.id.tv_activitydetail_max_maxelevation_unit))
					.setText(R.string.ui_layout_unit_ft_en);
		}

		((TextView) page2.findViewById(R.id.tv_activitydetail_avg_heartrate)).setText(String
				.valueOf(activityRecord.getSummary().getAvgHeartRate()));

		// The eighth slot on this page is filled with the lap count and the laps icon.
		int laps = activityRecord.getLaps().size();
		((ImageView) page2.findViewById(R.id.img_activitydetail_8th)).setImageResource(R.drawable.ic_laps);
		((TextView) page2.findViewById(R.id.tv_activitydetail_8th)).setText(String.valueOf(laps));
		pageViews.add(page2);

		// Step counts are shown only for the sport types listed in hasStepData, with zero values
		// printed as "--".
		if (hasStepData()) {
			View page3 = inflater.inflate(R.layout.pager_activitydetail_stepinfo, new ViewPager(this), false);
			((TextView) page3.findViewById(R.id.tv_activitydetail_steps)).setText(formatIntOrDash(activityRecord.getSummary()
					.getSteps()));
			((TextView) page3.findViewById(R.id.tv_activitydetail_avg_step)).setText(formatIntOrDash(activityRecord
					.getSummary().getAvgStep()));
			((TextView) page3.findViewById(R.id.tv_activitydetail_highest_step)).setText(formatIntOrDash(activityRecord
					.getSummary().getMaxStep()));
			pageViews.add(page3);
		}

		// The pressure and temperature page appears only when the record's source name equals
		// "GoWatchXPRO", ignoring case.
		if (isGoWatchProPlus == true) {
			View page4 = inflater
					.inflate(R.layout.pager_activitydetail_pressure_and_temperature, new ViewPager(this), false);
			((TextView) page4.findViewById(R.id.tv_activitydetail_avg_pressure)).setText(String.valueOf(activityRecord
					.getSummary().getAvgPressure()));
			((TextView) page4.findViewById(R.id.tv_activitydetail_avg_temperature)).setText(RunUtils
					.formatCelsiusOrFahrenheit(activityRecord.getSummary().getAvgTemperature()));
			((TextView) page4.findViewById(R.id.tv_activitydetail_avg_temperature_unit))
					.setText(RunUtils.userSettings.getUnitSetting() == 0 ? R.string.ui_layout_unit_celsius
							: R.string.ui_layout_unit_fahrenheit);
			pageViews.add(page4);
		}

		mapUrl = activityRecord.getMapUrl();
		imageUrl = activityRecord.getImageUrl();

		// Setting the adapter again makes the pager read the new pageViews list. Position 0 is
		// shown after every rebuild.
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(0);
		pageIndicatorLayout.removeAllViews();
		// The unselected indicator drawable is decoded only to size each indicator button to the
		// same width and height as that image.
		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_more_n);
		for (int i = 0; i < pageViews.size(); i++) {
			Button indicator = new Button(this);
			indicator.setLayoutParams(new ViewGroup.LayoutParams(b.getWidth(), b.getHeight()));
			indicator.setBackgroundResource(R.drawable.ic_more_n);
			pageIndicatorLayout.addView(indicator);
		}
		// The first indicator gets the selected drawable to match setCurrentItem(0), and it is
		// stored in selectedIndicator.
		Button indicator = (Button) pageIndicatorLayout.getChildAt(0);
		indicator.setBackgroundResource(R.drawable.ic_more_y);
		selectedIndicator = indicator;

		// The analysis row is hidden in onCreate and shown here for every sport type except 3, 9,
		// 10 and 11.
		if ((activityRecord.getSportType() != 9)
				&& (activityRecord.getSportType() != 11)
				&& (activityRecord.getSportType() != 3)
				&& (activityRecord.getSportType() != 10)) {
			((LinearLayout) findViewById(R.id.ll_activitydetail_professional_analysis)).setVisibility(View.VISIBLE);
		}

		// check Google Play Services and map availability
		if (isPlayServicesAvailable() && activityRecord.getSportType() != 9 &&
				activityRecord.getSportType() != 11) {
			// Live map path: the map fragment is shown over the static image. A map that is
			// already loaded is redrawn at once; otherwise drawRoute runs once the map callback
			// delivers one.
			if (mapFragment != null && mapFragment.getView() != null) {
				mapFragment.getView().setVisibility(View.VISIBLE);
			}
			if (mapImage != null) {
				mapImage.setVisibility(View.INVISIBLE);
			}
			if (googleMap == null) {
				mapFragment.getMapAsync(new ActivityDetailMapReadyCallback(this));
			}
			else {
				drawRoute();
			}
		}
		else {
			if (mapFragment != null && mapFragment.getView() != null) {
				mapFragment.getView().setVisibility(View.INVISIBLE);
			}
			if (mapImage != null) {
				mapImage.setVisibility(View.VISIBLE);
			}

			// Static image path. The image is sized and loaded only after layout gives it a width,
			// since the height is derived from that width.
			mapImage.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					// The listener removes itself on the first pass with a real width, so the
					// loader thread starts once per populate call. Example: a width of 1080 gives
					// a height of 1080 * 9 / 18 = 540.
					if (mapImage.getWidth() > 0) {
						mapImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						ViewGroup.LayoutParams lp = mapImage.getLayoutParams();
						lp.height = mapImage.getWidth() * 9 / 18;
						new Thread(new DetailImageLoaderRunnable(ActivityDetailActivity.this)).start();

					}
				}
			});
		}

		((TextView) findViewById(R.id.tv_activitydetail_comment)).setText(getString(R.string.STRING_M1_2_COMMENT)
				+ String.format(" (%d)", activityRecord.getComments().size()));
		((TextView) findViewById(R.id.tv_activitydetail_photo)).setText(getString(R.string.STRING_M1_2_PHOTO)
				+ String.format(" (%d)", activityRecord.getMediaList().size()));

		// A successful sync with a share result still pending closes it through onShareFailure,
		// which dismisses the dialog and clears the flag.
		if (isUpdated && !isError) {
			if (shareResultPending)
				onShareFailure();
		}

		// The share icon is hidden when neither share target is available. Otherwise each target's
		// icon shows only when that target is available.
		if (!facebookAvailable && !wechatInstalled) {
			shareImage.setVisibility(View.INVISIBLE);
		} else {
			shareImage.setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.img_activitydetail_share_fb))
					.setVisibility(facebookAvailable ? View.VISIBLE : View.GONE);
			((ImageView) findViewById(R.id.img_activitydetail_share_wechat))
					.setVisibility(wechatInstalled ? View.VISIBLE : View.GONE);
			((ImageView) findViewById(R.id.img_activitydetail_share_wechat_fc))
					.setVisibility(wechatInstalled ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Zero means no data here, so 0 prints as "--" and 12 prints as "12".
	 */
	private String formatIntOrDash(int value) {
		return value == 0 ? "--" : String.valueOf(value);
	}

	private String formatFloatOrDash(float value) {
		return value == 0.0f ? "--" : String.format("%.2f", value);
	}

	/**
	 * True for sport types 1, 5, 6, 7, 8 and 9. This decides whether the step page is added.
	 */
	private boolean hasStepData() {
		return (activityRecord.getSportType() == 1
				|| activityRecord.getSportType() == 5
				|| activityRecord.getSportType() == 6
				|| activityRecord.getSportType() == 9
				|| activityRecord.getSportType() == 7
				|| activityRecord.getSportType() == 8);
	}

	/**
	 * Needs googleMap to be non-null. It clears the old markers, lines and points first so a
	 * redraw does not stack on top of them.
	 */
	final void drawRoute() {
		googleMap.clear();
		routePoints.clear();
		ArrayList<ArrayList<LatLng>> latlngCollector = new ArrayList<ArrayList<LatLng>>();
		ArrayList<LatLng> latlngs = new ArrayList<LatLng>();
		// Each point goes into routePoints for the whole route and into the current segment. A
		// point with flag 2 ends its segment, so flags 0,0,2,0,0 give segments [p0,p1,p2] and
		// [p3,p4].
		for (TrackPoint trackPoint : activityRecord.getTrack().getPoints()) {

			routePoints.add(new LatLng(trackPoint.getLatitude(), trackPoint.getLongitude()));

			latlngs.add(new LatLng(trackPoint.getLatitude(), trackPoint.getLongitude()));
			// a flag of 2 closes the current route segment
			if (trackPoint.getFlag() == 2) {
				latlngCollector.add(latlngs);
				latlngs = new ArrayList<LatLng>();
			}
		}
		// Points after the last flag-2 point form a final open segment. A route with no flag 2 at
		// all is one segment.
		if (latlngs.size() != 0) {
			latlngCollector.add(latlngs);
		}

		// The centre comes from the track's own latitude and longitude, not from the points.
		LatLng mapCenter = new LatLng(activityRecord.getTrack().getLatitude(), activityRecord.getTrack().getLongitude());

		// A zero latitude or longitude counts as no position fix, as does an empty route. Either
		// case sends message 1, which shows the no-GPS image.
		if (routePoints.size() != 0 && mapCenter.latitude != 0 && mapCenter.longitude != 0) {
			routeHandler.sendEmptyMessage(0);
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(mapCenter));

			// Each segment gets an end marker, a start marker and a red line. Hues follow
			// BitmapDescriptorFactory: the last segment ends in red (0) and the others in magenta
			// (300); the first segment starts in green (120) and the others in orange (30).
			for (int i = 0; i < latlngCollector.size(); i++) {
				boolean startPoint = i == 0;
				boolean endPoint = i == latlngCollector.size() - 1;

				googleMap
						.addMarker(new MarkerOptions()
								.position(
										new LatLng(latlngCollector.get(i).get(latlngCollector.get(i).size() - 1).latitude,
												latlngCollector.get(i).get(latlngCollector.get(i).size() - 1).longitude))
								.icon(BitmapDescriptorFactory.defaultMarker(endPoint ? 0 : 300)));

				googleMap
						.addMarker(new MarkerOptions()
								.position(new LatLng(latlngCollector.get(i).get(0).latitude, latlngCollector.get(i).get(0).longitude))
								.icon(BitmapDescriptorFactory.defaultMarker(startPoint ? 120 : 30)));

				googleMap.addPolyline(
						(new PolylineOptions()).addAll(latlngCollector.get(i)).color(0xffff0000)).setWidth(10);

			}
		}
		else {
			routeHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Flat list of every track point, rebuilt on each drawRoute. Its size decides whether a route
	 * is drawn at all.
	 */
	ArrayList<LatLng> routePoints = new ArrayList<LatLng>();
	boolean mapSetupDone = false;

	/**
	 * Keeps the first map it receives, so later callbacks redraw on the same map object.
	 */
	private OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
		@Override
		public void onMapReady(GoogleMap map) {
			if (googleMap == null) {
				googleMap = map;
			}
			drawRoute();
		}
	};

	Runnable drawRouteTask = new Runnable() {

		@Override
		public void run() {
			drawRoute();
		}
	};

	/** Shows the static map image that DetailImageLoaderRunnable loads (what 0) or the preset one. */
	Handler mapHandler = new ActivityDetailHandler(this);

	/**
	 * Runs on the main thread for drawRoute's result: 1 means no route, 0 or any other value means
	 * a route was drawn.
	 */
	Handler routeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The no-GPS image waits for a layout pass with a real width, then removes its
				// listener. Example: a width of 1080 gives a height of 1080 * 9 / 16 = 607 by
				// integer division.
				mapImage.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {

						if (mapImage.getWidth() > 0) {
							mapImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							ViewGroup.LayoutParams lp = mapImage.getLayoutParams();
							lp.height = mapImage.getWidth() * 9 / 16;
							mapImage.setImageResource(R.drawable.bg_no_gps);
						}
					}

				});

				break;
			case 0:
			default:
				// Makes sure the fragment's view is visible once a route is on the map.
				if (mapFragment != null && mapFragment.getView() != null) {
					mapFragment.getView().setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	public void onBackClicked(View v) {
		onBackPressed();
	}

	public void onCommentClicked(View v) {
		startActivity(new Intent(context, ActivityCommentActivity.class).putExtra("ActivityID", activityRecord.getActivityId()));
	}

	public void onPhotoClicked(View v) {
		startActivity(new Intent(context, ActivityPhotoActivity.class).putExtra("ActivityID", activityRecord.getActivityId()));
	}

	public void onProfessionalAnalysisClicked(View v) {
		startActivity(new Intent(context, ActivityProfessionalAnalysisActivity.class).putExtra("ActivityID",
				activityRecord.getActivityId()));
	}

	public void onPaceClicked(View v) {
		startActivity(new Intent(context, ActivityPaceActivity.class).putExtra("ActivityID", activityRecord.getActivityId())
				.putExtra("Lap", lapNumber).putExtra("SubType", subType));
	}

	public void onChartClicked(View v) {
		startActivity(new Intent(context, ActivityChartActivity.class).putExtra("ActivityID", activityRecord.getActivityId())
				.putExtra("Lap", lapNumber).putExtra("SubType", subType));
	}

	public void onSplitClicked(View v) {
		startActivity(new Intent(context, ActivitySplitActivity.class).putExtra("ActivityID", activityRecord.getActivityId()));
	}

	/**
	 * Serves the views in pageViews directly; each page object is its own view.
	 */
	private class DetailPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position), 0);
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// The guard skips positions past the end of the list, since populate can replace
			// pageViews with a shorter list while the pager still holds old pages.
			if (pageViews.size() > position) {
				((ViewPager) container).removeView(pageViews.get(position));
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	};

	/**
	 * Receives the results of the CloudApi created in shareListener.
	 */
	Handler cloudHandler = new ActivityDetailHandler2(this);

	/**
	 * Called by RunUtils.startCloudSync from fetchData. On success it reuses or creates the shared
	 * connection, applies the saved auth token, and starts the cloud chain for this activity. On
	 * failure it redraws from local data.
	 */
	private AuthCallbacks.LoginCallback shareListener = new AuthCallbacks.LoginCallback() {
		@Override
		public void onResult(boolean result) {
			if (shareTracker != null)
				shareTracker.setMessage(R.string.runui_loading_startcloud);
			// The detail chain (summary, samples, comments, linked accounts) ends in populate.
			if (GlobalState.sessionInfo == null)
				GlobalState.sessionInfo = new CloudConnection(context);
			// With no saved token, an empty cookie string is set.
			GlobalState.sessionInfo.setCookie(getSharedPreferences("CurrentAccount", 0).getString("AuthToken", ""));
			GlobalState.userInfo = new CloudApi(cloudHandler);
			// A record flagged for sync is requested in full; any other record takes the
			// leaveActivity call instead.
			if (activityRecord.isSyncRequired())
				GlobalState.userInfo.requestActivity(activityRecord.getActivityId());
			else
				GlobalState.userInfo.leaveActivity(activityRecord.getActivityId());
		}

		@Override
		public void onFailure(int code, String message) {
			// The failure callback may arrive off the main thread, and populate touches views, so
			// it is posted to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					populate(true, false);
				}
			});
		}
	};

	/**
	 * Maps message 0 to the failure dialog and message 1 to the success dialog; other values are
	 * ignored.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (shareTracker != null) {
				switch (msg.what) {
				case 0:
					onShareFailure();
					break;
				case 1:
					onShareSuccess();
					break;
				}
			}
		}
	};

	private void fetchData() {
		// With no account id there is nothing to sync, so the screen redraws from local data as if
		// the update had finished.
		if (RunUtils.getAccountGid(this) == null) {
			populate(true, false);
		}
		else {
			RunUtils.startCloudSync(this, shareListener);
		}
	}

	public void onActivityMapCilcked(View v) {
		if (mapUrl.length() != 0) {
			startActivity(new Intent(context, ActivityFullMapActivity.class).putExtra("url", mapUrl));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the share panel is open, back slides it off screen and consumes the key instead of
		// leaving the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && shareMenuOpen) {
			shareLayout.animate().x(screenWidth).y(0);
			shareMenuOpen = false;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP: {
			// Lifting a finger left of the open panel closes it. The break then returns false
			// without dispatching, so that tap reaches no view. Every other event, including
			// ACTION_UP while the panel is closed, falls through to normal dispatch.
			if (shareMenuOpen && ev.getX() < screenWidth - shareLayout.getWidth()) {
				shareLayout.animate().x(screenWidth).y(0);
				shareMenuOpen = false;
				break;
			}
		}
		default: {
			handled = super.dispatchTouchEvent(ev);
		}
		}
		return handled;
	}

	private boolean shareResultPending = false;

	public void onEmptyClicked(View v) {
		// do nothing
	}

	public void onShareBTNClicked(View v) {
		// Opens the panel only when at least one share target exists and it is not already open,
		// so a repeat tap does not restart the animation.
		if ((facebookAvailable || wechatInstalled) && !shareMenuOpen) {
			shareLayout.animate().x(screenWidth - shareLayout.getWidth()).y(0);
			shareMenuOpen = true;
		}
	}

	public void onShareBTNFacebookClicked(View v){
		startActivity(new Intent(context, FacebookShareActivity.class).putExtra("ActivityID", activityRecord.getActivityId()));
	}

	public void onShareBTNWechatClicked(View v){
		String shareText = buildShareText();
		final SHARE_MEDIA share_media = SHARE_MEDIA.WEIXIN;
		String localImage = activityRecord.getImageUrl();
		final String shareTitle = getString(R.string.STRING_M1_2_SHARE_ACTIVITY_TITLE);
		final String shareExtra = activityRecord.getShareUrl();
		// Shares to the chat target with the record's image URL and its share link. The circle
		// handler below differs only in the share media.
		share2(share_media, shareTitle, shareText, shareExtra, new UMImage(this, localImage));
	}

	public void onShareBTNWechat_FClicked(View v){
		String shareText = buildShareText();
		final SHARE_MEDIA share_media = SHARE_MEDIA.WEIXIN_CIRCLE;
		String localImage = activityRecord.getImageUrl();
		final String shareTitle = getString(R.string.STRING_M1_2_SHARE_ACTIVITY_TITLE);
		final String shareExtra = activityRecord.getShareUrl();
		share2(share_media, shareTitle, shareText, shareExtra, new UMImage(this, localImage));
	}

	/**
	 * The format string gets the title, the distance parsed back to a float from its
	 * unit-formatted text, the distance unit label, and the duration text, in that order.
	 */
	public String buildShareText(){
		String distance_value = activityRecord.getTitle();
		float distance_unit_value = Float.valueOf(RunUtils.formatDistanceForUnit(
				activityRecord.getSummary().getDistance(), activityRecord.getSportType()));
		String distance_unity_value =getString(RunUtils.distanceUnitResId(activityRecord.getSportType()));
		String duration_Value =  RunUtils.formatSeconds(activityRecord.getSummary().getDuration());
		return String.format(getString(R.string.STRING_M1_2_SHARE_WECHAT_SHARE_TEXT), distance_value, distance_unit_value, distance_unity_value, duration_Value);
	}

	private void onShareSuccess() {
		shareTracker.dismiss();
		shareResultPending = false;
		// The result dialog is shown only while the activity is not finishing, so no dialog is
		// opened for a screen that is closing.
		if (!isFinishing())
		{
			new AlertDialog.Builder(this)
					.setMessage(R.string.STRING_M1_2_SHARE_SUCCESS)
					.show();
		}
	}

	private void onShareFailure() {
		shareTracker.dismiss();
		shareResultPending = false;
		if (!isFinishing())
		{
			new AlertDialog.Builder(this)
					.setMessage(R.string.STRING_M1_2_SHARE_FAIL)
					.show();
		}
	}

	/**
	 * Returns an empty list for a null array. Missing keys read as 0 for integers and NaN for
	 * doubles, except flag, which defaults to 0 explicitly; a flag of 2 later ends a route segment
	 * in drawRoute.
	 */
	ArrayList<TrackPoint> parseTrackPoints(JSONArray list) {
		ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();
		if (list != null) {
			TrackPoint tp;
			JSONObject object;
			int length = list.length();
			for (int i = 0; i < length; i++) {
				object = list.optJSONObject(i);
				tp = new TrackPoint();
				tp.setTimestamp(object.optInt("timestamp"));
				tp.setAccumulatedDistance((float) object.optDouble("accumulatedDistance"));
				tp.setSpeed((float) object.optDouble("speed"));
				tp.setHeartRate(object.optInt("heartRate"));
				tp.setElevation((float) object.optDouble("elevation"));
				tp.setAccumulatedDuration(object.optInt("accumulatedDuration"));
				tp.setHeading((float) object.optDouble("heading"));
				tp.setCompass((float) object.optDouble("ecomposs"));
				tp.setStepCadence((float) object.optDouble("stepCadence"));
				tp.setX(object.optDouble("x"));
				tp.setY(object.optDouble("y"));
				tp.setFlag(object.optInt("flag", 0));
				trackPoints.add(tp);
			}
		}
		return trackPoints;
	}

	final boolean isPlayServicesAvailable() {
		// Zero is ConnectionResult.SUCCESS, so only a fully usable Play Services install enables
		// the live map.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == 0;
	}

	private boolean isWeChatInstalled() {
		boolean installed = true;
		try {
			// The package manager throws when the package is absent, and the catch turns any
			// exception into false.
			getPackageManager().getPackageInfo("com.tencent.mm", 1);
		} catch (Exception e) {
			installed = false;
		}
		return installed;
	}
}
