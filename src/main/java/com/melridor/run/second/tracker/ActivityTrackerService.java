/*
 * Tracks a GPS workout while the service is bound and records it as a GPX document on external
 * storage. Each bind creates a binder that owns all session state; its location listener adds
 * distance and calories and appends track points to an in-memory JDOM document, which is written
 * to disk every 60 points and on pause or release. updateStats turns the totals into a JSON string
 * for the registered StatsCallback, and spoken announcements go through TextToSpeech. The GPX file
 * name is kept in shared preferences so restoreSession can reload the saved totals later. The
 * expected order is bind, setActivity, startSession or restoreSession, then pause and resume, then
 * finishSession; unbinding releases the binder.
 */
package com.melridor.run.second.tracker;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import com.melridor.run.second.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.velrenia.io.GetFolder;
import tw.com.velrenia.io.GetFreeSpace;

/**
 * Background service for tracking user moving distance and velocity.
 * <p/>
 * Description: This service saves the moving route in external storage as a GPX file. A saved session can be restored
 * after the app restarts.
 */
public class ActivityTrackerService extends Service
{
	/** The callback to notify activity of stats update. */
	private StatsCallback callback;

	/** The binder to return for binding. */
	private ActivityTrackerBinder binder;

	/**
	 * Each bind replaces the binder, and with it all session state; state from an earlier binder
	 * is not carried over.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		binder = new ActivityTrackerBinder();
		return binder;
	}

	/**
	 * Releasing here saves a running session, stops location updates and shuts down speech before
	 * the service unbinds.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		if (binder != null) {
			binder.release();
		}
		return super.onUnbind(intent);
	}

	/**
	 * Service binder class.
	 *
	 */
	public class ActivityTrackerBinder extends Binder
	{
		/**
		 * Nothing in this class sets speechEnabled to true, and speak stays silent until it is.
		 */
		Activity activity;
		TextToSpeech tts;
		AudioManager audioManager;
		boolean speechEnabled = false;
		/**
		 * Gives clients that hold the binder a reference to the enclosing service instance.
		 */
		final ActivityTrackerService service = ActivityTrackerService.this;
		/**
		 * Distance mark at which the last announcement was made; startSession, restoreSession and
		 * resumeSession reset it to 0.
		 */
		private float lastAnnounceDistance = 0;

		/** The interval of announcing moving stats. */
		private final int announceInterval = 1000;
		
		/**
		 * Whether or not the activity is running.
		 */
		private boolean running = false;

		/** Whether we resumed. */
		private boolean resumed = false;

		/** Current calorie. */
		private float calories = 0;

		/** Last location. */
		private Location lastLocation = null;

		/** The moving distance which is accumulative. */
		private float distance = 0;

		/** The lap distance. */
		private float lapDistance = 0;

		/** The time when user start recording. */
		private Date startDate;

		/** The location listener. */
		private LocationListener locationListener = new PaceLocationListener();

		/** The handler to perform delay task. */
		Handler handler = new Handler();

		/** The runnable to update activity details and stats. */
		Runnable tickRunnable = new ActivityUpdateTask(this);

		/** Time handler running interval. */
		private final int tickIntervalMs = 1000;

		/** Activity start time. */
		private long startTime = 0;

		/** Duration of segments that have been saved. */
		private int savedDuration = 0;

		/** The duration of this segment. */
		private int segmentSeconds = 0;

		/** The file name of saved gpx file. */
		private String fileName = "";

		/** The interval of updating workout average stats. 2 * 30 = 60 seconds */
		private final int statsInterval = 2 * 30;

		/** Pace history queue. */
		private int[] paceHistory = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

		/** The average pace. */
		private int averagePace = 0;

		/** The current pace. */
		private int currentPace = 0;

		/**
		 * 0 selects kilometres; any other value is treated as miles by currentDistanceInUnits and
		 * getDistanceInUnits.
		 */
		private int unitSystem = 0;
		/**
		 * Only startSession and restoreSession assign this, so finishSession needs one of them to
		 * have run first.
		 */
		private SharedPreferences prefs;
		/**
		 * These three are only written into the GPX extensions by createGpxFile, so they must be
		 * set before it runs.
		 */
		private String ownerGid = "";
		private String typeId = "";
		private String trackName = "";
		/**
		 * Chosen in startSession: true only when the type id is "2".
		 */
		private boolean useAltCalorieTable = false;
		/**
		 * Counts appendTrackPoint calls since the last periodic save and is reset to 0 when it
		 * reaches flushEvery.
		 */
		private int sampleCount = 0;
		private final int flushEvery = 60;
		private final String folderName = "ActivityTracker";
		private final int maxRetries = 3;
		/**
		 * Null when creating or loading the file failed; track points are then not recorded.
		 */
		private Document gpxDocument;
		private final Namespace gpxNamespace = Namespace.getNamespace("http://www.topografix.com/GPX/1/1");
		private final Namespace trackPointNamespace = Namespace.getNamespace("gpxtpx", "http://www.garmin.com/xmlschemas/TrackPointExtension/v1");
		private final Namespace xsiNamespace = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		private final Namespace gpxDataNamespace = Namespace.getNamespace("gpxdata", "http://www.topografix.com/GPX/1/0");
		
