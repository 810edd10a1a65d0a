/*
 * Turns replies from the cloud layer into the comment list of ActivityCommentActivity. Messages
 * with arg1 10002 or 10003 only redraw the view, and when what is 20004 a toast of the obj text is
 * shown first. A 20003 reply holds a JSON array of comments. Each one becomes a Comment with its
 * poster profile; the list is sorted, stored on the activity's data, saved through
 * RunUtils.deviceManager and then shown. A 20004 reply with any other arg1 calls leaveActivity on
 * the shared GlobalState.userInfo.
 */
package com.melridor.run.second.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talribex.config.EnvironmentConfig;
import com.melridor.run.second.util.GlobalState;
import com.melridor.run.second.util.RunUtils;
import com.melridor.run.second.ui.data.Comment;
import com.melridor.run.second.ui.data.GroupShowcase;
import com.melridor.run.second.ui.data.UserInfo;

class CommentMessageHandler extends Handler {

	final ActivityCommentActivity activity;

	CommentMessageHandler(ActivityCommentActivity commentActivity) {
		activity = commentActivity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (msg.arg1 == 10002) {
			if (msg.what == 20004) {
				// Here obj is cast to CharSequence and used as the toast text.
				Toast.makeText(activity.getApplicationContext(), (CharSequence) msg.obj, Toast.LENGTH_SHORT).show();
			}
    		activity.refreshView(true, false);
    	} else if (msg.arg1 == 10003) {
    		activity.refreshView(true, false);
    	} else {
			switch (msg.what) {
			case 20003:
				// obj must be a JSONArray. Each element must carry a posterProfile object, and
				// that object a goose object, because the chained optJSONObject calls are used
				// directly.
				JSONArray comments = (JSONArray) msg.obj;
				List<Comment> commentList = new ArrayList<Comment>();
				for (int i = 0; i < comments.length(); i++) {
					JSONObject obj = comments.optJSONObject(i);
						
					Comment comment = new Comment();
					comment.setId(obj.optInt("id"));
					comment.setRefId(obj.optInt("refID"));
	
					GroupShowcase profile = new GroupShowcase();
					profile.setGid(obj.optJSONObject("posterProfile").optInt("gid"));
					String imageUrl = "";
					// If building the thumbnail URL throws UnsupportedEncodingException, the photo
					// URL stays an empty string.
					try {
						imageUrl = EnvironmentConfig.getPhotoThumbUrl(String.valueOf(obj.optJSONObject("posterProfile").optInt("gid")), activity);
					} catch (UnsupportedEncodingException e) {
					}
					profile.setShowPhotoUrl(imageUrl);
					UserInfo goose = new UserInfo();
					goose.setUsername(obj.optJSONObject("posterProfile").optJSONObject("goose").optString("username"));
					goose.setFullname(obj.optJSONObject("posterProfile").optJSONObject("goose").optString("fullname"));
					profile.setGoose(goose);
					comment.setPosterProfile(profile);
	
					comment.setContent(obj.optString("content"));
					comment.setPostTime(obj.optString("postTime"));
					commentList.add(comment);
				}
				// Sorting happens before the list is stored and saved, so the saved copy and the
				// shown list share one order.
				Collections.sort(commentList, new ReverseKeyComparator(this));
				activity.activityData.setComments(commentList);
				RunUtils.deviceManager.saveActivity(activity.activityData);
				activity.refreshView(true, true);
				break;
				
			case 20004:
				// After a comment is posted, the comments are reloaded (20003).
				GlobalState.userInfo.leaveActivity(activity.activityData.getActivityId());
				break;
			}
    	}
	}
}
