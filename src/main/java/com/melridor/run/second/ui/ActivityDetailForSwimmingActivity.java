/*
 * Shows one stored swimming activity, found by the "ActivityID" intent extra, as swipeable stat
 * pages, a route map, comment and photo counts, and a share panel that slides in from the right.
 * refreshPage rebuilds the whole screen from RunUtils.deviceManager. It inflates the pages into
 * pageViews, reattaches the adapter, redraws the page dots and chooses between the map fragment
 * and a placeholder image. onResume reloads the record, then either refreshes from the local store
 * or starts a cloud sync with activityListener when an account id exists. drawRoute needs
 * googleMap to be set. The share handlers build text and an image from the record and pass them to
 * the inherited share2.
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
import com.melridor.run.second.auth.callback.AuthCallbacks;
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

@SuppressWarnings("deprecation")
public class ActivityDetailForSwimmingActivity extends ShareActivity {

	Context context;
	private ViewPager viewPager;
	private DetailPagerAdapter pagerAdapter;
	private ArrayList<View> pageViews;
	private LayoutInflater inflater;
	LinearLayout pageIndicator;
	Button selectedIndicator;
	
	ImageView mapPlaceholder;
	Drawable placeholderDrawable;
	MapFragment mapFragment;
	ActivityRecord activity;
	
	private LinearLayout shareLayout;
	private int screenWidth;
	private ImageView shareButton;
	
	/**
	 * Progress dialog for sharing; onShareSuccess and onShareFailure both dismiss it.
	 */
	private ProgressDialogHelper shareController = new ProgressDialogHelper(this);
	
	/**
	 * Set from the record by refreshPage; while it is empty, tapping the map opens nothing.
	 */
	private String mapUrl = "";
	String shareImageUrl = "";
	
	/**
	 * Both start at "0" and are sent as the "SubType" and "Lap" extras to the pace and chart
	 * screens.
	 */
	private String subType = "0";
	private String lap = "0";
	
	/**
	 * True while the share panel is on screen; the back key and any touch released left of the
	 * panel close it again.
	 */
	private boolean shareOpen = false;
	boolean facebookAvailable = false;
	
	boolean detailLoading = false;
	boolean detailLoaded = false;
	
	private boolean wechatAvailable = false;
	
	/**
	 * Null until a map is obtained; refreshPage calls getMapAsync while it is null and calls
	 * drawRoute only once it is set, because drawRoute dereferences it.
	 */
	GoogleMap googleMap = null;
	/**
	 * Every track point from the last drawRoute across all segments, cleared at the start of each
	 * redraw.
	 */
	ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
	boolean mapLoaded = false;


	private OnMapReadyCallback mapReadyCallback = new MapReadyListener(this);
	
	Runnable updateRunnable = new MapImageLoader3(this);
	
	Handler mapHandler = new MapImageHandler2(this);
	
	private AuthCallbacks.LoginCallback activityListener = new AuthCallback(this);
	Handler shareHandler = new SwimmingDetailHandler(this);
	
	/**
	 * When true, a refreshPage(true, false) call reports a share failure; both share outcome
	 * methods reset it.
	 */
	private boolean sharing = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_activitydetail);
		
		// Hidden at first; refreshPage shows it again for sport types other than 9, 11, 3 and 10.
		findViewById(R.id.ll_activitydetail_professional_analysis).setVisibility(View.GONE);
		
		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.frag_activitydatail_map);
		mapPlaceholder = (ImageView)findViewById(R.id.img_activitydatail_map);
		
		shareLayout = (LinearLayout)findViewById(R.id.ll_activitydetail_share);
		shareButton = (ImageView)findViewById(R.id.img_activtydetal_share);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		// Putting the panel's left edge at the screen width places it fully off the right edge
		// until onShareBTNClicked slides it in.
		shareLayout.setX(screenWidth);
		
		// A missing extra falls back to id 0; the record is marked read and saved at once.
		activity =  RunUtils.deviceManager.getActivityById(getIntent().getIntExtra("ActivityID", 0));
		
		activity.setRead(true);
		RunUtils.deviceManager.saveActivity(activity);
		
		inflater = getLayoutInflater();

		viewPager = (ViewPager) findViewById(R.id.pager_activity_detail);
		viewPager.setOnPageChangeListener(new SwimmingPageChangeListener(this));
		
		pageViews = new ArrayList<View>();
		
		pagerAdapter = new DetailPagerAdapter();
		
		pageIndicator = (LinearLayout)findViewById(R.id.ll_activity_detail_pager_num);
		
		// First build with shouldFetch false, so this call can never raise the share-failure
		// dialog.
		refreshPage(false, false);
		
		// Checked after the first build, so that build still sees false and hides this share
		// option; later refreshes use the real result.
		wechatAvailable = isWeChatInstalled();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so the screen reflects the store each time the user returns to
		// it.
		activity = RunUtils.deviceManager.getActivityById(getIntent().getIntExtra("ActivityID", 0));
		fetchActivity();
	}
	
	/**
	 * Rebuilds all pages and views from the stored record. The two flags only decide whether a
	 * pending share is reported as failed: with (true, false) and sharing set, onShareFailure
	 * runs.
	 */
	final void refreshPage(boolean shouldFetch, boolean shouldInterrupt) {
		// The adapter reads the pageViews field on every call, so a fresh list plus the setAdapter
		// below makes the pager show the rebuilt pages.
		pageViews = new ArrayList<View>();
		// Re-read by the current record's id so that data saved by a sync is picked up; activity
		// must already have been loaded by onCreate.
		activity = RunUtils.deviceManager.getActivityById(activity.getActivityId());
		
		boolean isPro = activity.getSourceName().equalsIgnoreCase("GoWatchXPRO");
		
		((TextView) findViewById(R.id.tv_activitydetail_title)).setText(activity.getTitle());
		((TextView) findViewById(R.id.tv_activitydatail_desc)).setText(RunUtils.formatDateAmPmString(activity.getStartTime()));

		// The analytics page leads the pager only when the slope text is non-empty.
		if(activity.getAnalytics().getSlope().length() > 0)
		{
			View analyticsPage = inflater.inflate(R.layout.pager_activityanalytics_page1, new ViewPager(this),
					false);
			
			((TextView)analyticsPage.findViewById(R.id.tv_activityanalytics_slope)).setText(activity.getAnalytics().getSlope());
			((TextView)analyticsPage.findViewById(R.id.tv_activityanalytics_slopework)).setText(String.format("%.0f", activity.getAnalytics().getSlopeWork()));
			
			// Unit setting 0 selects the metric score and any other value the imperial one. A
			// negative score hides the whole row; otherwise it shows two decimals, for example
			// 7.456 becomes "7.46".
			double score = 0;
			
			if(RunUtils.userSettings.getUnitSetting() == 0)
				score = activity.getAnalytics().getScores().getMetric().getValue();
			else
				score = activity.getAnalytics().getScores().getImperial().getValue();
			
			if(score < 0)
				((LinearLayout)analyticsPage.findViewById(R.id.ll_activityanalytics_score)).setVisibility(View.GONE);
			else
				((TextView)analyticsPage.findViewById(R.id.tv_activityanalytics_score)).setText(String.format("%.2f", score));
			
			pageViews.add(analyticsPage);	
		}
		
		// The swim, lap and stroke pages are always added, so there are at least three pages and
		// indicator child 0 below always exists.
		View swimPage = inflater.inflate(R.layout.pager_swimmingdetail_page1, new ViewPager(this),
				false);
		
		((ImageView)swimPage.findViewById(R.id.img_swimmingdetail_swim_stroke)).setImageResource(strokeIcon(activity.getSummary().getSwimStats().getStrokeType()));
		((TextView)swimPage.findViewById(R.id.tv_swimmingdetail_swim_stroke)).setText(strokeName(activity.getSummary().getSwimStats().getStrokeType()));
		
		((TextView) swimPage.findViewById(R.id.tv_swimmingdetail_distance)).setText(RunUtils.formatDistanceForUnit(activity.getSummary().getDistance(), activity.getSportType()));
		((TextView) swimPage.findViewById(R.id.tv_swimmingdetail_distance_unit)).setText(RunUtils.distanceUnitResId(activity.getSportType()));
		((TextView) swimPage.findViewById(R.id.tv_swimmingdetail_duration)).setText(RunUtils.formatSeconds(activity.getSummary().getDuration()));
		
		((TextView) swimPage.findViewById(R.id.tv_swimmingdetail_avg_speed)).setText(RunUtils.formatAveragePace(activity.getSummary().getDistance(), activity.getSummary().getDuration(), RunUtils.userSettings.getUnitSetting()));
		((TextView) swimPage.findViewById(R.id.tv_swimmingdetail_avg_speed_unit)).setText(RunUtils.userSettings.getUnitSetting() == 0?R.string.ui_layout_unit_km_hr:R.string.ui_layout_unit_mi_hr);

		// Km/hr label for unit setting 0 and mi/hr otherwise, shown beside the formatted pace.
		pageViews.add(swimPage);
		
		View lapPage = inflater.inflate(R.layout.pager_swimmingdetail_page2, new ViewPager(this),
				false);
		
		((TextView) lapPage.findViewById(R.id.tv_swimmingdetail_calories)).setText(String.valueOf(activity.getSummary().getCalories()));
		((TextView) lapPage.findViewById(R.id.tv_swimmingdetail_avg_heartrate)).setText(String.valueOf(activity.getSummary().getAvgHeartRate()));
		((TextView) lapPage.findViewById(R.id.tv_swimmingdetaildetail_laps)).setText(String.valueOf(activity.getLaps().size()));
		((TextView) lapPage.findViewById(R.id.tv_swimmingdetaildetail_avg_swolf)).setText(formatStatValue(activity.getSummary().getSwimStats().getAvgSwolf()));
		
		pageViews.add(lapPage);
		
		View strokePage = inflater.inflate(R.layout.pager_swimmingdetail_page3, new ViewPager(this),
				false);
		
		((TextView) strokePage.findViewById(R.id.tv_swimmingdeatil_stroke_count)).setText(formatStatValue(activity.getSummary().getSwimStats().getStrokeCount()));
		((TextView) strokePage.findViewById(R.id.tv_swimmingdeatil_avg_stroke_rate)).setText(formatStatValue(activity.getSummary().getSwimStats().getAvgStrokeRate()));
		((TextView) strokePage.findViewById(R.id.tv_swimmingdeatil_max_stroke_rate)).setText(formatStatValue(activity.getSummary().getSwimStats().getMaxStrokeRate()));
		((TextView) strokePage.findViewById(R.id.tv_swimmingdeatil_avg_stroke_count)).setText(formatStatValue(activity.getSummary().getSwimStats().getAvgStrokeCount()));

		pageViews.add(strokePage);
		
		// When the source name matches, case ignored, a pressure and temperature page is appended
		// last.
		if(isPro) {
			View pressurePage = inflater.inflate(R.layout.pager_activitydetail_pressure_and_temperature, new ViewPager(this),
					false);
			
			((TextView)pressurePage.findViewById(R.id.tv_activitydetail_avg_pressure)).setText(String.valueOf(activity.getSummary().getAvgPressure()));
			((TextView)pressurePage.findViewById(R.id.tv_activitydetail_avg_temperature)).setText(RunUtils.formatCelsiusOrFahrenheit(activity.getSummary().getAvgTemperature()));
			((TextView)pressurePage.findViewById(R.id.tv_activitydetail_avg_temperature_unit)).setText(RunUtils.userSettings.getUnitSetting() == 0?R.string.ui_layout_unit_celsius:R.string.ui_layout_unit_fahrenheit);
			
			pageViews.add(pressurePage);
		}
		
		mapUrl = activity.getMapUrl();
		
		shareImageUrl = activity.getImageUrl();
		
		// Setting the adapter again makes the pager drop the old page views and create the new
		// ones, and the pager returns to the first page.
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
	    pageIndicator.removeAllViews();
	    
	    // The bitmap is decoded only for its size: each indicator button takes the width and
	    // height of the unselected dot drawable, one button per page.
	    Bitmap imgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_more_n);
	    
		for (int i = 0; i < pageViews.size(); i++) {
		    Button btnTag = new Button(this);
		    ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(imgBitmap.getWidth(), imgBitmap.getHeight());
		    btnTag.setLayoutParams(param);
		    btnTag.setBackgroundResource(R.drawable.ic_more_n);
		    pageIndicator.addView(btnTag);
		}
		
		// The first dot is highlighted to match setCurrentItem(0) and kept in selectedIndicator as
		// the current dot.
		Button newSelected = (Button)pageIndicator.getChildAt(0);
	       newSelected.setBackgroundResource(R.drawable.ic_more_y);
	       selectedIndicator = newSelected;

		if(activity.getSportType() != 9 && activity.getSportType() != 11 && activity.getSportType() != 3 && activity.getSportType() != 10)
			findViewById(R.id.ll_activitydetail_professional_analysis).setVisibility(View.VISIBLE);
		
		// Uses the placeholder image when Play services are unavailable or the sport type is 9 or
		// 11. Otherwise it shows the live map, requesting it asynchronously on first use and
		// redrawing directly once googleMap exists.
		if(!isPlayServicesAvailable() || activity.getSportType() == 9 || activity.getSportType() == 11) {
			if(mapFragment != null && mapFragment.getView() != null) {
				mapFragment.getView().setVisibility(View.INVISIBLE);
			}
			
			if(mapPlaceholder != null)
				mapPlaceholder.setVisibility(View.VISIBLE);
			
			mapPlaceholder.getViewTreeObserver().addOnGlobalLayoutListener(new SwimmingLayoutListener(this));
			
		}else {
			if(mapFragment != null && mapFragment.getView() != null)
				mapFragment.getView().setVisibility(View.VISIBLE);
			
			if(mapPlaceholder != null)
				mapPlaceholder.setVisibility(View.INVISIBLE);
			
			if(googleMap == null)
				mapFragment.getMapAsync(mapReadyCallback);
			else
				drawRoute();
		}
			
		((TextView)findViewById(R.id.tv_activitydetail_comment)).setText(getString(R.string.STRING_M1_2_COMMENT) + String.format(" (%d)", activity.getComments().size()));
		((TextView)findViewById(R.id.tv_activitydetail_photo)).setText(getString(R.string.STRING_M1_2_PHOTO) + String.format(" (%d)", activity.getMediaList().size()));
		
		if(shouldFetch && !shouldInterrupt && sharing) {
			onShareFailure();
		}
		
		// The share button appears if at least one option is available. Each icon follows its own
		// flag, and wechatAvailable controls two icons.
		if(facebookAvailable || wechatAvailable) {
			shareButton.setVisibility(View.VISIBLE);
			findViewById(R.id.img_activitydetail_share_fb).setVisibility(facebookAvailable?View.VISIBLE:View.GONE);
			findViewById(R.id.img_activitydetail_share_wechat).setVisibility(wechatAvailable?View.VISIBLE:View.GONE);
			findViewById(R.id.img_activitydetail_share_wechat_fc).setVisibility(wechatAvailable?View.VISIBLE:View.GONE);
		}
		else
			shareButton.setVisibility(View.INVISIBLE);

	}
	
	/**
	 * Stroke codes 0 to 3 map to their own icons; any other code gets the generic swimming icon,
	 * and strokeName returns an empty string for it.
	 */
	private int strokeIcon(int stroke) {
		switch(stroke) {
		case 0:
			return R.drawable.ic_freestyle_r;
			
		case 1:
			return R.drawable.ic_backstroke_r;
			
		case 2:
			return R.drawable.ic_breaststroke_r;
			
		case 3:
			return R.drawable.ic_butterfly_r;
			
		default:
			return R.drawable.ic_swimming_r;
		}
	}
	
	private String strokeName(int stroke) {
		switch(stroke) {
		case 0:
			return getString(R.string.STRING_SWIM_STROKE_FREESTYLE);
			
		case 1:
			return getString(R.string.STRING_SWIM_STROKE_BACKSTROKE);
			
		case 2:
			return getString(R.string.STRING_SWIM_STROKE_BREASTSTROKE);
			
		case 3:
			return getString(R.string.STRING_SWIM_STROKE_BUTTERFLY);
		
		default:
			return "";
		}
	}
	
	/**
	 * A value of -1 marks a missing stat and shows "--"; 0 shows as "0", and 25 shows as "25".
	 */
	private String formatStatValue(int value) {
		return value == -1?"--":String.valueOf(value);
	}
	
	/**
	 * Unlike formatStatValue, zero is the missing marker here.
	 */
	private String formatOptionalValue(int value) {
		return value == 0?"--":String.valueOf(value);
	}
	
	/**
	 * 0.0f shows "--"; other values show two decimals, for example 3.14159f becomes "3.14".
	 */
	private String formatOptionalFloat(float value) {
		return value == 0.0f?"--":String.format("%.2f", value);
	}
	
	private boolean isOutdoorActivity() {
		return activity.getSportType() == 1 ||
				activity.getSportType() == 5 ||
				activity.getSportType() == 6 ||
				activity.getSportType() == 9 ||
				activity.getSportType() == 7 ||
				activity.getSportType() == 8;
	}
	
	/**
	 * Splits the track into segments that close at each flag-2 point, and any trailing points form
	 * a last segment. For example, flags 0,2,0,0 give segments [p0,p1] and [p2,p3]. Points map to
	 * LatLng(y, x), so y is latitude and x is longitude.
	 */
	final void drawRoute() {
		googleMap.clear();
		latLngs.clear();
		ArrayList<ArrayList<LatLng>> mult = new ArrayList<ArrayList<LatLng>>();
		
		ArrayList<LatLng> temp = new ArrayList<LatLng>();
		for(TrackPoint t : activity.getTrack().getPoints()) {
			
			latLngs.add(new LatLng(t.getY(), t.getX()));
			temp.add(new LatLng(t.getY(), t.getX()));
			
			// flag 2 ends the current route segment
			if(t.getFlag() == 2) {
				mult.add(temp);
				temp = new ArrayList<LatLng>();
			}
		}
		
		if(temp.size() != 0)
			mult.add(temp);
		// The camera centre comes from the track's own latitude and longitude, not from the
		// points. No points, or a zero latitude or longitude, sends message 1 instead of drawing
		// anything.
		LatLng center_position = new LatLng(activity.getTrack().getLatitude(), activity.getTrack().getLongitude());

		if(latLngs.size() == 0 || center_position.latitude == 0 || center_position.longitude == 0)
			mapHandler.sendEmptyMessage(1);
		else {
			mapHandler.sendEmptyMessage(0);
			googleMap.moveCamera(
					CameraUpdateFactory.newLatLng(center_position));
			// Each segment gets an end marker with hue 0 on the last segment and 300 otherwise,
			// and a start marker with hue 120 on the first segment and 30 otherwise. A single
			// segment therefore shows start 120 and end 0.
			for(int i = 0;i < mult.size(); ++i){
				boolean startFlag = i==0?true:false;
				boolean finishFlag = i==mult.size()-1?true:false;
				googleMap.addMarker(new MarkerOptions().
						position(new LatLng(mult.get(i).get(mult.get(i).size()-1).latitude, mult.get(i).get(mult.get(i).size()-1).longitude)).icon(
								BitmapDescriptorFactory.defaultMarker(finishFlag?0F:300F)));

				googleMap.addMarker(new MarkerOptions().
						position(new LatLng(mult.get(i).get(0).latitude, mult.get(i).get(0).longitude)).icon(
								BitmapDescriptorFactory.defaultMarker(startFlag?120F:30F)));

				// setWidth acts on the returned Polyline, giving each segment a 10-pixel red line.
				googleMap.addPolyline(new PolylineOptions().addAll(mult.get(i)).color(Color.RED)).setWidth(10);
			}
		}
	}

	public void onBackClicked(View v) {
		this.onBackPressed();
	}
	
	public void onCommentClicked(View v) {
		this.startActivity(new Intent(context, ActivityCommentActivity.class).putExtra("ActivityID", activity.getActivityId()));
	}
	
	public void onPhotoClicked(View v) {
		this.startActivity(new Intent(context, ActivityPhotoActivity.class).putExtra("ActivityID", activity.getActivityId()));
	}
	
	public void onProfessionalAnalysisClicked(View v) {
		this.startActivity(new Intent(context, ActivityProfessionalAnalysisActivity.class).putExtra("ActivityID", activity.getActivityId()));
	}

	public void onPaceClicked(View v) {
		this.startActivity(new Intent(context, ActivityPaceActivity.class).putExtra("ActivityID", activity.getActivityId()).putExtra("Lap", lap).putExtra("SubType", subType));
	}
	
	public void onChartClicked(View v) {
		this.startActivity(new Intent(context, ActivityChartActivity.class).putExtra("ActivityID", activity.getActivityId()).putExtra("Lap", lap).putExtra("SubType", subType));
	}
	
	public void onSplitClicked(View v) {
		this.startActivity(new Intent(context, ActivitySplitSwimmingActivity.class).putExtra("ActivityID", activity.getActivityId()));
	}
	
	/**
	 * Without an account id, the screen refreshes from the local store at once with shouldFetch
	 * true; with one, refreshing is left to the cloud sync, which receives activityListener.
	 */
	private void fetchActivity() {
		if(RunUtils.getAccountGid(this) == null)
			refreshPage(true, false);
		else
			RunUtils.startCloudSync(this, activityListener);
	}
	
	public void onActivityMapCilcked(View v) {
		if(mapUrl.length() != 0)
			this.startActivity(new Intent(context, ActivityFullMapActivity.class).putExtra("url", mapUrl));
	}
	
	public void onEmptyClicked(View v) {
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back closes an open share panel instead of leaving the screen; returning true consumes
		// the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && shareOpen) {
			shareLayout.animate().x(screenWidth).y(0);
			shareOpen = false;
	        return true;
	    }

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// A release left of the panel's on-screen left edge closes the panel. Returning false
		// without calling super keeps that tap from also reaching the view beneath it.
		if (ev.getAction() == MotionEvent.ACTION_UP)
			if(shareOpen && ev.getX() < screenWidth-shareLayout.getWidth()) {
				shareLayout.animate().x(screenWidth).y(0);
				shareOpen = false;
				return false;
			}
		
		return super.dispatchTouchEvent(ev);
	}
	
	public void onShareBTNClicked(View v) {
		// Opens only when the panel is closed and some option is available, sliding it until its
		// right edge meets the screen edge.
		if(!shareOpen && (facebookAvailable || wechatAvailable)) {
			shareLayout.animate().x(screenWidth-shareLayout.getWidth()).y(0);
			shareOpen = true;
		}
	}
	
	public void onShareBTNFacebookClicked(View v) {
		this.startActivity(new Intent(context, FacebookShareActivity.class).putExtra("ActivityID", activity.getActivityId()));
	}
	
	/**
	 * The two chat share handlers differ only in the SHARE_MEDIA target; both use the record's
	 * share URL and image URL.
	 */
	public void onShareBTNWechatClicked(View v) {
		SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
		
		String shareText = buildShareText();
		String title = getString(R.string.STRING_M1_2_SHARE_ACTIVITY_TITLE);
		String activityUrl = activity.getShareUrl();
		String imgUrl = activity.getImageUrl();
		UMImage umImage = new UMImage(this, imgUrl);
		
		share2(platform, title, shareText, activityUrl, umImage);
	}
	
	public void onShareBTNWechat_FClicked(View v) {
		SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN_CIRCLE;
		
		String shareText = buildShareText();
		String title = getString(R.string.STRING_M1_2_SHARE_ACTIVITY_TITLE);
		String activityUrl = activity.getShareUrl();
		String imgUrl = activity.getImageUrl();
		UMImage umImage = new UMImage(this, imgUrl);
		
		share2(platform, title, shareText, activityUrl, umImage);
	}
	
	/**
	 * The distance is formatted for its unit and then parsed back to a float, so the format string
	 * gets a number; the arguments go in the order title, distance, unit, duration.
	 */
	public String buildShareText() {
		String activityName = activity.getTitle();
		float distance = Float.valueOf(RunUtils.formatDistanceForUnit(activity.getSummary().getDistance(), activity.getSportType()));
		String unit = getString(RunUtils.distanceUnitResId(activity.getSportType()));
		String duration = RunUtils.formatSeconds(activity.getSummary().getDuration());
		String essayFormat = getString(R.string.STRING_M1_2_SHARE_WECHAT_SHARE_TEXT);
		return String.format(essayFormat, activityName, distance, unit, duration);
	}
	
	/**
	 * The isFinishing check avoids opening a dialog on an activity that is being torn down.
	 */
	private void onShareSuccess() {
		shareController.dismiss();
		sharing = false;
		
		if(!isFinishing())
			new AlertDialog.Builder(this).setMessage(R.string.STRING_M1_2_SHARE_SUCCESS).show();
	}
	
	private void onShareFailure() {
		shareController.dismiss();
		sharing = false;
		
		if(!isFinishing())
			new AlertDialog.Builder(this).setMessage(R.string.STRING_M1_2_SHARE_FAIL).show();
	}
	
	/**
	 * Serves the current pageViews list. Each page view is also its own key object.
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
			// The position can exceed the list after refreshPage swaps in a shorter list, for
			// example when the analytics page is no longer added.
			if(pageViews.size() > position)
				((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	/**
	 * A null array gives an empty list. Absent int keys read as 0, and flag defaults to 0
	 * explicitly; absent double keys read as NaN before the float cast.
	 */
	ArrayList<TrackPoint> parseTrackPoints(JSONArray arr) {

		ArrayList<TrackPoint> trackPoints = new ArrayList<TrackPoint>();

		if(arr == null)
			return trackPoints;
		
		for (int i = 0; i < arr.length(); i++) {

			JSONObject obj = arr.optJSONObject(i);
			TrackPoint trackPoint = new TrackPoint();
			
			trackPoint.setTimestamp(obj.optInt("timestamp"));
			trackPoint.setAccumulatedDistance((float)obj
					.optDouble("accumulatedDistance"));
			trackPoint.setSpeed((float)obj.optDouble("speed"));
			trackPoint.setHeartRate(obj.optInt("heartRate"));
			trackPoint.setElevation((float)obj.optDouble("elevation"));
			trackPoint.setAccumulatedDuration(obj
					.optInt("accumulatedDuration"));
			trackPoint.setHeading((float)obj.optDouble("heading"));
			trackPoint.setCompass((float)obj.optDouble("ecomposs"));
			trackPoint.setStepCadence((float)obj.optDouble("stepCadence"));
			trackPoint.setX(obj.optDouble("x"));
			trackPoint.setY(obj.optDouble("y"));
			trackPoint.setFlag(obj.optInt("flag", 0));

			trackPoints.add(trackPoint);
		}

		return trackPoints;
	}
	
	final boolean isPlayServicesAvailable()
	{
		// Only SUCCESS counts; any other status returns false.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		return resultCode == ConnectionResult.SUCCESS;
	}
	
	/**
	 * True when the package manager finds the named package; any exception, including not found,
	 * gives false.
	 */
	private boolean isWeChatInstalled() {
		try {
			getPackageManager().getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
