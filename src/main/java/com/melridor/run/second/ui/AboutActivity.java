/*
 * Shows the about screen: a logo stretched to the screen width, the app version and the current
 * account, plus a hidden toggle. Repeated taps on the logo flip RunUtils.syncLogDisabled, save it
 * in the EngineerMode preferences and show or hide the mark image to match; clickCount links the
 * tap handler and updateMarkVisibility, which resets it.
 */
package com.melridor.run.second.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melridor.run.second.R;
import com.melridor.run.second.cloud.login.AccountManager2;
import com.melridor.run.second.util.RunUtils;

public class AboutActivity extends Activity
{
    private int clickCount = 0;
    private ImageView disableMarkView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.bg_about_logo);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Both sides are scaled by the width ratio, so the aspect ratio is kept: a 540x300 logo on
        // a 1080-pixel-wide screen gives scale 2.0 and a 1080x600 bitmap, built without filtering.
        float scale = (float) dm.widthPixels / (float) bitmap.getWidth();
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                (int) (scale * bitmap.getWidth()),
                (int) (scale * bitmap.getHeight()),
                false);
        ((ImageView) findViewById(R.id.img_about)).setImageBitmap(scaledBitmap);
        
        PackageInfo pi;
        try
        {
            pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.tv_about)).setText(String.format(getString(R.string.STRING_M9_MSG01) +
                    String.format(getString(R.string.string_library_copyright)),
                    getString(R.string.string_version_code) + pi.versionCode + "\n" +
                            getString(R.string.string_version_name) + pi.versionName + "\n\n" +
                            getAccountInfo()));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            ((TextView) findViewById(R.id.tv_about)).setText(String.format(getString(R.string.STRING_M9_MSG01),
                    ""));
        }

        // going to disable mark activity button
        disableMarkView = (ImageView) findViewById(R.id.img_disable_mark);
        updateMarkVisibility();
    }
    
    private String getAccountInfo()
    {
        // Prefers the in-memory user settings, formatting the numeric gid with %d; without them it
        // takes the username from AccountManager2 and the gid string saved under CurrentAccount,
        // giving "name ()" when no gid is stored.
        return RunUtils.userSettings != null ?
                RunUtils.userSettings.getUsername() + String.format(" (%d)", RunUtils.userSettings.getGid()) :
                new AccountManager2().getUsername(this) +
                    String.format(" (%s)",
                            getSharedPreferences("CurrentAccount", MODE_PRIVATE).getString("gid", ""));
    }
    
    private void updateMarkVisibility()
    {
        // Resetting here means a fresh screen or a completed toggle starts the tap count from
        // zero.
        clickCount = 0;
        if (disableMarkView != null)
        {
            disableMarkView.setVisibility(RunUtils.syncLogDisabled ? View.INVISIBLE :
                View.VISIBLE);
        }
    }

    /**
     * The post-increment compares the old count, so the toggle fires on the 22nd tap: taps 1 to 21
     * compare 0 to 20, and tap 22 compares 21.
     */
    public void onMelriDorIconClicked(View view)
    {
        // toggles the setting after more than 20 clicks
        if (clickCount++ > 20)
        {
            clickCount = 0;
            RunUtils.syncLogDisabled = !RunUtils.syncLogDisabled;
            
            // update setting to SharedPrefernece
            getSharedPreferences("EngineerMode", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("enableSkipMarkActivity", RunUtils.syncLogDisabled)
                .apply();
            
            // The toast names the new state, saying "enable" when syncLogDisabled has just become
            // true.
            Toast.makeText(getApplicationContext(), (RunUtils.syncLogDisabled ? "enable" : "disable") +
                    " mark activity", Toast.LENGTH_LONG).show();
            
            updateMarkVisibility();
        }
    }
    
    public void onBackClicked(View view)
    {
        onBackPressed();
    }
}