		/**
		 * Computes elapsed time and paces, updates the pace history and pushes one JSON snapshot
		 * to the callback, which must already be set.
		 */
		final void updateStats()
		{
			long currentTimeMillis = System.currentTimeMillis();

			// first tick after restoring a session
			if (startTime == 0) {
				startTime = currentTimeMillis;
			}

			// Seconds since the current segment started; for example, 90500 ms elapsed gives 90.
			segmentSeconds = (int) ((currentTimeMillis - startTime) / 1000);
			int totalDuration = savedDuration + segmentSeconds;
			// Seconds into the current minute of the whole workout; for example, a total of 125
			// gives 5.
			int paceDuration = totalDuration % 60;

			// calculate pace
			averagePace = (int) calcPaceSeconds(distance, totalDuration, unitSystem);
			// Current pace is the lap distance over the seconds of the current minute, so it
			// restarts at each full minute.
			currentPace = (int) calcPaceSeconds(lapDistance, paceDuration, unitSystem);

			// reset lap
			if (totalDuration != 0 && paceDuration == 0) {
				lapDistance = 0;

				// move to the right position
				for (int i = (paceHistory.length - 1); i > 0; i--) {
					paceHistory[i] = paceHistory[i - 1];
				}
			}

			// use the average when the lap just ended
			int lapPace = paceDuration == 0 ? paceHistory[1] : ((int) (lapDistance * 10 / (totalDuration % 60)) + 1);
			// Slot 0 is overwritten on every call, so it always holds the running value for the
			// current minute.
			paceHistory[0] = lapPace;

			// push stats
			JSONObject stats = new JSONObject();
			try {
				// Passing false leaves the leading unit unpadded, so 125 seconds becomes "2:05".
				stats.put("TotalTime", formatDuration(totalDuration, false));
				stats.put("AveragePace", com.melridor.run.second.util.RunUtils.formatMinutesSeconds(averagePace));
				stats.put("CaloriesBurned", String.valueOf((int) calories));
				stats.put("TotalDistance", String.format("%.2f", com.melridor.run.second.util.RunUtils.toKmOrMiles(distance, unitSystem)));
				stats.put("CurrentPace", com.melridor.run.second.util.RunUtils.formatMinutesSeconds(currentPace));
				// Metres times 3.6 over seconds gives km/h whatever the unit system; 1000 m in 300
				// s gives "12.00".
				stats.put("AverageSpeed", String.format("%.2f", (distance * 3.6f / totalDuration)));
				// Reports -1 when there is no fix yet or the last fix is more than 5000 ms old;
				// otherwise the fix's accuracy.
				stats.put("GPSAccuracy", lastLocation == null ? -1.0f : System.currentTimeMillis() - lastLocation.getTime() > 5000 ? -1.0f : lastLocation.getAccuracy());
			}
			catch (JSONException e) {}

			// A JSONException is swallowed above, so the snapshot is sent with whatever keys were
			// added before it.
			callback.onStatsUpdated(stats.toString());
		}

		/**
		 * Saves a running session with a final track point, stops location updates, gives up audio
		 * focus and shuts down speech.
		 */
		public void release()
		{
			if (running) {
				updateAndSave();
			}

			// remove locationListener
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(locationListener);

			if (audioManager != null)
				audioManager.abandonAudioFocus(null);

			if (tts != null) {
				tts.stop();
				tts.shutdown();
			}
		}

		/** Returns the seconds per distance unit, or 0 if there is no distance or time yet. */
		public double calcPaceSeconds(float distance, int seconds, int unitSystem)
		{
			// Pace is seconds per unit rounded up; 600 s over 1.5 units gives 400, and either
			// value being zero gives 0.
			float units = com.melridor.run.second.util.RunUtils.toKmOrMiles(distance, unitSystem);
			return units != 0 && seconds != 0 ? Math.ceil(seconds / units) : 0;
		}

