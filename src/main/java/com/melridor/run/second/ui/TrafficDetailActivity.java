/*
 * Shows one recorded activity taken from the shared RunUtils.deviceManager: summary pages in a
 * ViewPager with dot indicators, a route on a map or a placeholder image, comment and photo
 * counts, and a slide-in share menu. The record id comes from the ActivityID extra. onCreate marks
 * the record read and builds the view; onResume reloads it and either refreshes at once or starts
 * a cloud sync that reports to dataListener. refreshView rebuilds pageViews and the indicators on
 * each call and, when the map is usable, draws the route once the map is ready. mapHandler and
 * delayedRedraw schedule a placeholder retry when there is no route to draw.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.ui.data.TrackPoint;
import com.melridor.run.second.util.RunUtils;
import com.google.android.gms.common.ConnectionResult;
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

public class TrafficDetailActivity extends ShareActivity {
	Context context;
	private LayoutInflater inflater;
	/**
	 * Replaced with a new list on every refreshView call; the adapter reads this field, so it
	 * always serves the latest list.
	 */
	private ArrayList<View> pageViews;
	private TrafficPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	LinearLayout pageIndicator;
	/**
	 * The highlighted dot; refreshView sets it to the first dot, and page selection moves it.
	 */
	Button currentIndicator;

	MapFragment mapFragment;
	ImageView mapPlaceholder;
	Drawable mapBackground;

	ActivityRecord activity;

	/**
	 * Progress dialog wrapper that the share success and failure paths dismiss.
	 */
	private ProgressDialogHelper shareHelper = new ProgressDialogHelper(this);
	
	/**
	 * Set from the record in refreshView; while it is empty, the full-map screen does not open.
	 */
	private String mapUrl = "";
	String imageUrl = "";
	/**
	 * Sent as the SubType and Lap extras to the pace and chart screens.
	 */
	private String subType = "0";
	private String lap = "0";

	/**
	 * Together with wechatInstalled, decides whether the share button and its menu entries appear.
	 */
	boolean fbEnabled = false;
	boolean hasExtraInfo = false;
	boolean dataLoaded = false;
	boolean mapLoaded = false;

	private boolean wechatInstalled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		setContentView(R.layout.activity_activitydetail);
		
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.ll_activitydetail_professional_analysis);
		
		linearLayout.setVisibility(View.GONE);
		
		mapFragment = ((MapFragment) getFragmentManager()
				.findFragmentById(R.id.frag_activitydatail_map));
		mapPlaceholder = ((ImageView)findViewById(R.id.img_activitydatail_map));
		
		shareMenuLayout = (LinearLayout)findViewById(R.id.ll_activitydetail_share);
		shareButton = (ImageView)findViewById(R.id.img_activtydetal_share);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;

		// Parks the share menu just past the right edge. onShareBTNClicked slides it in, and the
		// back key or a tap outside slides it out again.
		shareMenuLayout.setX(screenWidth);

		// A missing ActivityID extra falls back to id 0. The record is marked read and written
		// back right away.
		activity = RunUtils.deviceManager.getActivityById(getIntent().getIntExtra(
				"ActivityID", 0));
		activity.setRead( true );
		
		RunUtils.deviceManager.saveActivity( activity );
		
		inflater = getLayoutInflater();
		viewPager = (ViewPager) findViewById(R.id.pager_activity_detail);
		viewPager.setOnPageChangeListener(new TrafficPageChangeListener());
		pageViews = new ArrayList<View>();
		pagerAdapter = new TrafficPagerAdapter();
		pageIndicator = (LinearLayout) findViewById(R.id.ll_activity_detail_pager_num);

		// wechatInstalled is assigned on the next line, so this first refresh sees its initial
		// false; later refreshes see the real value.
		refreshView(false, false);

		wechatInstalled = isWeChatInstalled();
	}
	
	/**
	 * Serves the views in pageViews; each page is added to the ViewPager when it is created and
	 * removed when it is destroyed.
	 */
	private class TrafficPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Returns the view itself as the page key, which isViewFromObject matches by identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position), 0);
			return pageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// pageViews may have been replaced by a shorter list in refreshView, so a position
			// past its end is skipped rather than causing an out-of-bounds get.
			if( pageViews.size() > position ) {
				((ViewPager) container).removeView(pageViews.get(position));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads the record on each resume instead of reusing the copy loaded in onCreate.
		activity = RunUtils.deviceManager.getActivityById(getIntent().getIntExtra(
				"ActivityID", 0));

		loadActivityData();

	}
	
	private class TrafficPageChangeListener implements
	ViewPager.OnPageChangeListener {
		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Turns the old dot back to ic_more_n and the selected one to ic_more_y. This relies on
		 * currentIndicator being set by refreshView and on there being one dot per page.
		 */
		public void onPageSelected(int index) {
			currentIndicator
					.setBackgroundResource(R.drawable.ic_more_n);
			Button currentButton = (Button) pageIndicator.getChildAt(index);
			currentButton.setBackgroundResource(R.drawable.ic_more_y);
			currentIndicator = currentButton;
		}
	}

	/**
	 * Re-reads the record by its current id before filling the views. needShare and isSuccess
	 * matter only near the end: the failure dialog appears when needShare is true, isSuccess is
	 * false and a share is in progress.
	 */
	final void refreshView(final boolean needShare, final boolean isSuccess) {
		pageViews = new ArrayList<View>();

		activity = RunUtils.deviceManager.getActivityById(activity.getActivityId());
		
		if( activity.getSourceName().equalsIgnoreCase( "GoWatchXPRO" ) ) {
		}

		TextView title = (TextView) findViewById(R.id.tv_activitydetail_title);
		title.setText(activity.getTitle());

		TextView date = (TextView) findViewById(R.id.tv_activitydatail_desc);
		date.setText(RunUtils.formatDateAmPmString(activity.getStartTime()));

		// page 0
		if (activity.getAnalytics().getSlope().length() > 0) {
			// The analytics page exists only when the slope text is non-empty, so the pager has
			// one or two pages. The throwaway ViewPager serves only as a parent for inflate, which
			// generates LayoutParams for the layout root without attaching it.
			ViewPager bug_fix_padding = new ViewPager(this);
			View pageOne = inflater.inflate(
					R.layout.pager_activityanalytics_page1, bug_fix_padding,
					false);
	
			TextView tv_activityanalytics_slope = (TextView) pageOne
					.findViewById(R.id.tv_activityanalytics_slope);
			tv_activityanalytics_slope.setText(activity.getAnalytics().getSlope());
	
			TextView tv_activityanalytics_slopework = (TextView) pageOne
					.findViewById(R.id.tv_activityanalytics_slopework);
			// Slope work is shown with no decimals; for example, 123.6 becomes 124.
			tv_activityanalytics_slopework.setText(String.format("%.0f", activity
					.getAnalytics().getSlopeWork()));
	
			// unit 0 is metric
			double score  = RunUtils.userSettings.getUnitSetting() == 0 ?
					activity.getAnalytics().getScores().getMetric().getValue() :
						activity.getAnalytics().getScores().getImperial().getValue();
			
	
			// A negative score hides the whole score row; otherwise the score shows with two
			// decimals, so 7.5 shows as 7.50.
			if (score < 0) {
				LinearLayout ll_activityanalytics_score = (LinearLayout) pageOne
						.findViewById(R.id.ll_activityanalytics_score);
				ll_activityanalytics_score.setVisibility(View.GONE);
			} else {
				TextView tv_activityanalytics_score = (TextView) pageOne
						.findViewById(R.id.tv_activityanalytics_score);
				tv_activityanalytics_score.setText(String.format("%.2f", score));
			}
	
			pageViews.add(pageOne);			
		}
		
		// page 1
		ViewPager bugfix_padding = new ViewPager(this);
		View pageFirst = inflater.inflate(R.layout.pager_trafficdetail_page1,
				bugfix_padding, false);

		TextView tv_tafficdetail_distance = (TextView) pageFirst
				.findViewById(R.id.tv_tafficdetail_distance);
		// The distance text comes from formatDistanceForUnit for the sport type; buildShareText
		// later parses the same text back into a float.
		tv_tafficdetail_distance.setText(RunUtils.formatDistanceForUnit(
				activity.getSummary().getDistance(), activity.getSportType()));

		TextView tv_tafficdetail_distance_unit = (TextView) pageFirst
				.findViewById(R.id.tv_tafficdetail_distance_unit);
		tv_tafficdetail_distance_unit.setText(RunUtils
				.distanceUnitResId(activity.getSportType()));

		TextView tv_tafficdetail_duration = (TextView) pageFirst
				.findViewById(R.id.tv_tafficdetail_duration);
		tv_tafficdetail_duration
				.setText(RunUtils.formatSeconds(activity.getSummary().getDuration()));

		TextView tv_tafficdetail_avg_speed = (TextView) pageFirst
				.findViewById(R.id.tv_tafficdetail_avg_speed);
		// Pace text is built from distance, duration and the unit setting; the unit label is km/hr
		// for setting 0 and mi/hr otherwise.
		tv_tafficdetail_avg_speed.setText(RunUtils.formatAveragePace(activity
				.getSummary().getDistance(), activity.getSummary().getDuration(), RunUtils
				.userSettings.getUnitSetting()));

		TextView tv_tafficdetail_avg_speed_unit = (TextView) pageFirst
				.findViewById(R.id.tv_tafficdetail_avg_speed_unit);
		tv_tafficdetail_avg_speed_unit.setText(RunUtils.userSettings
				.getUnitSetting() == 0 ? R.string.ui_layout_unit_km_hr
				: R.string.ui_layout_unit_mi_hr);

		TextView tv_tafficdetail_max_maxelevation = (TextView) pageFirst
				.findViewById(R.id.tv_tafficdetail_max_maxelevation);
		tv_tafficdetail_max_maxelevation.setText(String.valueOf(RunUtils
				.formatAltitude(activity.getSummary().getMaxElevation())));

		TextView tv_tafficdetail_max_maxelevation_unit = (TextView) pageFirst
				.findViewById(R.id.tv_tafficdetail_max_maxelevation_unit);
		// Unit setting 0 is metric and is labelled in metres; any other value uses feet.
		if (RunUtils.userSettings
				.getUnitSetting() == 0)
			tv_tafficdetail_max_maxelevation_unit
					.setText(R.string.ui_layout_unit_m);
		else
			tv_tafficdetail_max_maxelevation_unit
					.setText(R.string.ui_layout_unit_ft_en);

		pageViews.add(pageFirst);

		mapUrl = activity.getMapUrl();
		imageUrl = activity.getImageUrl();

		// Setting the adapter again makes the pager drop its old pages and rebuild them from the
		// new pageViews list.
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);

		pageIndicator.removeAllViews();

		Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_more_n);

		// Adds one dot per page, sized to the pixel width and height of the ic_more_n bitmap; the
		// first dot starts highlighted to match setCurrentItem(0).
		for (int i = 0; i < pageViews.size(); i++) {
			Button indicatorPage = new Button(this);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(defaultBitmap
					.getWidth(), defaultBitmap.getHeight());
			indicatorPage.setLayoutParams(params);
			indicatorPage.setBackgroundResource(R.drawable.ic_more_n);
			pageIndicator.addView(indicatorPage);
		}
		Button defaultTab = (Button) pageIndicator.getChildAt(0);
		defaultTab.setBackgroundResource(R.drawable.ic_more_y);
		currentIndicator = defaultTab;

		// Sport types 9 and 11, and devices without Play services, get the placeholder image laid
		// out through TrafficLayoutListener instead of the live map.
		if (isPlayServicesAvailable() && (activity.getSportType() != 9 && activity.getSportType() != 11)) {
			if (mapFragment != null && mapFragment.getView() != null)
				mapFragment.getView().setVisibility(View.VISIBLE);
			if (mapPlaceholder != null)
				mapPlaceholder.setVisibility(View.INVISIBLE);
			
			// The first time, the map is requested asynchronously, and TrafficMapReadyCallback
			// stores it and draws the route; after that, the route is redrawn directly.
			if (googleMap == null) {
				mapFragment.getMapAsync(mapReadyCallback);
			}
			else {
				drawRoute();
			}
			
		} else {
			if (mapFragment != null && mapFragment.getView() != null)
				mapFragment.getView().setVisibility(View.INVISIBLE);
			if (mapPlaceholder != null)
				mapPlaceholder.setVisibility(View.VISIBLE);
			
			mapPlaceholder.getViewTreeObserver().addOnGlobalLayoutListener(
					new TrafficLayoutListener(this));
		}

		TextView tv_commemt = (TextView) findViewById(R.id.tv_activitydetail_comment);
		// Each label gets its count in parentheses; for example, three comments append (3) after a
		// space.
		tv_commemt.setText(new StringBuilder( getString( R.string.STRING_M1_2_COMMENT ) ).append(
				String.format(" (%d)", activity.getComments().size())).toString());

		TextView tv_photo = (TextView) findViewById(R.id.tv_activitydetail_photo);
		tv_photo.setText(new StringBuilder( getString( R.string.STRING_M1_2_PHOTO ) ).append(
				String.format(" (%d)", activity.getMediaList().size())).toString());
		
		// A failed refresh leads to the failure dialog only while a share is pending (isSharing).
		if (needShare && !isSuccess && isSharing) {
			showShareFailure();
		}
		
		// With no share target, the button is made invisible rather than gone, so it keeps its
		// space in the layout.
		if (fbEnabled || wechatInstalled) {
			shareButton.setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.img_activitydetail_share_fb)).setVisibility(fbEnabled ? View.VISIBLE : View.GONE);
			((ImageView)findViewById(R.id.img_activitydetail_share_wechat)).setVisibility(wechatInstalled ? View.VISIBLE : View.GONE);
			((ImageView)findViewById(R.id.img_activitydetail_share_wechat_fc)).setVisibility(wechatInstalled ? View.VISIBLE : View.GONE);
		} else {
			shareButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Zero is shown as --, and any other value as its decimal text.
	 */
	private String formatInt(int num) {
		return (num == 0 ? "--" : String.valueOf(num));
	}

	/**
	 * Zero is shown as --; otherwise the value has two decimals, so 2.5 shows as 2.50.
	 */
	private String formatFloat(float num) {
		return (num == 0 ? "--" : String.format("%.2f", num));
	}

	/**
	 * True for sport types 1, 5, 6, 7, 8 and 9.
	 */
	private boolean isSpecialType() {
		return activity.getSportType() == 1
				|| activity.getSportType() == 5
				|| activity.getSportType() == 6
				|| activity.getSportType() == 9
				|| activity.getSportType() == 7 
				|| activity.getSportType() == 8 ;
	}

	final boolean isPlayServicesAvailable() {
		// Only ConnectionResult.SUCCESS counts; any other status is treated as unavailable.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}

	class TrafficMapReadyCallback implements OnMapReadyCallback {
		@Override
		public void onMapReady(GoogleMap googleMap) {
			// Keeps the map in the activity field, so later refreshView calls redraw without
			// another getMapAsync.
			TrafficDetailActivity.this.googleMap = googleMap;
			drawRoute();
		}
	}

	GoogleMap googleMap = null;
	
	/**
	 * Flat list of every track point, rebuilt in drawRoute; here only whether it is empty is
	 * checked.
	 */
	ArrayList<LatLng> routePoints = new ArrayList<LatLng>();
	
	boolean isRouteDrawn = false;

	private OnMapReadyCallback mapReadyCallback = new TrafficMapReadyCallback();
	
	/**
	 * Needs googleMap to be non-null, so it is called only from onMapReady or after the map has
	 * been stored. Points are split into segments that end at each point flagged 2, and the
	 * flagged point stays in the segment it closes: flags 0,0,2,0,0 give segments of three and two
	 * points. A trailing run of unflagged points forms the last segment.
	 */
	final void drawRoute() {
		googleMap.clear();

		routePoints.clear();
		
		ArrayList<ArrayList<LatLng>> multiRoutePoints = new ArrayList<ArrayList<LatLng>>(); 
	
		ArrayList<LatLng> lastRoutePoints = new ArrayList<LatLng>();

		for (TrackPoint point : activity.getTrack().getPoints()) {
			// The track's y is used as latitude and its x as longitude.
			routePoints.add(new LatLng(point.getY(), point.getX()));
			lastRoutePoints.add(new LatLng(point.getY(), point.getX()));
			// flag 2 closes the current track segment
			if (point.getFlag() == 2) {
				multiRoutePoints.add(lastRoutePoints);
				lastRoutePoints = new ArrayList<LatLng>();
			}
		}
		
		if (lastRoutePoints.size() != 0) {
			multiRoutePoints.add(lastRoutePoints);
		}
		
		LatLng center;
		
		center = new LatLng(activity.getTrack().getLatitude(), activity.getTrack().getLongitude());

		// A zero latitude or zero longitude in the track centre counts as no location, the same as
		// an empty track. In that case message 1 schedules the placeholder retry instead of
		// drawing.
		if( routePoints.size() != 0 && center.latitude != 0 && center.longitude != 0 ) {
			mapHandler.sendEmptyMessage(0);
			
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(center));
			// Each segment gets an end marker (red on the last segment, magenta otherwise), a
			// start marker (green on the first, orange otherwise) and a red polyline 10 pixels
			// wide. A single segment therefore has a green start and a red end.
			for (int i = 0; i < multiRoutePoints.size(); i++) {
				boolean firstPoint = i == 0;
				boolean lastPoint = i == multiRoutePoints.size() - 1;
				googleMap.addMarker(new MarkerOptions()
						.position(new LatLng(multiRoutePoints.get(i).get(
								multiRoutePoints.get(i).size() - 1).latitude,
								multiRoutePoints.get(i)
										.get(multiRoutePoints.get(i).size() - 1).longitude))
						.icon(BitmapDescriptorFactory
								.defaultMarker(lastPoint ? BitmapDescriptorFactory.HUE_RED
										: BitmapDescriptorFactory.HUE_MAGENTA)));
				googleMap.addMarker(new MarkerOptions()
						.position(new LatLng(multiRoutePoints.get(i).get(0).latitude,
								multiRoutePoints.get(i).get(0).longitude))
						.icon(BitmapDescriptorFactory.defaultMarker(firstPoint ? BitmapDescriptorFactory.HUE_GREEN
								: BitmapDescriptorFactory.HUE_ORANGE)));
				googleMap.addPolyline(new PolylineOptions().addAll(multiRoutePoints.get(i))
						.color(Color.RED)).setWidth(10);
			}
		}else{
			mapHandler.sendEmptyMessage(1);
		}
	}

	public void onBackClicked(View view) {
		onBackPressed();
	}

	public void onCommentClicked(View view) {
		startActivity(new Intent(context, ActivityCommentActivity.class)
				.putExtra("ActivityID", activity.getActivityId()));
	}

	public void onPhotoClicked(View view) {
		startActivity(new Intent(context, ActivityPhotoActivity.class)
				.putExtra("ActivityID", activity.getActivityId()));
	}

	public void onProfessionalAnalysisClicked(View view) {
		startActivity(new Intent(context, ActivityProfessionalAnalysisActivity.class)
				.putExtra("ActivityID", activity.getActivityId()));
	}

	public void onPaceClicked(View view) {
		startActivity(new Intent(context, ActivityPaceActivity.class).putExtra(
				"ActivityID", activity.getActivityId()).putExtra("Lap", lap).putExtra(
				"SubType", subType));
	}

	public void onChartClicked(View view) {
		startActivity(new Intent(context, ActivityChartActivity.class).putExtra(
				"ActivityID", activity.getActivityId()).putExtra("Lap", lap).putExtra(
				"SubType", subType));
	}

	public void onSplitClicked(View view) {
		startActivity(new Intent(context, ActivitySplitActivity.class).putExtra(
				"ActivityID", activity.getActivityId()));
	}

	private void loadActivityData() {
		String aToken = RunUtils.getAccountGid(this);

		// Without an account gid there is no sync: the view refreshes at once with needShare true
		// and isSuccess false.
		if (aToken == null) {
			refreshView(true, false);
		} else {
			// Otherwise the sync reports its result to dataListener.
			RunUtils.startCloudSync(this, dataListener);
		}
	}

	private LoginCallback dataListener = new TrafficLoginListener(this);

	Handler cloudHandler = new TrafficDetailHandler2(this);

	/**
	 * Message 0 closes the progress dialog and shows the success dialog; other message codes are
	 * ignored.
	 */
	Handler shareHandler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 0:
				shareHelper.dismiss();
				showShareSuccess();
				break;
			}
		};
	};

	public void onActivityMapCilcked(View view) {
		// Opens the full-map screen only when the record has a map URL.
		if (mapUrl.length() != 0)
			startActivity(new Intent(context, ActivityFullMapActivity.class)
					.putExtra("url", mapUrl));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// With the share menu open, the back key only slides the menu off-screen and is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && shareMenuOpen) {
			shareMenuLayout.animate().x(screenWidth).y(0);
			shareMenuOpen = false;
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean flag = false;
		// A release outside the open menu closes it and returns false without dispatching the
		// event. Otherwise the case falls through to default, so all other actions and releases
		// inside the menu go through normal dispatch. With a 1080-pixel screen and a 300-pixel
		// menu, releases at x below 780 close it.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (shareMenuOpen && event.getX() < screenWidth - shareMenuLayout.getWidth()) {
				shareMenuLayout.animate().x(screenWidth).y(0);
				shareMenuOpen = false;
				break;
			}
		default:
			flag = super.dispatchTouchEvent(event);
			break;
		}
		return flag;
	}
	
	/**
	 * Click handler that does nothing, so taps on its view have no effect.
	 */
	public void onEmptyClicked(View view) {
		//no op
	}
	
	private boolean shareMenuOpen = false;

	private int screenWidth;
	
	private ImageView shareButton;
	
	private LinearLayout shareMenuLayout;
	
	/**
	 * Does nothing when there is no share target; otherwise slides the menu in until its right
	 * edge meets the screen edge.
	 */
	public void onShareBTNClicked(View view) {
		if (!fbEnabled && !wechatInstalled)
			return;
		
		if (!shareMenuOpen) {
			shareMenuLayout.animate().x(screenWidth - shareMenuLayout.getWidth()).y(0);
			shareMenuOpen = true;
		}
	}
	
	public void onShareBTNFacebookClicked(View view) {
		startActivity(new Intent(context, FacebookShareActivity.class).putExtra("ActivityID", activity.getActivityId()));
	}
	
	public void onShareBTNWechatClicked(View view) {
		// Passes the localized title, buildShareText, the record's share URL and an image built
		// from its image URL to share2 from ShareActivity.
		share2(SHARE_MEDIA.WEIXIN, getString(R.string.STRING_M1_2_SHARE_ACTIVITY_TITLE), buildShareText(), activity.getShareUrl(), new UMImage(this, activity.getImageUrl()));
	}
	
	public void onShareBTNWechat_FClicked(View view) {
		// Sends the same content as onShareBTNWechatClicked, but to SHARE_MEDIA.WEIXIN_CIRCLE.
		share2(SHARE_MEDIA.WEIXIN_CIRCLE, getString(R.string.STRING_M1_2_SHARE_ACTIVITY_TITLE), buildShareText(), activity.getShareUrl(), new UMImage(this, activity.getImageUrl()));
	}
	
	public String buildShareText() {
		String activityTitle = activity.getTitle();
		// Parses the display string back into a float, so formatDistanceForUnit must return a plain
		// number without units or grouping separators.
		float distance = Float.valueOf(RunUtils.formatDistanceForUnit(
				activity.getSummary().getDistance(), activity.getSportType()));
		String distanceUnit = getString(RunUtils
				.distanceUnitResId(activity.getSportType()));
		String duration = RunUtils.formatSeconds(activity.getSummary().getDuration());

		// Fills the localized template in this order: title, distance as a float, unit text,
		// formatted duration.
		return String.format(getString(R.string.STRING_M1_2_SHARE_WECHAT_SHARE_TEXT),
				activityTitle, distance, distanceUnit, duration);
	}
	
	/**
	 * Reset by the success and failure dialogs; refreshView shows the failure dialog only while
	 * this is true.
	 */
	private boolean isSharing = false;
	
	private void showShareSuccess() {
		shareHelper.dismiss();
		isSharing = false;
		if (!isFinishing()) {
			new AlertDialog.Builder(this)
				.setMessage(R.string.STRING_M1_2_SHARE_SUCCESS)
				.show();
		}
	}
	
	private void showShareFailure() {
		shareHelper.dismiss();
		isSharing = false;
		if (!isFinishing()) {
			new AlertDialog.Builder(this)
				.setMessage(R.string.STRING_M1_2_SHARE_FAIL)
				.show();
		}
	}

	/**
	 * A null array gives an empty list. Missing keys take the org.json defaults, 0 for optInt and
	 * NaN for optDouble, except flag, which is read with an explicit default of 0.
	 */
	ArrayList<TrackPoint> parseTrackPoints(JSONArray a_PointsArray) {
		ArrayList<TrackPoint> pointArray = new ArrayList<TrackPoint>();
		
		if(a_PointsArray != null)
		{
			for(int i=0; i<a_PointsArray.length(); i++)
			{
				JSONObject jo = a_PointsArray.optJSONObject(i);
				
		        TrackPoint tp = new TrackPoint();
		        tp.setTimestamp(jo.optInt("timestamp"));
		        tp.setAccumulatedDistance((float)jo.optDouble("accumulatedDistance"));
		        tp.setSpeed((float)jo.optDouble("speed"));
		        tp.setHeartRate(jo.optInt("heartRate"));
		        tp.setElevation((float)jo.optDouble("elevation"));
		        tp.setAccumulatedDuration(jo.optInt("accumulatedDuration"));
		        tp.setHeading((float)jo.optDouble("heading"));
		        tp.setCompass((float)jo.optDouble("ecomposs"));
		        tp.setStepCadence((float)jo.optDouble("stepCadence"));
		        tp.setX(jo.optDouble("x"));
		        tp.setY(jo.optDouble("y"));
		        tp.setFlag(jo.optInt("flag", 0));
		                
				pointArray.add(tp);
			}
		}
		return pointArray;
	}

	/**
	 * getPackageInfo throws when the com.tencent.mm package is absent, and that is reported as not
	 * installed.
	 */
	private boolean isWeChatInstalled() {
		boolean isInstalled = true;
		try {
			getPackageManager().getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			isInstalled = false;
		}
		return isInstalled;
	}
	
	/**
	 * Message 0, sent after a route is drawn, cancels any pending redraw. Message 1, sent when
	 * there is nothing to draw, runs delayedRedraw on the placeholder's queue after 1000 ms.
	 */
	final Handler mapHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				mapPlaceholder.removeCallbacks( delayedRedraw );
				break;
			case 1:
				mapPlaceholder.postDelayed( delayedRedraw, 1000 );
				break;
			}
		}
	};
	
	/**
	 * MapImageLoader built with this activity; mapHandler posts and cancels it.
	 */
	Runnable delayedRedraw = new MapImageLoader(this); 
}
