/*
 * Shows one stored triathlon activity as a tabbed detail screen: a tab row for the whole activity
 * and up to five laps, a swipeable pager of stat pages, a route map, comment and photo counts, and
 * a slide-in share panel. The record is looked up by the "ActivityID" intent extra, and refresh
 * rebuilds the screen from it. It fills the pages list that the inner pager adapter reads,
 * recreates the page dots, then either draws the route with drawMapRoute or requests the map
 * asynchronously. Tab clicks set selectedType and call updateTypeTabs(true), which restyles the
 * tabs and calls refresh again, so selectedType decides which pages and which track are shown.
 * onResume reloads the record and either starts a cloud sync when an account id exists or
 * refreshes directly.
 */
package com.melridor.run.second.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TriathlonDetailActivity extends ShareActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the click handlers further down can build their Intents from it.
		context=this;
		setContentView(R.layout.activity_triathlondetail);

        mapFragment =  (MapFragment) getFragmentManager().findFragmentById(R.id.frag_triathlondatail_map);
        mapPlaceholder =(ImageView)findViewById(R.id.img_triathlondatail_map);

        shareLayout =(LinearLayout) findViewById(R.id.ll_triathlondetail_share);
        shareImage =(ImageView)findViewById(R.id.img_triathlondetal_share);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;  

        
        // Places the share panel's left edge at the screen width, so it starts fully off-screen to
        // the right. onShareBTNClicked slides it in, and the back key or a tap outside it slides
        // it back to this x.
        shareLayout.setX(screenWidth);
        
        allImage =(ImageView)this.findViewById(R.id.img_triathlon_all);
        allText =(TextView)this.findViewById(R.id.tv_triathlon_all);
        
        swimImage =(ImageView)this.findViewById(R.id.img_triathlon_swim);
        swimText =(TextView)this.findViewById(R.id.tv_triathlon_swim);
        
        zone1Image =(ImageView)this.findViewById(R.id.img_triathlon_zone1);
        zone1Text =(TextView)this.findViewById(R.id.tv_triathlon_zone1);
        
        bikeImage =(ImageView)this.findViewById(R.id.img_triathlon_bike);
        bikeText =(TextView)this.findViewById(R.id.tv_triathlon_bike);
        
        zone2Image =(ImageView)this.findViewById(R.id.img_triathlon_zone2);
        zone2Text =(TextView)this.findViewById(R.id.tv_triathlon_zone2);
        
        runIcon =(ImageView)this.findViewById(R.id.img_triathlon_run);
        runText =(TextView)this.findViewById(R.id.tv_triathlon_run);

        //paceimage and chart image
        paceLayout =(LinearLayout)findViewById(R.id.ll_triathlondet_pace);
        chartLayout =(LinearLayout)findViewById(R.id.ll_triathlondet_chart);
        paceGapView = (ImageView)findViewById(R.id.img_triathlondet_pace_gap);
        chartGapView = (ImageView)findViewById(R.id.img_triathlondet_chart_gap);
        
        //init values and load triathlon data        
        selectedType=SegmentType.All;            
        // A missing extra falls back to id 0. Every later reload in refresh re-reads the record by
        // the id stored on this object, so the first lookup decides which activity the screen
        // shows.
        activityData=RunUtils.deviceManager.getActivityById(
                this.getIntent().getIntExtra("ActivityID", 0));

        // update activity as read
        activityData.setRead(true);
        // The read flag is persisted before any UI is built, so it is saved even if the user
        // leaves at once.
        RunUtils.deviceManager.saveActivity(activityData);

        inflater = this.getLayoutInflater();               
        pager = (ViewPager)this.findViewById(R.id.pager_triathlondatail);
        pager.setOnPageChangeListener(new OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			// Moves the highlight from the previous dot to the dot at the new position. This
			// relies on refresh having created exactly one dot button per page and having set
			// currentDot to the dot that is lit.
			@Override
			public void onPageSelected(int position) {
				//reset the pager indicator
				Button newDot = (Button)pagerDots.getChildAt(position);
				newDot.setBackgroundResource(R.drawable.ic_more_y);
				currentDot.setBackgroundResource(R.drawable.ic_more_n);
				currentDot = newDot;
			}
        	
        });
        
        // The list is created before the adapter because the adapter reads the pages field rather
        // than holding its own copy. A later reassignment in refresh is therefore seen by getCount
        // and instantiateItem without building a new adapter.
        pages = new ArrayList<View>();
        adapter =new DetailPagerAdapter();
        
        pagerDots = (LinearLayout)this.findViewById(R.id.ll_triathlondatail_pager_num);
        // The first build passes isRorL false, so the check that reports an unfinished share as
        // failed is skipped during creation.
        refresh(false,false);
        
        // This runs after the first refresh, so the WeChat share icons follow this result only
        // from the next refresh onward, for example the one loadActivity can trigger from
        // onResume.
        wechatEnabled = isWeChatInstalled();
	}
	

	
	@Override
	protected void onResume(){
		super.onResume();
		// Re-reads the record each time the screen returns to the foreground, so laps, comments
		// and photos reflect what the device manager holds now, and not what it held at creation.
		activityData=RunUtils.deviceManager.getActivityById(
            this.getIntent().getIntExtra("ActivityID", 0));
		
		loadActivity();
		
	}
	
	/**
	 * Rebuilds the whole screen from the current record. It reloads the record, fills the header
	 * and tab durations, rebuilds pages for selectedType, recreates the dots, shows or draws the
	 * map and updates the counts and share icons. It ends with updateTypeTabs(false); passing
	 * false keeps updateTypeTabs from calling refresh again. isRorL true together with log false
	 * turns a share still marked in progress into a reported failure.
	 */
	void refresh(boolean isRorL,boolean log){
		//refresh information
		pages = new ArrayList<View>();
			
		// refresh data
		activityData=RunUtils.deviceManager.getActivityById(
			activityData.getActivityId());
		// The name is compared case-insensitively, and a match adds the pressure and temperature
		// page in the All view.
		boolean isGoWatch = activityData.getSourceName().equalsIgnoreCase("GoWatchXPRO");
		
		//set the title and date
		 TextView title =(TextView)findViewById(R.id.tv_triathlondetail_title);
		 title.setText(activityData.getTitle());
		 TextView date =(TextView)findViewById(R.id.tv_triathlondatail_desc);
		 date.setText(RunUtils.formatDateAmPmString(activityData.getStartTime()));
		
        //set the measures for tabs
		allText.setText(RunUtils.formatSeconds(activityData.getSummary().getDuration()));

        // Each tab takes the duration of the lap at its position, or "00:00" if the activity has
        // fewer laps. With three laps, for example, the swim, first zone and bike tabs show times
        // and the second zone and run tabs show "00:00".
        swimText.setText(activityData.getLaps().size()>=1?
            RunUtils.formatSeconds(Integer.valueOf(activityData.getLaps().get(0).getDuration())):"00:00");

        zone1Text.setText(activityData.getLaps().size()>=2?
            RunUtils.formatSeconds(Integer.valueOf(activityData.getLaps().get(1).getDuration())):"00:00");

        bikeText.setText(activityData.getLaps().size()>=3?
            RunUtils.formatSeconds(Integer.valueOf(activityData.getLaps().get(2).getDuration())):"00:00");

        zone2Text.setText(activityData.getLaps().size()>=4?
            RunUtils.formatSeconds(Integer.valueOf(activityData.getLaps().get(3).getDuration())):"00:00");

        runText.setText(activityData.getLaps().size()>=5?
            RunUtils.formatSeconds(Integer.valueOf(activityData.getLaps().get(4).getDuration())):"00:00");
			
		//refresh the content
		switch(selectedType){
			case All:
                    //terrain good or bad ratio
		 	 	if(activityData.getAnalytics().getSlope().length()> 0)
		 	 	{
	        		// A throwaway ViewPager is passed as the parent only so the layout's params
	        		// are resolved; attachToRoot is false and the adapter attaches the page later.
	        		View page1 =	inflater.inflate(R.layout.pager_activityanalytics_page1,new ViewPager(this) , false);

                        //Slop
	        		TextView textSlop  = (TextView)page1.findViewById(R.id.tv_activityanalytics_slope);
					textSlop.setText(activityData.getAnalytics().getSlope());
                        //Slopwork
                    TextView textSlopWork = (TextView)page1.findViewById(R.id.tv_activityanalytics_slopework);
                    textSlopWork.setText(String.format("%.2f", activityData.getAnalytics().getSlopeWork()));


                        //training score
                    double trainingScore = 0;
					// Unit setting 0 selects the metric score and any other value selects the
					// imperial one.
					if(
						 RunUtils.userSettings.getUnitSetting()==0)
					 	trainingScore = activityData.getAnalytics().getScores().getMetric().getValue();
					else
						trainingScore = activityData.getAnalytics().getScores().getImperial().getValue();
					
					// A negative score hides the whole score row instead of showing a negative
					// number.
					if(trainingScore < 0)
					{
						LinearLayout scoreLayout  = (LinearLayout)page1.findViewById(R.id.ll_activityanalytics_score);
                        scoreLayout.setVisibility(LinearLayout.GONE);
					}
					else
					{
						TextView textScore  = (TextView)page1.findViewById(R.id.tv_activityanalytics_score);
						textScore.setText(String.format("%.2f", trainingScore));
					}

                    pages.add(page1);
                
		 	 	}

                // The summary page is added in the All view in every case, so All has between one
                // and three pages.
                View page = inflater.inflate(R.layout.pager_triathlondetail_all,new ViewPager(this) , false);

                //开始时间
                ((TextView) page.findViewById(R.id.tv_triathlondetail_all_starttime))
                        .setText(RunUtils.formatTimeOnly(activityData.getStartTime()));

                //持续时间
                ((TextView) page.findViewById(R.id.tv_triathlondetail_all_duration))
                        .setText(RunUtils.formatSeconds(activityData.getSummary().getDuration()));

                //距离
                TextView textDistanceAll = (TextView) page.findViewById(R.id.tv_triathlondetail_all_distance);
                textDistanceAll.setText(RunUtils.formatDistanceForUnit(activityData.getSummary().getDistance(), activityData.getSportType()));

                ((TextView) page.findViewById(R.id.tv_triathlondetail_all_distance_unit))
                        .setText(RunUtils.distanceUnitResId(activityData.getSportType()));

                ((TextView) page.findViewById(R.id.tv_triathlondetail_all_calories))
                        .setText(String.valueOf(activityData.getSummary().getCalories()));

                pages.add(page);

                if (isGoWatch) {
                    View page1 = inflater.inflate(R.layout.pager_activitydetail_pressure_and_temperature, new ViewPager(this), false);

                    TextView textAvgPressure = (TextView) page1.findViewById(R.id.tv_activitydetail_avg_pressure);
                    textAvgPressure.setText(String.valueOf(activityData.getSummary().getAvgPressure()));

                    TextView textAvgTemperature = (TextView) page1.findViewById(R.id.tv_activitydetail_avg_temperature);
                    textAvgTemperature.setText(RunUtils.formatCelsiusOrFahrenheit(activityData.getSummary().getAvgTemperature()));

                    TextView tv_avgTemperatureUnit = (TextView) page1.findViewById(R.id.tv_activitydetail_avg_temperature_unit);
                    tv_avgTemperatureUnit.setText(RunUtils.userSettings.getUnitSetting() == 0 ?
                            R.string.ui_layout_unit_celsius : R.string.ui_layout_unit_fahrenheit);

                    pages.add(page1);
                }

                // These four values describe the whole activity. The full-map click uses mapUrl,
                // and the pace and chart screens receive lapTag and subType, with lapTag "0" for
                // the whole activity.
                mapUrl=activityData.getMapUrl();
                imageUrl=activityData.getImageUrl();
                lapTag="0";
                subType = String.valueOf(activityData.getSportType());
		 	break;
			// Tab LapN shows lap index N-1, so Lap1 is laps.get(0).
			case Lap1:
				showLap(0);
			break;
			
			case Lap2:
				showLap(1);
			break;
			
			case Lap3:
				showLap(2);
			break;
			
			case Lap4:
				showLap(3);
			break;
			
			case Lap5:
				showLap(4);
			break;
		}
		
		// Setting the adapter again makes the pager drop its old views and instantiate pages from
		// the new list. Resetting to item 0 keeps it in line with the first dot, which is lit
		// below.
		pager.setAdapter(adapter);
		pager.setCurrentItem(0);	
		pagerDots.removeAllViews();
		
		
		// The bitmap is decoded only for its width and height, so each dot button is sized to the
		// unselected dot drawable.
		Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.ic_more_n);
		
		for(int i=0;i<pages.size();i++)
		{
			Button newDot = new Button(this);
			ViewGroup.LayoutParams params =  new ViewGroup.LayoutParams(background.getWidth(),background.getHeight());
			newDot.setLayoutParams(params);
			newDot.setBackgroundResource(R.drawable.ic_more_n);
			pagerDots.addView(newDot);
		}
    	// Lights the first dot and records it as currentDot, which the page listener needs to
    	// un-highlight it on the next swipe.
    	Button first = (Button)pagerDots.getChildAt(0);
    	first.setBackgroundResource(R.drawable.ic_more_y);;
		currentDot=first;
		
        // With Play Services, the map fragment is shown and the placeholder image hidden; without
        // them, the fragment is hidden and the placeholder shown.
        if(isPlayServicesAvailable()){
            if(mapFragment!= null && mapFragment.getView()!=null)
                mapFragment.getView().setVisibility(View.VISIBLE);
            if(mapPlaceholder!= null)
                mapPlaceholder.setVisibility(View.INVISIBLE);
            // drawMapRoute uses googleMap directly, so until a map object is held the route is
            // requested through getMapAsync with mapReadyCallback. Once a map is held it is
            // redrawn in place.
            if(googleMap==null){
                mapFragment.getMapAsync(mapReadyCallback);
            }else{
                drawMapRoute();
            }
        }else{
            if(mapFragment!= null && mapFragment.getView()!=null)
                mapFragment.getView().setVisibility(View.INVISIBLE);
            if(mapPlaceholder!= null)
                mapPlaceholder.setVisibility(View.VISIBLE);

            // On the placeholder path a global layout listener is attached to the placeholder, and
            // that listener takes over from here.
            mapPlaceholder.getViewTreeObserver().addOnGlobalLayoutListener(new MyLayoutListener(this));
        }

		//comment and photo count
    	TextView commentView=(TextView) findViewById(R.id.tv_triathlondetail_comment);
    	// The counts come from the reloaded record, so they change after onResume if comments or
    	// photos were added elsewhere.
    	commentView.setText(getString(R.string.STRING_M1_2_COMMENT) +
                String.format(" (%d)", activityData.getComments().size()));
    	
    	
    	TextView photoView= (TextView)findViewById(R.id.tv_triathlondetail_photo);
    	photoView.setText(getString(R.string.STRING_M1_2_PHOTO) +
                String.format(" (%d)", activityData.getMediaList().size()));
    	
    	//report an unfinished share as failed
    	if(isRorL && !log && sharing)
    		onShareFailed();
    	
    	// The share button shows if either share target is available, and each target icon is
    	// shown or removed separately. With neither, the button is INVISIBLE, so it still keeps
    	// its space in the layout.
    	if(facebookEnabled || wechatEnabled)
    	{
    		shareImage.setVisibility(View.VISIBLE);
    		((ImageView)findViewById(R.id.img_triathlondetail_share_fb)).setVisibility(
    			facebookEnabled ? View.VISIBLE : View.GONE);

            ((ImageView) findViewById(R.id.img_triathlondetail_share_wechat)).setVisibility(
                    wechatEnabled? View.VISIBLE : View.GONE);
            ((ImageView) findViewById(R.id.img_triathlondetail_share_wechat_fc)).setVisibility(
                    wechatEnabled? View.VISIBLE : View.GONE);
    	}
    	else
    		shareImage.setVisibility(View.INVISIBLE);

        //update tabs
        updateTypeTabs(false);
	}
	
	/**
	 * Adds the pages for one lap index and sets mapUrl, imageUrl, lapTag and subType for it. The
	 * lap's sub-type picks the layout: 0, 243 and 244 get a single change-zone page, 240 with a
	 * known stroke type gets three swim pages, and anything else gets two or three activity pages.
	 * If the lap index does not exist, nothing is added and the four fields keep their previous
	 * values.
	 */
	private void showLap(int lap){
		View page1=null,page2=null,page3=null;
		
		if(activityData.getLaps().size()>=lap + 1){
			
			//display lap
            int type = Integer.valueOf(activityData.getLaps().get(lap).getSubType());
            if(type == 243 || type == 0 || type == 244){
                // Start time and duration are filled only when the activity has at least two laps;
                // otherwise both show "--".
                View page = inflater.inflate(R.layout.pager_triathlondetail_changezone,new ViewPager(this) , false);


                ((TextView) page.findViewById(R.id.tv_triathlondetail_change_zone_starttime)).setText(
                        activityData.getLaps().size() >=2 ? RunUtils.formatTimeOrDash(activityData.getLaps().get(lap).getStartTime()) : "--"
                );

                ((TextView) page.findViewById(R.id.tv_triathlondetail_change_zone_duration)).setText(
                        activityData.getLaps().size() >=2 ? RunUtils.formatSeconds(Integer.valueOf(activityData.getLaps().get(lap).getDuration())) : "--"
                );

                pages.add(page);

                // An empty mapUrl makes onActivityMapCilcked do nothing for this lap. The early
                // return skips the swim and activity branches.
                mapUrl="";
                imageUrl="";
                lapTag="0";
                subType = "";
                return;
            }

            // A sub-type 240 lap with stroke type -1 falls through to the generic activity pages,
            // where it still gets the swim pace format and unit.
            if(type == 240 && activityData.getLaps().get(lap).getSwimStats().getStrokeType() != -1){
                //swimming detail 3 pages

            	View page_swimming1 =	inflater.inflate(R.layout.pager_swimmingdetail_page1,new ViewPager(this) , false);
    			View page_swimming2 =	inflater.inflate(R.layout.pager_swimmingdetail_page2,new ViewPager(this) , false);
    			View page_swimming3 =	inflater.inflate(R.layout.pager_swimmingdetail_page3,new ViewPager(this) , false);

                //锻炼类型
                ((ImageView)page_swimming1.findViewById(R.id.img_swimmingdetail_swim_stroke))
                        .setImageResource(getStrokeIcon(activityData.getLaps().get(lap).getSwimStats().getStrokeType()));

                ((TextView)page_swimming1.findViewById(R.id.tv_swimmingdetail_swim_stroke))
                        .setText(getStrokeName(activityData.getLaps().get(lap).getSwimStats().getStrokeType()));

                // Both values feed the distance, pace and speed lines below. The distance is
                // formatted with the lap's own sub-type, not the activity's sport type.
                float floatDistance = Float.valueOf(activityData.getLaps().get(lap).getDistance());
                int duration = Integer.valueOf(activityData.getLaps().get(lap).getDuration());

                //锻炼距离
    			TextView distanceText=(TextView)page_swimming1.findViewById(R.id.tv_swimmingdetail_distance);
    			distanceText.setText(RunUtils.formatDistanceForUnit(floatDistance, type));
    			TextView distanceUnitText = (TextView)page_swimming1.findViewById(R.id.tv_swimmingdetail_distance_unit);
    			distanceUnitText.setText(RunUtils.distanceUnitResId(type));
    			
    			//平均速度
    			TextView avgSpeedText= (TextView)page_swimming1.findViewById(R.id.tv_swimmingdetail_avg_speed);
    			// The speed is computed from the lap distance and duration, and the unit label
    			// below follows the same unit setting: 0 means km/h and anything else mi/h.
    			avgSpeedText.setText(RunUtils.formatAveragePace(
    					floatDistance,
    					duration,  RunUtils.userSettings.getUnitSetting()));
    			TextView avgSpeedUnitText= (TextView)page_swimming1.findViewById(R.id.tv_swimmingdetail_avg_speed_unit);
    			avgSpeedUnitText.setText(
    					RunUtils.userSettings.getUnitSetting()==0?
    							R.string.ui_layout_unit_km_hr :
    								R.string.ui_layout_unit_mi_hr);
    			// Duration
    			TextView durationText=(TextView)page_swimming1.findViewById(R.id.tv_swimmingdetail_duration);
    			durationText.setText(RunUtils.formatSeconds(Integer.valueOf(activityData.getLaps().get(lap).getDuration())));

                //卡路里
    			TextView caloriesText= (TextView)page_swimming2.findViewById(R.id.tv_swimmingdetail_calories);
    			// Math.ceil returns a double, so the text keeps a decimal; for example, "11.3"
    			// calories is shown as "12.0".
    			caloriesText.setText(String.valueOf(
                        Math.ceil(Float.valueOf(activityData.getLaps().get(lap).getCalories()))));

                //平均心率
                TextView textAvgRate =(TextView) page_swimming2.findViewById(R.id.tv_swimmingdetail_avg_heartrate);
                textAvgRate.setText(activityData.getLaps().get(lap).getAvgHeartRate());

                //荡数
                TextView textSwolf = (TextView)page_swimming2.findViewById(R.id.tv_swimmingdetaildetail_laps);
                // This shows the number of laps in the whole activity, not a count that belongs to
                // this lap.
                textSwolf.setText(String.valueOf(activityData.getLaps().size()));

                //平均SWOLF
                TextView textMinSwolf = (TextView)page_swimming2.findViewById(R.id.tv_swimmingdetaildetail_avg_swolf);
                // These swim stats use -1 to mean no value, and formatOrDash turns that into "--".
                textMinSwolf.setText(formatOrDash(activityData.getLaps().get(lap).getSwimStats().getAvgSwolf()));

                //划水
                TextView swimmingStore = (TextView) page_swimming3.findViewById(R.id.tv_swimmingdeatil_stroke_count);
                swimmingStore.setText(formatOrDash(activityData.getLaps().get(lap).getSwimStats().getStrokeCount()));

                //平均划水频率
                TextView avgSwimmingStoreRate =(TextView) page_swimming3.findViewById(R.id.tv_swimmingdeatil_avg_stroke_rate);
                avgSwimmingStoreRate.setText(formatOrDash(activityData.getLaps().get(lap).getSwimStats().getAvgStrokeRate()));

                //最大划水频率
                TextView maxSwimmingStoreRate =(TextView) page_swimming3.findViewById(R.id.tv_swimmingdeatil_max_stroke_rate);
                maxSwimmingStoreRate.setText(formatOrDash(activityData.getLaps().get(lap).getSwimStats().getMaxStrokeRate()));

                //平均冲程
                TextView avgSwimmingStoreCount =(TextView)page_swimming3.findViewById(R.id.tv_swimmingdeatil_avg_stroke_count);
                avgSwimmingStoreCount.setText(formatOrDash(activityData.getLaps().get(lap).getSwimStats().getAvgStrokeCount()));
    			
				pages.add(page_swimming1);
				pages.add(page_swimming2);
				pages.add(page_swimming3);

                // lapTag is "Lap" plus the zero-based index, so the Lap3 tab, which calls
                // showLap(2), sends "Lap2" to the pace and chart screens.
                mapUrl = activityData.getLaps().get(lap).getMapUrl();
                imageUrl = activityData.getLaps().get(lap).getImageUrl();
                lapTag = "Lap" + String.valueOf(lap);
                subType = activityData.getLaps().get(lap).getSubType();
            }else{
                //activity detail - 3 pages
                page1 = inflater.inflate(R.layout.pager_triathlondetail_activity_page1, new ViewPager(this), false);
                page2 = inflater.inflate(R.layout.pager_triathlondetail_activity_page2, new ViewPager(this) ,false);
                page3 = inflater.inflate(R.layout.pager_triathlondetail_activity_page3,new ViewPager(this) , false);

                //time and duration
                TextView initialTime = (TextView) page1.findViewById(R.id.tv_triathlondetail_activity_starttime);
                initialTime.setText(RunUtils.formatTimeOrDash(activityData.getLaps().get(lap).getStartTime()));

                int duration = Integer.valueOf(activityData.getLaps().get(lap).getDuration());
                TextView textDuration = (TextView) page1.findViewById(R.id.tv_triathlondetail_activity_duration);
                textDuration.setText(RunUtils.formatSeconds(duration));

                float floatDistance = Float.valueOf(activityData.getLaps().get(lap).getDistance());
                //avg pace
                TextView avgPace = (TextView) page1.findViewById(R.id.tv_triathlondetail_activity_avg_pace);
                // The final flag is true only for sub-type 240, which switches formatPace to its
                // swim form. The unit label below follows the same choice.
                avgPace.setText(RunUtils.formatPace(floatDistance, duration,
                        RunUtils.userSettings.getUnitSetting(), type == 240));

                TextView avgPaceUnit = (TextView) page1.findViewById(R.id.tv_triathlondetail_activity_pace_unit);
                avgPaceUnit.setText(type == 240 ? R.string.SWIMMING_DETAIL_PACE :
                        (RunUtils.userSettings.getUnitSetting() == 0 ? R.string.ui_layout_unit_km : R.string.ui_layout_unit_mi));

                TextView speed = (TextView) page1.findViewById(R.id.tv_triathlondetail_activity_speed);
                speed.setText(RunUtils.formatAveragePace(floatDistance, duration,
                        RunUtils.userSettings.getUnitSetting()));
                TextView speedUnit = (TextView) page1.findViewById(R.id.tv_triathlondetail_activity_speed_unit);
                speedUnit.setText(RunUtils.userSettings.getUnitSetting() == 0 ?
                        R.string.ui_layout_unit_km_hr : R.string.ui_layout_unit_mi_hr);

                TextView calories = (TextView) page2.findViewById(R.id.tv_triathlondetail_activity_calories);
                calories.setText(String.valueOf(
                        Math.ceil(Float.valueOf(activityData.getLaps().get(lap).getCalories()))));

                TextView heartRate = (TextView) page2.findViewById(R.id.tv_triathlondetail_activity_heartrate);
                heartRate.setText(activityData.getLaps().get(lap).getAvgHeartRate());

                //max elevation
                TextView elevation = (TextView) page2.findViewById(R.id.tv_triathlondetail_activity_max_maxelevation);
                // The altitude unit label follows the unit setting: 0 means metres and any other
                // value feet.
                elevation.setText(String.valueOf(RunUtils.formatAltitude(activityData.getLaps().get(lap).getMaxElevation())));
                if (RunUtils.userSettings.getUnitSetting() == 0)
                    ((TextView) page2.findViewById(R.id.tv_triathlondetail_activity_maxelevation_unit)).setText(R.string.ui_layout_unit_m);
                else
                    ((TextView) page2.findViewById(R.id.tv_triathlondetail_activity_maxelevation_unit)).setText(R.string.ui_layout_unit_ft_en);

                //distance
                TextView distance = (TextView) page2.findViewById(R.id.tv_triathlondetail_activity_distance);
                distance.setText(RunUtils.formatDistanceForUnit(floatDistance, type));
                TextView distanceUnit = (TextView) page2.findViewById(R.id.tv_triathlondetail_activity_distance_unit);
                distanceUnit.setText(RunUtils.distanceUnitResId(type));

                mapUrl = activityData.getLaps().get(lap).getMapUrl();
                imageUrl = activityData.getLaps().get(lap).getImageUrl();
                lapTag = "Lap" + String.valueOf(lap);
                subType = activityData.getLaps().get(lap).getSubType();

                // The first two activity pages are added in every case. They go in before the
                // steps check so that a failed parse still leaves them in place.
                pages.add(page1);
                pages.add(page2);

                // The steps page is added only for a non-empty string that parses to a positive
                // number. "", "0" and "abc" all leave it out, and the last case is caught
                // silently.
                try {
                    if (activityData.getLaps().get(lap).getSteps().length() > 0 &&
                            Integer.parseInt(activityData.getLaps().get(lap).getSteps()) > 0) {
                        TextView totalSteps = (TextView) page3.findViewById(R.id.tv_triathlondetail_activity_steps);
                        totalSteps.setText(activityData.getLaps().get(lap).getSteps());
                        pages.add(page3);
                    }
                } catch (NumberFormatException ex) {
                }
            }
		}
	}

    /**
     * Maps stroke codes 0 to 3 to their stroke icons; any other code, including -1, gets the
     * generic swimming icon.
     */
    private int getStrokeIcon(int stroke){
        switch(stroke){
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

    /**
     * Uses the same codes as getStrokeIcon; an unknown code gives an empty label instead of a
     * generic name.
     */
    private String getStrokeName(int stroke){
        switch(stroke){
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
     * Only -1 becomes "--". Every other value, including 0, is printed as a number.
     */
    private String formatOrDash(int num){
        return num == -1 ? "--" :String.valueOf(num);
    }

	
	
	/**
	 * Redraws the route for selectedType on googleMap, which must already be set, and tells
	 * mapHandler with message 0 whether a route was drawn or with message 1 that there was nothing
	 * to draw. The chosen track is split into segments: a point with flag 2 closes the current
	 * segment, and each segment gets its own start and end markers and polyline.
	 */
	final void drawMapRoute(){
		// Both the map overlays and the shared mapPoints list are cleared, so switching tabs never
		// leaves points from the previous track.
		googleMap.clear();
		mapPoints.clear();
		
		LatLng center =null;
		
		ArrayList<ArrayList<LatLng>> totalSegments = new ArrayList<ArrayList<LatLng>>();
		ArrayList<LatLng> currentSegment = new ArrayList<LatLng>();

        switch(selectedType){
        case All:
            // A flag-2 point is added to the segment it closes before a new segment starts. Every
            // closed segment therefore has at least one point, which the marker code below relies
            // on.
            for(TrackPoint point : activityData.getTrack().getPoints()){
                mapPoints.add(new LatLng(point.getLatitude(), point.getLongitude()));
                currentSegment.add(new LatLng(point.getLatitude(), point.getLongitude()));
                // For example, with flags 0, 2, 0, 0 the points split into [p0, p1] and [p2, p3];
                // the second segment is added after the loop.
                if(point.getFlag()== 2){
                    totalSegments.add(currentSegment);
                    currentSegment = new ArrayList<LatLng>();
                }
            }
            // The camera target is the stored center of the whole track, not a value worked out
            // from the points.
            center = new LatLng(activityData.getTrack().getLatitude(),activityData.getTrack().getLongitude());
            break;
        case Lap1:
            for(TrackPoint point : activityData.getTrack().getLap0Points()){
                mapPoints.add(new LatLng(point.getLatitude(), point.getLongitude()));
                currentSegment.add(new LatLng(point.getLatitude(), point.getLongitude()));
                if(point.getFlag()== 2){
                    totalSegments.add(currentSegment);
                    currentSegment = new ArrayList<LatLng>();
                }
            }
            center = new LatLng(activityData.getTrack().getLap0CenterLatitude(),activityData.getTrack().getLap0CenterLongitude());
            break;

        case Lap2:
            for(TrackPoint point : activityData.getTrack().getLap1Points()){
                mapPoints.add(new LatLng(point.getLatitude(), point.getLongitude()));
                currentSegment.add(new LatLng(point.getLatitude(), point.getLongitude()));
                if(point.getFlag()== 2){
                    totalSegments.add(currentSegment);
                    currentSegment = new ArrayList<LatLng>();
                }
            }
            center = new LatLng(activityData.getTrack().getLap1CenterLatitude(),activityData.getTrack().getLap1CenterLongitude());
            break;

        case Lap3:
            for(TrackPoint point : activityData.getTrack().getLap2Points()){
                mapPoints.add(new LatLng(point.getLatitude(), point.getLongitude()));
                currentSegment.add(new LatLng(point.getLatitude(), point.getLongitude()));
                if(point.getFlag()== 2){
                    totalSegments.add(currentSegment);
                    currentSegment = new ArrayList<LatLng>();
                }
            }
            center = new LatLng(activityData.getTrack().getLap2CenterLatitude(),activityData.getTrack().getLap2CenterLongitude());
            break;

        case Lap4:
            for(TrackPoint point : activityData.getTrack().getLap3Points()){
                mapPoints.add(new LatLng(point.getLatitude(), point.getLongitude()));
                currentSegment.add(new LatLng(point.getLatitude(), point.getLongitude()));
                if(point.getFlag()== 2){
                    totalSegments.add(currentSegment);
                    currentSegment = new ArrayList<LatLng>();
                }
            }
            center = new LatLng(activityData.getTrack().getLap3CenterLatitude(),activityData.getTrack().getLap3CenterLongitude());
            break;

        case Lap5:
            for(TrackPoint point : activityData.getTrack().getLap4Points()){
                mapPoints.add(new LatLng(point.getLatitude(), point.getLongitude()));
                currentSegment.add(new LatLng(point.getLatitude(), point.getLongitude()));
                if(point.getFlag()== 2){
                    totalSegments.add(currentSegment);
                    currentSegment = new ArrayList<LatLng>();
                }
            }
            center = new LatLng(activityData.getTrack().getLap4CenterLatitude(),activityData.getTrack().getLap4CenterLongitude());
            break;
                
        }

        // Adds the trailing points that no flag-2 point closed. An empty tail is skipped, so there
        // is never an empty segment.
        if(currentSegment.size() != 0)
            totalSegments.add(currentSegment);

        // A route is drawn only if there are points and both center coordinates are non-zero. A
        // center with exactly 0 latitude or exactly 0 longitude sends message 1 even when points
        // exist.
        if(mapPoints.size() != 0
                && center.latitude != 0
                && center.longitude != 0){

            //draw map route
            mapHandler.sendEmptyMessage(0);

            // Only the camera position moves here; the zoom level is left unchanged.
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(center));
            // Start markers use hue 120 on the first segment and hue 30 on later ones. End markers
            // use hue 0 on the last segment and hue 300 on earlier ones, so the outer ends of the
            // whole route stand apart from the inner breaks. With a single segment it gets both
            // outer hues.
            for(int j=0;j<totalSegments.size();j++){
                boolean isFirstSegment = (j == 0);
                boolean isLastSegment = (j == totalSegments.size() - 1);
                //end marker
                googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(totalSegments.get(j).get(totalSegments.get(j).size()-1).latitude,
                                        totalSegments.get(j).get(totalSegments.get(j).size()-1).longitude))
                                .icon(BitmapDescriptorFactory.defaultMarker(isLastSegment ? 0 : 300))
                );

                //start marker
                googleMap.addMarker(new MarkerOptions()
										.position(new LatLng(totalSegments.get(j).get(0).latitude, totalSegments.get(j).get(0).longitude))
                        .icon(BitmapDescriptorFactory.defaultMarker(isFirstSegment ? 120 : 30))
                );

                //draw the route
                googleMap.addPolyline(new PolylineOptions()
                        .addAll(totalSegments.get(j))
                        .color(Color.RED)
                ).setWidth(10);
            }
        }
        else{
            // Message 1 is sent when there is nothing to draw, and the map is left cleared.
            mapHandler.sendEmptyMessage(1);
        }
	}
	
	/**
	 * Set to this activity in onCreate.
	 */
	Context context;
	//BEGIN PAGER STATE
	private LayoutInflater inflater;
	/**
	 * Holds the views the pager shows, in order. refresh replaces it with a new list and the
	 * adapter reads it directly.
	 */
	private ArrayList<View> pages;
    private ViewPager pager;
    private DetailPagerAdapter adapter;
    
    /**
     * There is one dot button per page, rebuilt in each refresh. currentDot is the lit one.
     */
    LinearLayout pagerDots;
    Button currentDot;
    
    private TextView runText,allText,swimText,zone1Text,zone2Text,bikeText;
    private ImageView runIcon,allImage,swimImage,zone1Image,zone2Image,bikeImage;
    private LinearLayout paceLayout,chartLayout;
    private ImageView paceGapView,chartGapView;
	/**
	 * Read once in onCreate, this is both the hidden x of the share panel and the reference for
	 * the open position and outside-tap test.
	 */
	private int screenWidth;
	private LinearLayout shareLayout;
	private ImageView shareImage;
	
	//BEGIN ACTIVITY DATA STATE
    ImageView mapPlaceholder;
    Drawable mapDrawable;
    MapFragment mapFragment;
    /**
     * Reloaded in onCreate, onResume and each refresh, so handlers see the latest saved copy.
     */
    ActivityRecord activityData;
    
    /**
     * Serves the views in pages directly. Each page view is also the key object the pager tracks
     * for it.
     */
    @SuppressWarnings("rawtypes")
	private class DetailPagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount() {
			return pages.size();
		}

		/**
		 * The page is inserted at child index 0; the pager orders pages by position, not by child
		 * order.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public Object instantiateItem(View collection, int position) {
			((ViewPager) collection).addView(pages.get(position),0);
			return pages.get(position);
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			// The size check matters because refresh can swap in a shorter pages list while the
			// pager still destroys positions from the old one.
			if(pages.size() > arg1)
				((ViewPager) arg0).removeView(pages.get(arg1));
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Identity works because instantiateItem returns the page view itself as its key.
			return arg0 == arg1;
		}
	}
	//END PAGER STATE
	
	//BEGIN MAP STATE
	GoogleMap googleMap = null;
	/**
	 * Filled by drawMapRoute with every point of the shown track and cleared at the start of each
	 * redraw.
	 */
	ArrayList<LatLng> mapPoints = new ArrayList<LatLng>();
	boolean mapLoaded = false;
	
	/**
	 * Handed to getMapAsync in refresh when no map object is held yet.
	 */
	private OnMapReadyCallback mapReadyCallback = new TriathlonMapReadyCallback(this);
	
	Runnable drawRouteTask = new MapImageLoader2(this);
	
	/**
	 * Receives message 0 from drawMapRoute after a route is drawn and message 1 when there is
	 * nothing to draw.
	 */
	Handler mapHandler = new MapImageHandler(this);
    
    /**
     * Passed to RunUtils.startCloudSync from loadActivity when an account id is present.
     */
    private AuthCallbacks.LoginCallback shareListener = new CloudLoginCallback(this);
	
	Handler handler = new TriathlonDetailHandler(this);
    
    //END ACTIVITY DATA STATE
	
	public void onBackClicked(View v) {
    	onBackPressed();
	}
	
    /**
     * Each of these handlers opens another screen for the same activity, keyed by the "ActivityID"
     * extra.
     */
    public void onCommentClicked(View v){
    	startActivity(new Intent(context, ActivityCommentActivity.class)
    			.putExtra("ActivityID", activityData.getActivityId()));
    }
    
    public void onPhotoClicked(View v){
    	startActivity(new Intent(context, ActivityPhotoActivity.class)
			.putExtra("ActivityID", activityData.getActivityId()));
    }
    
    public void onProfessionalAnalysisClicked(View v){
    	startActivity(new Intent(context, ActivityProfessionalAnalysisActivity.class)
			.putExtra("ActivityID", activityData.getActivityId()));
    }

    /**
     * lapTag and subType are whatever the last refresh set, so the pace screen opens for the tab
     * now selected. That is "0" plus the sport type for All.
     */
    public void onPaceClicked(View v){
        startActivity(new Intent(context, ActivityPaceActivity.class)
                .putExtra("ActivityID", activityData.getActivityId())
                .putExtra("Lap",lapTag)
                .putExtra("SubType",subType));
    }

    public void onChartClicked(View v){
        startActivity(new Intent(context, ActivityChartActivity.class)
                .putExtra("ActivityID", activityData.getActivityId())
                .putExtra("Lap",lapTag)
                .putExtra("SubType",subType));
    }
	
	

    /**
     * All four are rewritten by refresh for All, or by showLap for a lap, and are read by the map,
     * pace and chart click handlers.
     */
    private String mapUrl="";
    String imageUrl="";
    private String subType = "0";
    private String lapTag = "0";
    
    /**
     * Highlights the tab for selectedType, sets each lap icon from its sub-type and chooses pace
     * and chart visibility. Professional analysis is shown only for All. For a lap tab, pace and
     * chart are hidden when its sub-type is 0, 243 or 244, the same set that showLap renders as a
     * change zone. With isRorL true it then calls refresh to rebuild the pages.
     */
    private void updateTypeTabs(boolean isRorL){

        int pace_chart_visibility;

        //update the activity type
        switch(selectedType){
            case All:
                allImage.setImageResource(R.drawable.ic_triathlon_sr);
                allText.setTextAppearance(this, R.style.triathlon_type_select);
                swimText.setTextAppearance(this, R.style.triathlon_type_unselect);
                zone1Text.setTextAppearance(this, R.style.triathlon_type_unselect);
                bikeText.setTextAppearance(this, R.style.triathlon_type_unselect);
                zone2Text.setTextAppearance(this,R.style.triathlon_type_unselect);
                runText.setTextAppearance(this,R.style.triathlon_type_unselect);

                swimImage.setImageResource(getLapIcon(0,false));
                zone1Image.setImageResource(getLapIcon(1,false));
                bikeImage.setImageResource(getLapIcon(2,false));
                zone2Image.setImageResource(getLapIcon(3,false));
                runIcon.setImageResource(getLapIcon(4,false));
                // The whole activity always shows pace and chart.
                pace_chart_visibility=View.VISIBLE;
                ((LinearLayout) findViewById(R.id.ll_triathlondetail_professional_analysis))
                        .setVisibility(View.VISIBLE);
            break;

            case Lap1:
                allImage.setImageResource(R.drawable.ic_triathlon_sg);
                allText.setTextAppearance(this, R.style.triathlon_type_unselect);
                swimText.setTextAppearance(this, R.style.triathlon_type_select);
                zone1Text.setTextAppearance(this, R.style.triathlon_type_unselect);
                bikeText.setTextAppearance(this, R.style.triathlon_type_unselect);
                zone2Text.setTextAppearance(this,R.style.triathlon_type_unselect);
                runText.setTextAppearance(this,R.style.triathlon_type_unselect);

                swimImage.setImageResource(getLapIcon(0,true));
                zone1Image.setImageResource(getLapIcon(1,false));
                bikeImage.setImageResource(getLapIcon(2,false));
                zone2Image.setImageResource(getLapIcon(3,false));
                runIcon.setImageResource(getLapIcon(4,false));

                // This reads laps.get(0) without a size check; the Lap1 handler only selects this
                // tab when that lap exists. For example, sub-type 244 here hides pace and chart,
                // while 241 shows them.
                int type = Integer.valueOf(activityData.getLaps().get(0).getSubType());
                pace_chart_visibility=(type == 0 || type == 244 || type == 243)?
                        View.GONE : View.VISIBLE;
                ((LinearLayout) findViewById(R.id.ll_triathlondetail_professional_analysis))
                        .setVisibility(View.GONE);

            break;

            case Lap2:

                allImage.setImageResource(R.drawable.ic_triathlon_sg);
                allText.setTextAppearance(this, R.style.triathlon_type_unselect);
                swimText.setTextAppearance(this, R.style.triathlon_type_unselect);
                zone1Text.setTextAppearance(this, R.style.triathlon_type_select);
                bikeText.setTextAppearance(this, R.style.triathlon_type_unselect);
                zone2Text.setTextAppearance(this,R.style.triathlon_type_unselect);
                runText.setTextAppearance(this,R.style.triathlon_type_unselect);

                swimImage.setImageResource(getLapIcon(0,false));
                zone1Image.setImageResource(getLapIcon(1,true));
                bikeImage.setImageResource(getLapIcon(2,false));
                zone2Image.setImageResource(getLapIcon(3,false));
                runIcon.setImageResource(getLapIcon(4,false));

                type = Integer.valueOf(activityData.getLaps().get(1).getSubType());
                pace_chart_visibility=(type == 0 || type == 244 || type == 243)?
                        View.GONE : View.VISIBLE;
                ((LinearLayout) findViewById(R.id.ll_triathlondetail_professional_analysis))
                        .setVisibility(View.GONE);

                break;

            case Lap3:

                allImage.setImageResource(R.drawable.ic_triathlon_sg);
                allText.setTextAppearance(this, R.style.triathlon_type_unselect);
                swimText.setTextAppearance(this, R.style.triathlon_type_unselect);
                zone1Text.setTextAppearance(this, R.style.triathlon_type_unselect);
                bikeText.setTextAppearance(this, R.style.triathlon_type_select);
                zone2Text.setTextAppearance(this,R.style.triathlon_type_unselect);
                runText.setTextAppearance(this,R.style.triathlon_type_unselect);

                swimImage.setImageResource(getLapIcon(0,false));
                zone1Image.setImageResource(getLapIcon(1,false));
                bikeImage.setImageResource(getLapIcon(2,true));
                zone2Image.setImageResource(getLapIcon(3,false));
                runIcon.setImageResource(getLapIcon(4,false));

                type = Integer.valueOf(activityData.getLaps().get(2).getSubType());
                pace_chart_visibility=(type == 0 || type == 244 || type == 243)?
                        View.GONE : View.VISIBLE;
                ((LinearLayout) findViewById(R.id.ll_triathlondetail_professional_analysis))
                        .setVisibility(View.GONE);

                break;

            case Lap4:

                allImage.setImageResource(R.drawable.ic_triathlon_sg);
                allText.setTextAppearance(this, R.style.triathlon_type_unselect);
                swimText.setTextAppearance(this, R.style.triathlon_type_unselect);
                zone1Text.setTextAppearance(this, R.style.triathlon_type_unselect);
                bikeText.setTextAppearance(this, R.style.triathlon_type_unselect);
                zone2Text.setTextAppearance(this,R.style.triathlon_type_select);
                runText.setTextAppearance(this,R.style.triathlon_type_unselect);

                swimImage.setImageResource(getLapIcon(0,false));
                zone1Image.setImageResource(getLapIcon(1,false));
                bikeImage.setImageResource(getLapIcon(2,false));
                zone2Image.setImageResource(getLapIcon(3,true));
                runIcon.setImageResource(getLapIcon(4,false));

                type = Integer.valueOf(activityData.getLaps().get(3).getSubType());
                pace_chart_visibility=(type == 0 || type == 244 || type == 243)?
                        View.GONE : View.VISIBLE;
                ((LinearLayout) findViewById(R.id.ll_triathlondetail_professional_analysis))
                        .setVisibility(View.GONE);

                break;

            case Lap5:

                allImage.setImageResource(R.drawable.ic_triathlon_sg);
                allText.setTextAppearance(this, R.style.triathlon_type_unselect);
                swimText.setTextAppearance(this, R.style.triathlon_type_unselect);
                zone1Text.setTextAppearance(this, R.style.triathlon_type_unselect);
                bikeText.setTextAppearance(this, R.style.triathlon_type_unselect);
                zone2Text.setTextAppearance(this,R.style.triathlon_type_unselect);
                runText.setTextAppearance(this,R.style.triathlon_type_select);

                swimImage.setImageResource(getLapIcon(0,false));
                zone1Image.setImageResource(getLapIcon(1,false));
                bikeImage.setImageResource(getLapIcon(2,false));
                zone2Image.setImageResource(getLapIcon(3,false));
                runIcon.setImageResource(getLapIcon(4,true));

                type = Integer.valueOf(activityData.getLaps().get(4).getSubType());
                pace_chart_visibility=(type == 0 || type == 244 || type == 243)?
                        View.GONE : View.VISIBLE;
                ((LinearLayout) findViewById(R.id.ll_triathlondetail_professional_analysis))
                        .setVisibility(View.GONE);

                break;

            // No other enum value exists, but the compiler requires pace_chart_visibility to be
            // assigned on every path.
            default:
                pace_chart_visibility=View.VISIBLE;
                break;
        }

        // The two rows and their gap images share one visibility, so they appear or disappear
        // together.
        paceLayout.setVisibility(pace_chart_visibility);
        chartLayout.setVisibility(pace_chart_visibility);
        paceGapView.setVisibility(pace_chart_visibility);
        chartGapView.setVisibility(pace_chart_visibility);

        // refresh calls this with false, so the two methods do not call each other in a loop.
        if(isRorL)
            refresh(false,false);
    }

    /**
     * Picks the icon for the tab at index from that lap's sub-type: 240 swim, 241 cycle, 242 run,
     * and the time icon for any other sub-type. isActive chooses the selected or unselected
     * version.
     */
    private int getLapIcon(int index, boolean isActive){
        final int icon_run_unselected = R.drawable.ic_run_sg;
        final int icon_run_selected = R.drawable.ic_run_sr;

        final int icon_cycle_unselected = R.drawable.ic_cycling_sg;
        final int icon_cycle_selected = R.drawable.ic_cycling_sr;

        final int icon_swim_unselected = R.drawable.ic_swimming_sg;
        final int icon_swim_selected = R.drawable.ic_swimming_sr;

        final int icon_time_unselected = R.drawable.ic_time_sg;
        final int icon_time_selected = R.drawable.ic_time_sr;

        // A missing lap gets the time icon, so all five tabs show an icon even for activities with
        // fewer laps.
        if(activityData.getLaps().size() >= index + 1){

            //determine the type
            switch(Integer.valueOf(activityData.getLaps().get(index).getSubType())){
                case 240:
                    return isActive ? icon_swim_selected : icon_swim_unselected;

                case 241:
                    return isActive ? icon_cycle_selected : icon_cycle_unselected;

                case 242:
                    return isActive ? icon_run_selected : icon_run_unselected;

                default:
                    return isActive ? icon_time_selected : icon_time_unselected;

            }
        }else{
            //blank icon
            return isActive ? icon_time_selected : icon_time_unselected;
        }
    }
    
    /**
     * All is the whole activity, and LapN is the lap at index N-1.
     */
    private enum SegmentType{
    	All,Lap1,Lap2,Lap3,Lap4,Lap5
    }
    /**
     * Set to All in onCreate and changed only by the tab click handlers.
     */
    private SegmentType selectedType;
	

	
    //BEGIN MENU CLICK STATE
	public void onTriathlonTypeAllClicked(View v){
		// All can always be selected and is rebuilt even if it is already the current tab.
		selectedType=SegmentType.All;		
		updateTypeTabs(true);
	}
	
	/**
	 * A lap tab is selected only if that lap exists and its start time is not "00:00:00";
	 * otherwise the click is ignored. The other lap handlers below follow the same rule for their
	 * own index.
	 */
	public void onTriathlonLap1(View v){
		if(activityData.getLaps().size() >= 1
				&& !activityData.getLaps().get(0).getStartTime().equals("00:00:00")
		){
			
			selectedType=SegmentType.Lap1;
			
			updateTypeTabs(true);
		}

	}
	
	public void onTriathlonLap2(View v){
		if(activityData.getLaps().size() >= 2
				&& !activityData.getLaps().get(1).getStartTime().equals("00:00:00")
		){
			selectedType=SegmentType.Lap2;
			
			updateTypeTabs(true);
		}

	}
	
	public void onTriathlonLap3(View v){
		if(activityData.getLaps().size() >= 3
				&& !activityData.getLaps().get(2).getStartTime().equals("00:00:00")
		){
			
			selectedType=SegmentType.Lap3;
			
			updateTypeTabs(true);
		}

	}
	
	public void onTriathlonLap4(View v){
		if(activityData.getLaps().size() >= 4
				&& !activityData.getLaps().get(3).getStartTime().equals("00:00:00")
		){
			
			selectedType=SegmentType.Lap4;
			
			updateTypeTabs(true);
		}
	}
	
	public void onTriathlonLap5(View v){
		if(activityData.getLaps().size() >= 5
				&& !activityData.getLaps().get(4).getStartTime().equals("00:00:00")
		){
			
			selectedType=SegmentType.Lap5;
			
			updateTypeTabs(true);
		}
	}
	//END MENU CLICK
	
	private void loadActivity(){	
		//check whether already logged in
		if(RunUtils.getAccountGid(this) != null) {				
			//loading information
            RunUtils.startCloudSync(this, shareListener);
        }   
		else
			refresh(true,false);
	}
	
	/**
	 * Change-zone laps set mapUrl to "", so tapping the map does nothing for them.
	 */
	public void onActivityMapCilcked(View v){
		//start full screen map
		if(mapUrl.length()!= 0){
			startActivity(new Intent(context,ActivityFullMapActivity.class)
				.putExtra("url", mapUrl));
		}
	}
	
	//BEGIN ACTION BAR
	private boolean shareOpen=false;
	
	/**
	 * While the share panel is open, Back only slides it closed and the event is consumed.
	 * Otherwise the default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if((keyCode==KeyEvent.KEYCODE_BACK) && shareOpen)
		{
			shareLayout.animate().x(screenWidth).y(0);
			shareOpen=false;
            return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * When the share panel is open, a touch released left of its left edge closes it and returns
	 * false without dispatching the touch. For example, with a 1080-pixel screen and a 300-pixel
	 * panel, a release at x 700 closes it and a release at x 900 goes to the panel.
	 */
	@Override  
    public boolean dispatchTouchEvent(MotionEvent ev) {
        
        switch (ev.getAction()) {
	        case MotionEvent.ACTION_UP:
	        {
	        	if(shareOpen && ev.getX() < (screenWidth - shareLayout.getWidth()))
                {
                    shareLayout.animate().x(screenWidth).y(0);
                    shareOpen=false;
                    return false;
                }
	        	else
	        		return super.dispatchTouchEvent(ev);
	        }
	        default:
	        {
	        	return super.dispatchTouchEvent(ev);
	        }
        }
	}
	
	public void onEmptyClicked(View v){
	}
	
	/**
	 * Slides the panel so its right edge meets the screen edge. It only opens when a share target
	 * exists and the panel is not already open.
	 */
	public void onShareBTNClicked(View v){
		if((facebookEnabled || wechatEnabled) && !shareOpen){
			shareLayout.animate().x(screenWidth-shareLayout.getWidth()).y(0);
			shareOpen=true;
		}
	}

    /**
     * The Facebook share runs in its own screen, which gets only the activity id.
     */
    public void onShareBTNFacebookClicked(View v) {
        startActivity(new Intent(context, FacebookShareActivity.class)
                .putExtra("ActivityID", activityData.getActivityId()));
    }

    /**
     * Shares to a WeChat session through share2, using the activity's share URL, the text from
     * buildShareText and the activity image. The next handler differs only in using the WeChat
     * moments platform.
     */
    public void onShareBTNWechatClicked(View v){
            SHARE_MEDIA platform=SHARE_MEDIA.WEIXIN;
            String buildShareText = buildShareText();
            String title = getString(R.string.STRING_M1_2_SHARE_ACTIVITY_TITLE);
            String url = activityData.getShareUrl();
            String imgUrl = activityData.getImageUrl();

            share2(platform,title,buildShareText,url,
                    new com.umeng.socialize.media.UMImage(this,imgUrl));
    }

    public void onShareBTNWechat_FClicked(View v){
        SHARE_MEDIA platform=SHARE_MEDIA.WEIXIN_CIRCLE;
        String buildShareText = buildShareText();
        String title = getString(R.string.STRING_M1_2_SHARE_ACTIVITY_TITLE);
        String url = activityData.getShareUrl();
        String imgUrl = activityData.getImageUrl();

        share2(platform,title,buildShareText,url,
                new com.umeng.socialize.media.UMImage(this,imgUrl));
    }
	
	//END ACTION BAR

	//BEGIN SHARE STATE
    private ProgressDialogHelper shareHelper = new ProgressDialogHelper(this);
	/**
	 * Set elsewhere in the class hierarchy. Here it is read only to decide whether the share panel
	 * and its Facebook icon are shown.
	 */
	boolean facebookEnabled = false;
	boolean loginChecked = false;
	boolean dataLoaded = false;
	private boolean wechatEnabled = false;
	/**
	 * Cleared by onShareSuccess and onShareFailed. While it is true, a refresh with isRorL true
	 * and log false reports the share as failed.
	 */
	private boolean sharing = false;
	
	/**
	 * Fills the localized WeChat share template with the title, distance, unit label and total
	 * duration. The distance is formatted for the sport type, then parsed back with Float.valueOf
	 * so it can fill a float slot in the template.
	 */
	public String buildShareText(){
		String title = activityData.getTitle();
        String distance = RunUtils.formatDistanceForUnit(
                activityData.getSummary().getDistance(), activityData.getSportType());
		String unit = getString(RunUtils.distanceUnitResId(activityData.getSportType()));
        String duration = RunUtils.formatSeconds(activityData.getSummary().getDuration());
		
		return String.format(
				getString(R.string.STRING_M1_2_SHARE_WECHAT_SHARE_TEXT), 
				title,
                Float.valueOf(distance),
				unit,
				duration
				);
	}
		
	/**
	 * The progress dialog is dismissed and the flag cleared before the dialog, and the dialog is
	 * skipped when the activity is finishing so it is not shown on a closing window.
	 */
	private void onShareSuccess(){
		//update share status first
		shareHelper.dismiss();
		sharing = false;
			
		if(!isFinishing())
		{
			AlertDialog.Builder builder= new AlertDialog.Builder(this);
			
			builder.setMessage(R.string.STRING_M1_2_SHARE_SUCCESS).show();
		}
		
	}
	
	/**
	 * Works the same way as onShareSuccess but shows the failure message.
	 */
	private void onShareFailed(){
		//update share status first
		shareHelper.dismiss();
		sharing = false;
			
		if(!isFinishing())
		{
			AlertDialog.Builder builder= new AlertDialog.Builder(this);
			
			builder.setMessage(R.string.STRING_M1_2_SHARE_FAIL).show();
		}
	}
	//END SHARE STATE

	private ArrayList<TrackPoint> parseRoutePoints(JSONArray points){
		// Builds TrackPoints from a JSON array of point objects; a null array gives an empty list.
		// Missing int fields come back as 0, and missing double fields as NaN, following org.json
		// opt* defaults.
		ArrayList<TrackPoint> result = new ArrayList<TrackPoint>();
		
		if(points!= null){
			for(int i=0;i<points.length();i++){
				JSONObject point = points.optJSONObject(i);	
				TrackPoint trackPoint = new TrackPoint();

                trackPoint.setTimestamp(point.optInt("timestamp"));
                trackPoint.setAccumulatedDistance((float)point.optDouble("accumulatedDistance"));
                trackPoint.setSpeed((float)point.optDouble("speed"));
                trackPoint.setHeartRate(point.optInt("heartRate"));
                trackPoint.setElevation((float)point.optDouble("elevation"));
                trackPoint.setAccumulatedDuration(point.optInt("accumulatedDuration"));
                trackPoint.setHeading((float)point.optDouble("heading"));
                // The compass value is read from the key "ecomposs", spelled exactly this way.
                trackPoint.setCompass((float)point.optDouble("ecomposs"));
                trackPoint.setStepCadence((float)point.optDouble("stepCadence"));
                trackPoint.setX(point.optDouble("x"));
                trackPoint.setY(point.optDouble("y"));
                // Flag and lap default to 0, so a point without a flag never ends a segment in
                // drawMapRoute.
                trackPoint.setFlag(point.optInt("flag",0));
                trackPoint.setLap(point.optInt("lap",0));
                
                result.add(trackPoint);
			}
			
		}
		
		return result;
	}

	
	/**
	 * 0 is the success result of the availability check; any other code sends refresh down the
	 * placeholder path.
	 */
	final boolean isPlayServicesAvailable(){
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        return result == 0;
    }

    /**
     * Only whether the package lookup throws matters; the returned info is not used, and any
     * exception counts as not installed.
     */
    private boolean isWeChatInstalled(){
        try{
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo("com.tencent.mm", 1);
            return true;
        }catch(Exception ex){
            return false;
        }
    }
}