		/**
		 * Reads and writes the binder's fields directly, so distance, calories and lastLocation
		 * change only on location callbacks.
		 */
		class PaceLocationListener implements LocationListener
		{
			/** Current speed breakpoints. */
			private final double[] speedBreakpoints = new double[] {
				0.000000, 3.218688, 3.701491, 4.023360, 5.149901, 5.632704, 6.437376, 8.046720, 8.368589,
				9.656064, 10.782600, 11.265410, 12.070080, 12.874750, 13.840360, 14.484100, 16.093440, 17.702780, 19.312130,
				20.921470, 22.530820, 24.140160, 25.749500, 27.358850, 28.968190, 30.577540, 32.186880, 33.796220, 35.405570,
				37.014910, 38.624260, 40.233600, 41.842940, 43.452290, 45.061630, 46.670980, 48.280320, 49.899660, 51.499010,
				53.108350, 54.717700, 56.327040, 57.936380, 59.545730, 61.155070, 62.764420, 64.373760
			};

			/** MET table for normal calories. */
			private final float[] metTableNormal = new float[] {
				1.0f, 2.0f, 2.8f, 3.3f, 3.5f, 4.3f, 6.0f, 8.3f, 9.0f, 9.8f, 10.5f, 11.0f, 11.8f, 11.8f, 12.3f, 12.8f, 14.5f,
				16.0f, 19.0f, 19.8f, 23.0f, 23.0f, 23.0f, 23.0f, 23.0f, 23.0f, 23.0f, 23.0f, 23.0f,
				23.0f, 23.0f, 23.0f, 23.0f, 23.0f, 23.0f, 23.0f, 23.0f, 23.0f,
				23.0f, 23.0f, 23.0f, 23.0f, 23.0f, 23.0f, 23.0f, 23.0f, 23.0f
			};

			/** MET table for altitude calories. */
			private final float[] metTableAlt = new float[] {
				1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.89f, 1.89f, 1.89f, 1.89f, 1.89f, 1.89f, 1.89f, 1.89f, 4.0f,
				6.0f, 6.0f, 8.0f, 8.0f, 10.0f, 10.0f, 10.0f, 12.0f, 12.0f, 12.0f, 12.0f, 12.0f, 12.0f, 12.0f, 16.0f, 16.0f,
				16.0f, 16.0f, 16.0f, 16.0f, 18.0f, 18.0f, 18.0f, 18.0f, 18.0f, 18.0f, 18.0f, 18.0f, 18.0f, 20.0f
			};

			/**
			 * Fixes are ignored while not running; the first fix after start or resume only sets
			 * lastLocation, because lastLocation is null then, so distance covered while paused is
			 * not counted.
			 */
			@Override
			public void onLocationChanged(Location location)
			{
				if (running) {
					if (lastLocation != null) {

						// Distance
						float dist = lastLocation.distanceTo(location);
						// distanceTo returns metres, so distance and lapDistance are kept in
						// metres.
						distance += dist;
						lapDistance += dist;

						// Calories
						accumulateCalories(dist, Math.round((location.getTime() - lastLocation.getTime()) / 1000));

						// Check to announce the stats
						float distanceInUnits = currentDistanceInUnits();
						// Announces when the distance gained since the last mark exceeds 1000; the
						// mark then rounds to the nearest 1000, e.g. 2040 after a mark of 1000
						// gives round(2.04)*1000 = 2000, and -1 means leave the mark unchanged.
						float remainder = 1000;
						
						if (distanceInUnits - lastAnnounceDistance > remainder) {
							remainder = Math.round(distanceInUnits / remainder) * 1000;
							announceStats();
						} else {
							remainder = -1;
						}
						if (remainder != -1) {
							lastAnnounceDistance = remainder;
						}
					}
					// Updated on every fix while running, including the first one, so the next fix
					// measures from here.
					lastLocation = location;

					// Save to XML file
					if (gpxDocument != null) {
						// Each fix rewrites the stored totals and adds a point, but the file
						// itself is written only on every 60th call.
						gpxDocument = appendTrackPoint(gpxDocument, String.valueOf(distance), String.valueOf((int) calories), String.valueOf(savedDuration + segmentSeconds), lastLocation);
					} else {
						onIoError();
					}
				}
			}

			/** Return the current distance in Km or miles. */
			private float currentDistanceInUnits()
			{
				// In metric this is metres, not kilometres; the 1000 threshold above is compared
				// against this value.
				return unitSystem == 0 ? distance : distance * 0.6213712f;
			}

