/*
 * Shows one row per app entry, each a map whose "packagename" key names a package and whose
 * optional "isEnable" key holds a Boolean switch state. getView reuses rows through a
 * NotificationViewHolder kept in the view tag, and the holder's bind looks up the app's icon and
 * label from the PackageManager on every call. Every icon is sized to the intrinsic size of the
 * icon_phone drawable, read once in the constructor.
 */
package com.melridor.run.second.customized;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melridor.run.second.R;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationAdapter extends BaseAdapter{
    private Context context = null;
    private LayoutInflater inflater;
    private ArrayList<HashMap<String, Object>> apps;
    /**
     * Intrinsic pixel size of icon_phone, applied to each app icon so all rows show icons of one
     * size.
     */
    int iconHeight = 0;
    int iconWidth = 0;

    public NotificationAdapter(Context _context, ArrayList<HashMap<String, Object>> _apps) {
        context = _context;
        apps = _apps;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Drawable d = context.getResources().getDrawable(R.drawable.icon_phone);
        iconHeight = d.getIntrinsicHeight();
        iconWidth = d.getIntrinsicWidth();
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NotificationViewHolder holder;

        if (convertView == null) {
            // Inflated against a throwaway ListView so the row gets list layout parameters, with
            // attachToRoot false so it is not added to that list.
            convertView = inflater.inflate(R.layout.custom_notification_setting_list_item, new ListView(context), false);
            holder = createViewHolder(convertView);
        }

        else {
            holder = (NotificationViewHolder) convertView.getTag();
            // A recycled view without a holder tag is replaced by a fresh row rather than reused.
            if (holder == null) {
                convertView = inflater.inflate(R.layout.custom_notification_setting_list_item, new ListView(context), false);
                holder = createViewHolder(convertView);
            }
        }

        holder.bind(apps.get(position));

        return convertView;
    }

    private NotificationViewHolder createViewHolder(View v) {
        NotificationViewHolder holder = new NotificationViewHolder();
        holder.iconView = (ImageView) v.findViewById(R.id.notification_icon);
        holder.nameView = (TextView) v.findViewById(R.id.notification_name);
        holder.switchView = (ImageView) v.findViewById(R.id.notification_tb);

        v.setTag(holder);

        return holder;
    }

    private String getAppLabel(String pname) {
        final PackageManager pm = context.getApplicationContext().getPackageManager();
        ApplicationInfo ai;

        try {
            ai = pm.getApplicationInfo(pname, 0);
        }catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }

        // Packages that are not installed get the label "(unknown)".
        final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
        return applicationName;
    }

    class NotificationViewHolder {
        ImageView iconView;
        TextView nameView;
        ImageView switchView;

        public void bind(HashMap<String, Object> item) {
            Drawable icon = null;

            try {
                // The cast requires "packagename" to hold a String; if the package is not found,
                // the catch leaves the icon view and its size unchanged.
                icon = context.getPackageManager().getApplicationIcon((String) item.get("packagename"));
                iconView.setImageDrawable(icon);
                iconView.getLayoutParams().height = iconHeight;
                iconView.getLayoutParams().width = iconWidth;
            } catch (PackageManager.NameNotFoundException e) {

            }

            nameView.setText(getAppLabel((String) item.get("packagename")));

            if (item.get("isEnable") == null) {
                // A missing flag hides the switch while INVISIBLE keeps its space; otherwise its
                // selected state mirrors the value, which must be a Boolean.
                switchView.setVisibility(View.INVISIBLE);
            }
            else {
                switchView.setVisibility(View.VISIBLE);
                switchView.setSelected((Boolean)item.get("isEnable"));
            }

        }
    }
}
