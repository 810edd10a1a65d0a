/*
 * Switches the swimming detail screen between a map and a static image in response to
 * MapImageLoader3. When what is 0 it shows the downloaded placeholderDrawable. Any other value
 * shows the preset background and the no-map text.
 */
package com.melridor.run.second.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.melridor.run.second.R;

class MapImageHandler2 extends Handler
{
	final ActivityDetailForSwimmingActivity activity;
	
	MapImageHandler2(ActivityDetailForSwimmingActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		if(msg.what==0)
		{
			// The live map replaces the image only when Play services are available and the sport
			// type is neither 9 nor 11; otherwise the placeholder stays visible with the
			// downloaded image.
			if(activity.isPlayServicesAvailable() && activity.activity.getSportType() != 9 && activity.activity.getSportType() != 11)
			{
				if(activity.mapFragment!=null && activity.mapFragment.getView()!=null)
					activity.mapFragment.getView().setVisibility(View.VISIBLE);
				if(activity.mapPlaceholder!=null)
					activity.mapPlaceholder.setVisibility(View.INVISIBLE);
			}
			
			activity.mapPlaceholder.setImageDrawable(activity.placeholderDrawable);
			((TextView)activity.findViewById(R.id.activity_detail_no_map)).setVisibility(View.INVISIBLE);
		}
		else
		{
			// Any nonzero what, such as the 1 sent after a failed download, hides the map fragment
			// and shows the preset image.
			if(activity.mapFragment!=null && activity.mapFragment.getView()!=null)
				activity.mapFragment.getView().setVisibility(View.INVISIBLE);
			if(activity.mapPlaceholder!=null)
				activity.mapPlaceholder.setVisibility(View.VISIBLE);
			activity.mapPlaceholder.setImageResource(R.drawable.bg_map_preset);
			((TextView)activity.findViewById(R.id.activity_detail_no_map)).setVisibility(View.VISIBLE);
		}
	}
}