			/**
			 * Accumulate calories.
			 */
			private void accumulateCalories(float dist, int second)
			{
				// Prevent 0 seconds
				if (second < 1) {
					// Two fixes in the same second would otherwise divide by zero, so at least one
					// second is charged.
					second = 1;
				}

				// Use MET table
				double speedKmph = (3.6f * dist) / second;
				// Stays 0 when no table entry is used, so no calories are added for that interval.
				double calorieSpeed = 0;
				int index = 0;

				// find the current speed index
				for (index = 0; index < speedBreakpoints.length - 1; index++) {
					// Stops at the first breakpoint at or above the speed; faster than every
					// breakpoint leaves index at the last entry, 46, of the 47-entry tables.
					if (speedKmph <= speedBreakpoints[index]) {
						break;
					}
				}

				// Index 0 is reached only when the speed is 0 or less, which leaves the
				// coefficient at 0; above the top breakpoint the ratio exceeds 1 and the line
				// through the last two entries is extended.
				if (index > 0) {
					// interpolate MET coefficient
					double ratio = (speedKmph - speedBreakpoints[index - 1]) / (speedBreakpoints[index] - speedBreakpoints[index - 1]);
					// For 4.5 km/h the pair is index 3 (4.02336) and 4 (5.149901): ratio 0.4231,
					// so the normal table gives 3.3 + 0.4231*0.2 = 3.3846.
					if (!useAltCalorieTable) {
						calorieSpeed = ratio * (metTableNormal[index] - metTableNormal[index - 1]) + metTableNormal[index - 1];
					} else {
						calorieSpeed = ratio * (metTableAlt[index] - metTableAlt[index - 1]) + metTableAlt[index - 1];
					}
				}

				// convert MET to kcal per second, then update calories
				double kcalPerSecond = calorieSpeed * 85.4f / 3600;
				// Continuing the example, 3.3846*85.4/3600 is about 0.0803 per second, so a
				// 10-second interval adds about 0.80 calories.
				calories += kcalPerSecond * second;
			}

			/**
			 * Provider and status changes are ignored; tracking depends only on location
			 * callbacks.
			 */
			@Override
			public void onProviderDisabled(String provider)
			{}

			@Override
			public void onProviderEnabled(String provider)
			{}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{}
		}

		// Functions
		public boolean isRunning()
		{
			return running;
		}

		/**
		 * Returns the live array, so callers see later shifts and overwrites made by updateStats.
		 */
		public int[] getPaceHistory()
		{
			return paceHistory;
		}

		// Restore a session whose file name was saved in preferences
		public void restoreSession(StatsCallback callback, int unitSystem)
		{
			// Leaves running false, so the listener ignores fixes until resumeSession; GPS is
			// still requested so fixes start arriving.
			lastAnnounceDistance = 0;

			running = false;
			this.unitSystem = unitSystem;

			// request GPS updates
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

			setCallback(callback);
			// A zero start time makes the first updateStats call start the segment clock.
			startTime = 0;
			segmentSeconds = 0;

			prefs = getSharedPreferences("ActivityTracker_Status", Context.MODE_MULTI_PROCESS);
			String temp = prefs.getString("FileName", "");

			// Resume session - check file name and load from disk
			if (temp.length() != 0) {
				// The stats element is read by its trk/extensions/stats path, so the file must
				// have the structure createGpxFile builds.
				fileName = temp;
				gpxDocument = loadGpxFile();
				if (gpxDocument != null) {
					Element node = gpxDocument.getRootElement().getChild("trk").getChild("extensions").getChild("stats");
					if (node != null) {
						// update values
						distance = Float.valueOf(node.getChildText("distance"));
						// Calories are stored as whole numbers because the writer casts them to
						// int; savedDuration resumes the total and the segment starts at zero, and
						// updateStats then pushes the restored values to the callback set above.
						calories = Integer.valueOf(node.getChildText("calories"));
						savedDuration = Integer.valueOf(node.getChildText("duration"));
					}

					// update stats
					updateStats();
				}
			}
		}

