/*
 * Displays the comments of one activity record, fetched from RunUtils.deviceManager by the
 * ActivityID intent extra, in a list backed by an inner adapter. refreshView re-fetches the record
 * by id and redraws the list, title and input box; the adapter reads the activityData field on
 * each call, so it follows every re-fetch. Sending a message shows a progress dialog and starts a
 * cloud sync with a CommentPostCallback, and refreshView dismisses that dialog again.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.run.second.R;
import com.melridor.run.second.auth.callback.AuthCallbacks.LoginCallback;
import com.melridor.run.second.data.ActivityRecord;
import com.melridor.run.second.ui.data.ImageLoader;
import com.melridor.run.second.ui.data.ProgressDialogHelper;
import com.melridor.run.second.util.RunUtils;

import java.util.TimeZone;

/**
 * Shows a list of comments for one {@link ActivityRecord}
 */
public class ActivityCommentActivity extends Activity
{
    private ProgressDialogHelper inputHelper = new ProgressDialogHelper(this);
    private LoginCallback sendCallback = new CommentPostCallback(this);
    Handler handler = new CommentMessageHandler(this);
    private ImageLoader imageLoader;
    ActivityRecord activityData;
    private ListView listView;
    private CommentAdapter adapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activitycomment);
        // A missing ActivityID extra falls back to id 0.
        activityData = RunUtils.deviceManager.getActivityById(getIntent().getIntExtra("ActivityID", 0));
        imageLoader = new ImageLoader(this);
        adapter = new CommentAdapter(this);
        listView = ((ListView) findViewById(R.id.lv_activitycomment));
        refreshView(false, true);
    }
    
    /**
     * With keepScroll true the existing adapter is told of changes and, if there are comments, the
     * list jumps to the first row; with false the adapter is set again, which rebuilds the list.
     * Either way the title is refreshed, the input field cleared and the progress dialog
     * dismissed.
     */
    final void refreshView(boolean keepScroll, boolean refillTag)
    {
        // check for the latest change of this activity data
        activityData = RunUtils.deviceManager.getActivityById(activityData.getActivityId());
        
        if (keepScroll)
        {
            adapter.notifyDataSetChanged();
            if (activityData.getComments().size() != 0)
            {
                // jump to the first comment
                listView.setSelection(0);
            }
        }
        else
        {
            listView.setAdapter(adapter);
        }
        
        ((TextView) findViewById(R.id.tv_activitycomment_title)).setText(activityData.getTitle());
        ((EditText) findViewById(R.id.et_activitycomment)).setText("");
        inputHelper.dismiss();
    }
    
    public void onBackClicked(View view)
    {
        onBackPressed();
    }
    
    public void onMessageClicked(View view)
    {
        // send message
        inputHelper.showDialog(false);
        // In this class only refreshView dismisses the progress dialog shown here.
        RunUtils.startCloudSync(this, sendCallback);
    }
    
    private class CommentAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        private Context context;
        
        public CommentAdapter(Context ctx)
        {
            context = ctx;
            inflater = LayoutInflater.from(ctx);
        }
        
        @Override
        public int getCount()
        {
            // Count and items come from the current activityData on every call, so a re-fetched
            // record shows up after notifyDataSetChanged or setAdapter.
            return activityData.getComments().size();
        }
        
        @Override
        public Object getItem(int pos)
        {
            return activityData.getComments().get(pos);
        }
        
        @Override
        public long getItemId(int pos)
        {
            // Positions double as ids, so an id stays tied to a row position rather than to a
            // comment when the list changes.
            return pos;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Recycled rows carry their ViewHolder as the tag, so the four findViewById lookups
            // happen only when a row is first inflated.
            if (convertView == null)
            {
                // A throwaway ListView serves as parent so the row's layout parameters are
                // resolved, while attachToRoot false keeps the row unattached.
                convertView = inflater.inflate(R.layout.listview_activitycomment, new ListView(context), false);
                holder = new ViewHolder();
                holder.dateView = (TextView)convertView.findViewById(R.id.tv_activitycomment_listitem_date);
                holder.iconView = (ImageView)convertView.findViewById(R.id.img_activitycomment_listitem_icon);
                holder.nameView = (TextView)convertView.findViewById(R.id.tv_activitycomment_listitem_name);
                holder.contentView = (TextView)convertView.findViewById(R.id.tv_activitycomment_listitem_content);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            
            holder.dateView.setText(RunUtils.formatRelativeTime(activityData.getComments().get(position).getPostTime(),
                    TimeZone.getDefault(), ActivityCommentActivity.this));
            imageLoader.displayImage(activityData.getComments().get(position).getPosterProfile().getPhotoUrl(),
                    holder.iconView, false);
            holder.nameView.setText(activityData.getComments().get(position).getPosterProfile().getAccount().getNickname());
            holder.contentView.setText(activityData.getComments().get(position).getContent());
            
            return convertView;
        }
        
        /**
         * Caches a row's child views so binding a recycled row needs no view lookups.
         */
        private class ViewHolder
        {
            TextView dateView;
            ImageView iconView;
            TextView nameView;
            TextView contentView;
        }
    }
}
