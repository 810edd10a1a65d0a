/*
 * Turns a list of DisplayConfig entries into list rows from one shared layout. Each row shows
 * either a summary block or a single activity record. The summary block holds a pager of the given
 * summary views, a row of dot indicators, and an optional daily progress area. A record row shows
 * the record's date, type icon, title, duration, distance and a not-yet-viewed marker. getView
 * reuses rows through a ViewHolder kept in the view's tag, built once by buildHolder. The summary
 * branch builds a new SummaryPagerAdapter and new dot buttons on every bind and keeps them in
 * package-visible fields that SummaryPageChangeListener updates as pages change. setDailyData must
 * run before the rows bind for its values to show.
 */
package com.melridor.run.second.customized;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.ui.data.DisplayConfig;
import com.melridor.run.second.util.RunUtils;

import java.util.ArrayList;

public class ActivityListAdapter2 extends ArrayAdapter {

    /**
     * The dot currently drawn with the selected image; SummaryPageChangeListener resets it and
     * replaces it with the newly selected dot.
     */
    Button selectedDot;
    /**
     * One dot button per summary view, rebuilt each time a summary row binds, so a dot's index
     * matches the pager position it stands for.
     */
    ArrayList<Button> dots = new ArrayList<>();

    private LayoutInflater inflater;
    private Context context;
    /**
     * The same list object is also handed to the ArrayAdapter superclass, so getCount and
     * getActivity read exactly what the superclass holds.
     */
    private ArrayList<DisplayConfig> items;
    /**
     * Pages for the summary pager; its size also sets how many dots are created.
     */
    private ArrayList<View> summaryViews;
    private SummaryPagerAdapter summaryAdapter;
    /**
     * Read only when a summary row binds; a row already on screen shows new values only after the
     * list redraws.
     */
    private boolean showDaily;
    private int dailyValue;
    private int dailyGoal;

    public void setDailyData(boolean showDaily, int value, int goal) {
        this.showDaily = showDaily;
        this.dailyValue = value;
        this.dailyGoal = goal;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Re-binds the visible rows. Because getView rebuilds the dots and sets the pager to page 0, a
     * summary row always returns to its first page.
     */
    public void refresh(int currentDotIndex) {
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int index) {
        return getActivity(index);
    }

    public DisplayConfig getActivity(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the list slot, not the record in it.
        return position;
    }

    public ActivityListAdapter2(Context context, ArrayList<DisplayConfig> items, ArrayList<View> summaryViews) {
        super(context, R.layout.listview_activiteis, items);
        this.context = context;
        this.items = items;
        this.summaryViews = summaryViews;
        this.inflater = LayoutInflater.from(this.context);
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // A throwaway ListView is passed as parent so the root gets list-style layout params,
            // while attachToRoot false keeps it out of that parent.
            convertView = inflater.inflate(R.layout.listview_activiteis, new ListView(context), false);
            holder = buildHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled view with no ViewHolder tag is discarded and replaced by a fresh
            // inflation rather than reused.
            if (holder == null) {
                convertView = inflater.inflate(R.layout.listview_activiteis, new ListView(context), false);
                holder = buildHolder(convertView);
            }
        }

        if (items.get(position).getDisplayMode() == RunUtils.ReportKind.Summary) {
            holder.summaryLayout.setVisibility(View.VISIBLE);
            holder.container.setVisibility(View.GONE);

            // A new pager adapter is made on every bind. The 100 becomes the tap-versus-swipe
            // threshold, which SummaryPagerAdapter stores in a static field shared by all its
            // instances.
            summaryAdapter = new SummaryPagerAdapter(context, 100, summaryViews);
            holder.pager.setAdapter(summaryAdapter);

            dots = new ArrayList<Button>();
            // The bitmap is decoded only to size each dot button to the drawable's pixel
            // dimensions.
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_more_n);
            // Old dots are removed first so that re-binding a reused row does not stack a second
            // set of dots.
            holder.summaryDots.removeAllViews();
            for (int i = 0; i < summaryViews.size(); i++) {
                Button b = new Button(context);
                b.setLayoutParams(new ViewGroup.LayoutParams(bm.getWidth(), bm
                        .getHeight()));
                b.setBackgroundResource(R.drawable.ic_more_n);
                holder.summaryDots.addView(b);
                dots.add(b);
            }
            holder.pager.setOnPageChangeListener(new SummaryPageChangeListener(ActivityListAdapter2.this));
            holder.pager.setCurrentItem(0);
            // Page 0 starts selected, which requires summaryViews to hold at least one view.
            dots.get(0).setBackgroundResource(R.drawable.ic_more_y);
            selectedDot = dots.get(0);
            if (showDaily) {
                holder.dailyLayout.setVisibility(View.VISIBLE);
                // With nothing counted yet the goal is shown under the goal title; otherwise the
                // current value is shown under the walk title.
                if (dailyValue == 0) {
                    holder.stepsTitle.setText(R.string.STRING_M1_1_MY_GOAL);
                    holder.stepsNow.setText(String.valueOf(dailyGoal));
                } else {
                    holder.stepsTitle.setText(R.string.STRING_M1_1_WALK);
                    holder.stepsNow.setText(String.valueOf(dailyValue));
                }
                // Integer percentage of the goal, for example a value of 3000 with a goal of 10000
                // gives 3000 * 100 / 10000 = 30. dailyGoal must be non-zero here.
                holder.progressView.setClipping(dailyValue * 100 / dailyGoal);
            } else {
                holder.dailyLayout.setVisibility(View.GONE);
            }
        } else {
            holder.summaryLayout.setVisibility(View.GONE);
            holder.container.setVisibility(View.VISIBLE);

            ActivityRecord r = items.get(position).getSettings();
            // Stays 0 for sport codes outside 1 to 11. Within that range, viewed records take the
            // _b drawable and unviewed records the _r drawable.
            int activityTypeResourceId = 0;
            // activity type codes
            switch (r.getSportType()) {
                case 1:
                    activityTypeResourceId = r.isViewed() ? R.drawable.ic_run_b : R.drawable.ic_run_r;
                    break;
                case 2:
                    activityTypeResourceId = r.isViewed() ? R.drawable.ic_cycling_b : R.drawable.ic_cycling_r;
                    break;
                case 3:
                    activityTypeResourceId = r.isViewed() ? R.drawable.ic_swimming_b : R.drawable.ic_swimming_r;
                    break;
                case 4:
                    activityTypeResourceId = r.isViewed() ? R.drawable.ic_triathlon_b : R.drawable.ic_triathlon_r;
                    break;
                case 5:
                    activityTypeResourceId = r.isViewed() ? R.drawable.ic_marathon_b : R.drawable.ic_marathon_r;
                    break;
                case 6:
                    activityTypeResourceId = r.isViewed() ? R.drawable.ic_half_marathon_b : R.drawable.ic_half_marathon_r;
                    break;
                case 7:
                    activityTypeResourceId = r.isViewed() ? R.drawable.ic_hiking_b : R.drawable.ic_hiking_r;
                    break;
                case 8:
                    activityTypeResourceId = r.isViewed() ? R.drawable.ic_walking_b : R.drawable.ic_walking_r;
                    break;
                case 9:
                    activityTypeResourceId = r.isViewed() ? R.drawable.ic_indoor_run_b : R.drawable.ic_indoor_run_r;
                    break;
                case 10:
                    activityTypeResourceId = r.isViewed() ? R.drawable.ic_other_b : R.drawable.ic_other_r;
                    break;
                case 11:
                    activityTypeResourceId = r.isViewed() ? R.drawable.ic_indoor_cycling_b : R.drawable.ic_indoor_cycling_r;
                    break;
            }

            holder.date.setText(RunUtils.formatDateShort(r.getStartTime()));
            holder.typeIcon.setImageResource(activityTypeResourceId);
            holder.name.setText(r.getTitle());
            holder.duration.setText(RunUtils.formatSeconds(r.getSummary().getDuration()));
            // INVISIBLE rather than GONE keeps the marker's space, so viewed and unviewed rows
            // line up the same.
            holder.newIcon.setVisibility(r.isViewed() ? View.INVISIBLE : View.VISIBLE);
            // Both the number format and the unit label depend on the sport type, so the two must
            // be given the same code.
            holder.distance.setText(RunUtils.formatDistanceForUnit(r.getSummary().getDistance(), r.getSportType()));
            holder.distanceUnit.setText(RunUtils.distanceUnitResId(r.getSportType()));
        }