		// Start a new session
		public void startSession(StatsCallback callback, int unitSystem, int ownerGID, int typeID, String trackName)
		{
			// Begins a fresh recording: new file, new preference entries, totals cleared and the
			// one-second tick started.
			lastAnnounceDistance = 0;

			// init time and file name
			startDate = new Date();
			// The name has one-second resolution; two starts in the same second share a name, and
			// createGpxFile then reuses and overwrites the existing file.
			fileName = "ActivityTracker_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(startDate) + ".gpx";
			this.ownerGid = String.valueOf(ownerGID);
			this.typeId = String.valueOf(typeID);
			this.trackName = trackName;
			// Must come after startDate, fileName, trackName, typeId and ownerGid are set, because
			// the skeleton embeds them.
			gpxDocument = createGpxFile();

			// The stored file name is what restoreSession later looks up.
			prefs = getSharedPreferences("ActivityTracker_Status", Context.MODE_MULTI_PROCESS);

			// Save File Name
			prefs.edit().putString("FileName", fileName).commit();

			// Reset : isFinish
			prefs.edit().putBoolean("isFinish", false).commit();

			if (this.typeId.equalsIgnoreCase(String.valueOf(2))) {
				useAltCalorieTable = true;
			} else {
				useAltCalorieTable = false;
			}

			running = true;
			this.unitSystem = unitSystem;

			// request GPS updates
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

			setCallback(callback);

			// Removing before posting keeps at most one pending tick from this handler.
			handler.removeCallbacks(tickRunnable);

			// reset processing values
			lastLocation = null;
			// Totals are cleared only after the file was created, so the new file holds zero
			// totals either way.
			startTime = System.currentTimeMillis();
			savedDuration = 0;
			segmentSeconds = 0;
			calories = 0;
			distance = 0;
			lapDistance = 0;

			// The first tick runs one second after the start.
			handler.postDelayed(tickRunnable, tickIntervalMs);

			// Speak
			speak(getString(R.string.STRING_M10_TTS_START), false);
		}

		// Pause or stop the session
		public void pauseSession(StatsCallback callback, boolean isFinished)
		{
			// GPS updates keep arriving but are ignored while running is false.
			running = false;
			setCallback(callback);
			handler.removeCallbacks(tickRunnable);

			// save duration after update stats
			savedDuration += segmentSeconds;
			// segmentSeconds holds the value from the last updateStats call, so time since that
			// tick is not added; updateAndSave below then writes the totals.
			segmentSeconds = 0;

			// save files
			updateAndSave();

			// Speak stop or pause
			speak(isFinished ? getString(R.string.STRING_M10_TTS_STOP) : getString(R.string.STRING_M10_TTS_PAUSE), false);
		}

		// Resume a paused session
		public void resumeSession(StatsCallback callback, int unitSystem)
		{
			// lastLocation is cleared so the gap between the pause position and the first new fix
			// is not counted, and resumed marks that next point.
			lastAnnounceDistance = 0;

			running = true;
			resumed = true;

			this.unitSystem = unitSystem;
			setCallback(callback);
			handler.removeCallbacks(tickRunnable);

			// reset processing values
			lastLocation = null;
			// The new segment is timed from here and added to savedDuration by updateStats.
			startTime = System.currentTimeMillis();

			// restart timer
			handler.postDelayed(tickRunnable, tickIntervalMs);

			// Speak Resume Exercise
			speak(getString(R.string.STRING_M10_TTS_RESUME), false);
		}

		// Finish the session
		public void finishSession(StatsCallback callback)
		{
			// Save File Name as empty
			prefs.edit().putString("FileName", "").commit();

			// Update isFinish as true
			prefs.edit().putBoolean("isFinish", true).commit();

			// The stored file name was cleared above, so a later restoreSession finds nothing to
			// reload.
			running = false;
			setCallback(callback);
			handler.removeCallbacks(tickRunnable);

			// stop GPS updates
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(locationListener);

			// Speak Finish and workout summary
			speak(buildSummary(), false);
		}

		/**
		 * Set the callback if different from current one.
		 */
		private void setCallback(StatsCallback callback)
		{
			// updateStats reports through the outer service's field, which this replaces.
			if (ActivityTrackerService.this.callback == null || !ActivityTrackerService.this.callback.equals(callback)) {
				ActivityTrackerService.this.callback = callback;
			}
		}

		/**
		 * append pads a field to two digits; 125 gives "2:05", 3725 gives "1:02:05", and 3605
		 * gives "1:00:05" through the "00:" branch.
		 */
		private String formatDuration(int duration, boolean append)
		{
			if (duration < 60) {
				String data = String.valueOf(duration);
				if (append && data.length() == 1) {
					data = "0" + data;
				}
				return data;
			} else if (duration < 3600) {
				String min = String.valueOf(duration / 60);
				if (append && min.length() == 1) {
					min = "0" + min;
				}
				return min + ":" + formatDuration(duration % 60, true);
			} else {
				String hour = String.valueOf(duration / 3600);
				String min = duration % 3600 < 60 ? "00:" + formatDuration(duration % 3600, true) : formatDuration(duration % 3600, true);
				return hour + ":" + min;
			}
		}

		// XML Management
		/**
		 * Load the saved GPX file, or null if it does not exist.
		 */
		private Document loadGpxFile()
		{
			// Returns null when the file is missing or cannot be parsed.
			Document gpxDocument = null;
			try {
				String pathName = GetFolder.getFullPath(folderName, fileName, ActivityTrackerService.this);
				File file = new File(pathName + File.separator + fileName);
				if (file.exists()) {
					gpxDocument = new SAXBuilder().build(file);
				}
			} catch (JDOMException | IOException e) {
				onIoError();
			}
			return gpxDocument;
		}

		/**
		 * Create a new gpx file if needed.
		 */
		private Document createGpxFile()
		{
			// Builds and saves an empty track skeleton; returns null when any step fails.
			Document gpxDocument = null;

			try {
				String path = GetFreeSpace.getPath_with_EnoughSpace(0, ActivityTrackerService.this);
				if (path != null) {
					// create service folder
					File folder = new File(path + File.separator + folderName);

					// mkdir's result is not used, so existence is checked again below instead.
					if (!folder.exists()) {
						folder.mkdir();
					}

					if (!folder.exists()) {
						onIoError();
					} else {
						// create file if needed
						String filePath = path + File.separator + folderName + File.separator + fileName;
						File file = new File(filePath);
						// The empty file must exist before saveGpx, which writes only to an
						// existing file.
						if (!file.exists()) {
							file.createNewFile();
						}

						if (!file.exists()) {
							onIoError();
						} else {
							// Create a new route model, populate it with default values, and save to XML
							Element gpx = new Element("gpx", gpxNamespace);
							gpx.setAttribute("version", "1.1");
							gpx.setAttribute("creator", "Stride Tracker - http://tracker.example");
							gpx.addNamespaceDeclaration(xsiNamespace);
							// schemaLocation is set in the xsi namespace declared on the line
							// above.
							gpx.setAttribute("schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd", xsiNamespace);
							gpx.addNamespaceDeclaration(trackPointNamespace);
							gpx.addNamespaceDeclaration(gpxDataNamespace);

							// Elements created with a name only have no namespace in JDOM, unlike
							// the root element.
							Element trk = new Element("trk");

							Element name = new Element("name");
							name.addContent(new Text(trackName));

							Element time = new Element("time");
							time.setText(com.melridor.run.second.util.RunUtils.formatIso8601(startDate));

							Element extensions = new Element("extensions");

							Element timezone = new Element("timezone");
							timezone.setText(com.melridor.run.second.util.RunUtils.getTimeZoneOffset(startDate));

							Element stats = new Element("stats");

							Element distance = new Element("distance");
							distance.setText("0");

							Element calories = new Element("calories");
							calories.setText("0");

							Element duration = new Element("duration");
							duration.setText("0");

							Element startTime = new Element("startTime");
							startTime.setText(com.melridor.run.second.util.RunUtils.formatDateTimeSimple(startDate));

							stats.addContent(distance);
							stats.addContent(calories);
							stats.addContent(duration);
							stats.addContent(startTime);

							Element visibility = new Element("visibility");
							visibility.setText("0");

							Element typeID = new Element("typeID");
							typeID.setText(typeId);

							Element ownerGID = new Element("ownerGID");
							ownerGID.setText(ownerGid);

							Element sourceName = new Element("sourceName");
							sourceName.setText("STRIDE_TRACKER_App_Android");

							Element sourceID = new Element("sourceID");
							// sourceID is derived from the same formatted start time written into
							// startTime.
							sourceID.setText(com.melridor.run.second.util.RunUtils.toUnixTimestampString(com.melridor.run.second.util.RunUtils.formatDateTimeSimple(startDate)));

							Element nmeaVer = new Element("nmeaVer");
							nmeaVer.setText("2");

							extensions.addContent(timezone);
							extensions.addContent(stats);
							extensions.addContent(visibility);
							extensions.addContent(typeID);
							extensions.addContent(ownerGID);
							extensions.addContent(sourceName);
							extensions.addContent(sourceID);
							extensions.addContent(nmeaVer);

							Element trkseg = new Element("trkseg");

							trk.addContent(name);
							trk.addContent(time);
							trk.addContent(extensions);
							trk.addContent(trkseg);

							gpx.addContent(trk);

							gpxDocument = new Document(gpx);

							// save document
							saveGpx(gpxDocument);
						}
					}
				} else {
					onIoError();
				}
			} catch (Exception e) {
				onIoError();
			}
			return gpxDocument;
		}