        return convertView;
    }

    /**
     * The one layout contains the record row, the summary pager and the daily area, so every
     * holder looks up all three groups whichever branch later uses them.
     */
    private ViewHolder buildHolder(View convertView) {
        ViewHolder holder = new ViewHolder();

        holder.container = (LinearLayout) convertView.findViewById(R.id.ll_my_activities_activity);
        holder.date = (TextView) convertView.findViewById(R.id.tv_my_activities_listitem_date);
        holder.typeIcon = (ImageView) convertView.findViewById(R.id.img_my_activities_listitem_type);
        holder.name = (TextView) convertView.findViewById(R.id.tv_my_activities_listitem_name);
        holder.duration = (TextView) convertView.findViewById(R.id.tv_my_activities_listitem_duration);
        holder.newIcon = (ImageView) convertView.findViewById(R.id.img_my_activities_listitem_isnew);
        holder.distance = (TextView) convertView.findViewById(R.id.tv_my_activities_listitem_distance);
        holder.distanceUnit = (TextView) convertView.findViewById(R.id.tv_my_activities_listitem_distance_unit);

        holder.summaryLayout = (LinearLayout) convertView.findViewById(R.id.ll_my_activities_summary);
        holder.pager = (ViewPager) convertView.findViewById(R.id.pager_my_activities_summary);
        holder.summaryDots = (LinearLayout) convertView.findViewById(R.id.ll_my_activities_summary_num);

        holder.progressView = (SemiCircleProgressBarView) convertView.findViewById(R.id.daily_progress);
        holder.progressView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        holder.stepsNow = (TextView) convertView.findViewById(R.id.tv_steps_now);
        holder.stepsTitle = (TextView) convertView.findViewById(R.id.tv_steps_title);
        holder.dailyLayout = (LinearLayout) convertView.findViewById(R.id.ll_layout_mydaily);

        // Storing the holder in the tag is what lets later getView calls skip these lookups for a
        // recycled view.
        convertView.setTag(holder);

        return holder;
    }

    private class ViewHolder {
        ImageView typeIcon;
        ImageView newIcon;
        TextView date;
        TextView name;
        TextView duration;
        LinearLayout container;
        TextView distance;
        TextView distanceUnit;

        LinearLayout summaryLayout;
        ViewPager pager;
        LinearLayout summaryDots;

        SemiCircleProgressBarView progressView;
        TextView stepsNow, stepsTitle;
        LinearLayout dailyLayout;
    }
}