		/**
		 * Update the stats and append one track point to the gpx document; saves it every 60 points.
		 *
		 * @param gpxDocument
		 * @param distance
		 * @param kcalls
		 * @param duration
		 * @param location
		 */
		private Document appendTrackPoint(Document gpxDocument, String distance, String kcalls, String duration, Location location)
		{
			// update stats
			Element gpx = gpxDocument.getRootElement();
			// Each total is replaced by removal and re-adding, so they move to the end of stats;
			// readers find them by name, so order does not matter.
			Element stats = gpx.getChild("trk").getChild("extensions").getChild("stats");

			if (stats != null) {
				// update distance
				stats.removeChild("distance");
				Element distanceNode = new Element("distance");
				distanceNode.setText(distance);
				stats.addContent(distanceNode);

				// update calories
				stats.removeChild("calories");
				Element caloriesNode = new Element("calories");
				caloriesNode.setText(kcalls);
				stats.addContent(caloriesNode);

				// update duration
				stats.removeChild("duration");
				Element durationNode = new Element("duration");
				durationNode.setText(duration);
				stats.addContent(durationNode);
			}

			// update track point
			Element trkseg = gpx.getChild("trk").getChild("trkseg");

			// When there is no location yet, only the totals are updated and no point is added.
			if (trkseg != null && location != null) {
				Element trkpt = new Element("trkpt");
				// Locale.US keeps a dot as the decimal separator whatever the device locale.
				trkpt.setAttribute("lon", String.format(Locale.US, "%.6f", location.getLongitude()));
				trkpt.setAttribute("lat", String.format(Locale.US, "%.6f", location.getLatitude()));

				Element time = new Element("time");
				time.setText(com.melridor.run.second.util.RunUtils.formatIso8601(new Date(location.getTime())));

				Element extensionsNode = new Element("extensions");
				Element TrackPointExtension = new Element("TrackPointExtension", trackPointNamespace);

				Element velocity = new Element("speed", trackPointNamespace);
				// getSpeed is in metres per second; times 3.6 gives km/h with four decimals.
				velocity.setText(String.format(Locale.US, "%.4f", location.getSpeed() * 3.6f));

				Element cadence = new Element("distance", trackPointNamespace);
				cadence.setText("8");

				Element status = new Element("status", trackPointNamespace);

				// The flag is consumed by the first point written after a resume, so only that
				// point is marked "resume".
				if (resumed) {
					resumed = false;
					status.setText("resume");
				} else {
					status.setText("normal");
				}

				TrackPointExtension.addContent(velocity);
				TrackPointExtension.addContent(cadence);
				TrackPointExtension.addContent(status);
				extensionsNode.addContent(TrackPointExtension);

				trkpt.addContent(time);
				trkpt.addContent(extensionsNode);

				trkseg.addContent(trkpt);
			}
			// Every call counts, including those from updateAndSave, which saves at once anyway.
			sampleCount++;
			// flush to disk every 60 samples
			if (sampleCount >= flushEvery) {
				sampleCount = 0;
				try {
					saveGpx(gpxDocument);
				} catch (IOException e) {
					onIoError();
				}
			}

			return gpxDocument;
		}

		private void saveGpx(Document gpxDocument) throws IOException
		{
			// The path is looked up again on each save, and nothing is written unless the file
			// already exists.
			String path = GetFreeSpace.getPath_with_EnoughSpace(0, ActivityTrackerService.this);
			String filePath = path + File.separator + folderName + File.separator + fileName;
			File file = new File(filePath);
			if (file.exists() && gpxDocument != null) {
				XMLOutputter gpxWriter = new XMLOutputter(Format.getPrettyFormat());
				FileWriter writer = new FileWriter(file);
				gpxWriter.output(gpxDocument, writer);
				writer.close();
			} else {
				onIoError();
			}
		}

		/**
		 * Records a final point with the current totals and writes the document immediately
		 * instead of waiting for the periodic save.
		 */
		private void updateAndSave()
		{
			try {
				if (gpxDocument != null) {
					gpxDocument = appendTrackPoint(gpxDocument, String.valueOf(distance), String.valueOf((int) calories), String.valueOf(savedDuration + segmentSeconds), lastLocation);
				} else {
					onIoError();
				}
				saveGpx(gpxDocument);
			} catch (IOException e) {
				onIoError();
			}
		}

		private void onIoError()
		{
			// errors are ignored
		}

		// TTS
		private TextToSpeech.OnInitListener ttsInitListener = new TtsCheckHelper(ActivityTrackerBinder.this);

		/**
		 * Speech is available only after this call creates the TextToSpeech engine.
		 */
		public void setActivity(Activity activity)
		{
			this.activity = activity;
			tts = new TextToSpeech(ActivityTrackerService.this, ttsInitListener);
		}

		/**
		 * Speaks elapsed time, distance and average pace, replacing any speech in progress.
		 */
		final void announceStats()
		{
			speak(getString(R.string.STRING_M10_TTS_TIME) +
					spokenDuration(savedDuration + segmentSeconds) + "." + getString(R.string.STRING_M10_TTS_DISTANCE) +
					String.format("%.2f", getDistanceInUnits()) + getDistanceUnit() + "." + getString(R.string.STRING_M10_TTS_AVG_PACE) +
					getString(R.string.STRING_M10_TTS_PER) + getDistanceUnit() + spokenDuration(averagePace), true);
		}

		/** Returns the distance in Km or Miles. */
		private float getDistanceInUnits()
		{
			// Metres divided by 1000 give kilometres; the other unit system also scales them to
			// miles.
			return unitSystem == 0 ? distance / 1000 : distance * 0.6213712f / 1000;
		}

		/** Returns the distance unit at correct pluralness. */
		private String getDistanceUnit()
		{
			// Values below 2 take the singular form, so 1.95 uses the singular unit.
			return unitSystem == 0 ? (getDistanceInUnits() < 2 ? getString(R.string.STRING_M10_TTS_DISTANCE_UNIT_KM) : getString(R.string.STRING_M10_TTS_DISTANCE_UNIT_KMS)) : (getDistanceInUnits() < 2 ? getString(R.string.STRING_M10_TTS_DISTANCE_UNIT_MILE) : getString(R.string.STRING_M10_TTS_DISTANCE_UNIT_MILES));
		}

		/** Set up text for spoken duration. */
		private String spokenDuration(int duration)
		{
			String text = "";
			int hours = 0;
			int minutes = 0;
			// The tests are strict, so exactly 3600 gives "60" minutes and exactly 60 gives "60"
			// seconds; 3725 gives 1 hour, 2 minutes and 5 seconds, and 0 gives an empty string.
			if (duration > 3600) {
				hours = duration / 3600;
				duration -= hours * 3600;
			}
			if (duration > 60) {
				minutes = duration / 60;
				duration -= minutes * 60;
			}

			if (hours > 0) {
				text += String.valueOf(hours) + (hours < 2 ? getString(R.string.STRING_M10_TTS_HOUR) : getString(R.string.STRING_M10_TTS_HOURS));
			}
			if (minutes > 0) {
				text += String.valueOf(minutes) + (minutes < 2 ? getString(R.string.STRING_M10_TTS_MIN) : getString(R.string.STRING_M10_TTS_MINS));
			}
			if (duration > 0) {
				text += String.valueOf(duration) + (duration < 2 ? getString(R.string.STRING_M10_TTS_SEC) : getString(R.string.STRING_M10_TTS_SECS));
			}

			return text;
		}

		/** Builds the spoken workout summary. */
		private String buildSummary()
		{
			// An empty spoken pace (a pace of 0) leaves the pace sentence out of the summary.
			String spokenAvgPace = spokenDuration(averagePace);
			return getString(R.string.STRING_M10_TTS_COMPLETE) + "." + getString(R.string.STRING_M10_TTS_WORKOUT_SUMMARY) + "." + getString(R.string.STRING_M10_TTS_TOTAL_TIME) + spokenDuration(savedDuration + segmentSeconds) + "." + getString(R.string.STRING_M10_TTS_TOTAL_DISTANCE) + String.format("%.2f", getDistanceInUnits()) + getDistanceUnit() + (spokenAvgPace.length() == 0 ? "" : ("." + getString(R.string.STRING_M10_TTS_AVG_PACE) + getString(R.string.STRING_M10_TTS_PER) + getDistanceUnit() + spokenDuration(averagePace)));
		}

		long lastSpeechTime = 0;
		boolean lastSpeakInterrupts = false;
		int unusedCounter = 0;

		/**
		 * ignoreNotBlocking is only recorded; QUEUE_FLUSH drops any speech in progress.
		 */
		private void speak(String speech, boolean ignoreNotBlocking)
		{

			lastSpeakInterrupts = ignoreNotBlocking;
			if (!speechEnabled)
				return;
			if (tts == null)
				return;

			final HashMap<String, String> params = new HashMap<String, String>();
			// A fixed utterance id is used for every message.
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "SOME MESSAGE");

			// Audio focus is requested with a null listener for each message; release gives it up.
			if (audioManager != null)
				audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			lastSpeechTime = System.currentTimeMillis();
			tts.speak(speech, TextToSpeech.QUEUE_FLUSH, params);
		}
	}

	/**
	 * The callback interface.
	 *
	 */
	public interface StatsCallback
	{
		/**
		 * Receives the JSON string that updateStats builds.
		 */
		void onStatsUpdated(String stats);
	}

}
