/*
 * Prints, without asserting anything about them, the screens and dialogs that a first-time user
 * meets from launch up to the login screen. It resolves the manifest's launcher activity, opens
 * it, and then polls for up to 30 s. Each pass idles the main looper, opens any activity the
 * current screen started, and answers any new showing AlertDialog. texts turns a view tree into
 * the printed lines. The walk returns once a LoginControllerActivity is open and fails if the time
 * runs out. The CloudServer runs for the whole walk and is stopped in finally.
 */
package com.melridor.run.second.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melridor.standin.cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): with the stand-in cloud up, Robolectric starts the manifest's launcher activity as
 * Android would, and the screens that a first-time user meets are printed up to the login screen. Each dialog is
 * answered with its first choice (the neutral one, "check now", where there is one). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWalkthrough {

	@Test
	public void walkToTheLoginScreen() throws Exception {
		CloudServer server = new CloudServer();
		// Started before the try, so finally only ever stops a server that did start.
		server.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			// An implicit MAIN/LAUNCHER intent limited to the app's own package, so only its
			// launcher activity resolves.
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			ActivityInfo launcher = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
			// setClassName makes the intent explicit, because open builds the activity from its
			// component. NEW_TASK is added as a launcher would add it.
			Activity screen = open(launch.setClassName(launcher.packageName, launcher.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			// Remembers the last dialog clicked, because it stays the latest dialog until another
			// one shows and must not be clicked again.
			Dialog answered = null;
			// The deadline is wall-clock time, so the app's own threads get real time to finish
			// while each pass sleeps 50 ms.
			for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
				ShadowLooper.idleMainLooper();
				Intent next = shadowOf(screen).getNextStartedActivity();
				if (next != null) {
					screen = open(next);
					if (screen instanceof LoginControllerActivity) {
						// Returning here ends the walk on the first login-controller screen;
						// finally still stops the server.
						return;
					}
				}
				Dialog dialog = ShadowDialog.getLatestDialog();
				if (dialog != answered && dialog instanceof AlertDialog && dialog.isShowing()) {
					System.out.println("\n[dialog]\n" + texts(dialog.getWindow().getDecorView()));
					answered = dialog;
					answer((AlertDialog) dialog);
				}
			}
			throw new AssertionError("the login screen was not reached");
		} finally {
			server.stop();
		}
	}

	private static Activity open(Intent intent) throws ClassNotFoundException {
		// asSubclass throws if the component's class is not an Activity; setup() takes it through
		// create, start and resume before its texts are printed.
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
		System.out.println("\n[screen " + intent.getComponent().getShortClassName() + "] " + screen.getTitle() + "\n"
				+ texts(screen.getWindow().getDecorView()));
		return screen;
	}

	private static void answer(AlertDialog dialog) {
		// Neutral is tried before positive, which gives each dialog its first choice. A dialog
		// showing neither button gets no click, and since it is already marked answered it is not
		// tried again.
		for (int which : new int[] {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE}) {
			Button button = dialog.getButton(which);
			if (button != null && button.isShown()) {
				System.out.println("> " + button.getText());
				button.performClick();
				return;
			}
		}
	}

	/** The texts that a view shows, in layout order: [button], <field hint>, plain text. */
	private static String texts(View view) {
		// Hidden views print nothing, and neither do any of their children.
		if (!view.isShown()) {
			return "";
		}
		if (view instanceof ViewGroup) {
			StringBuilder all = new StringBuilder();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
			return all.toString();
		}
		// EditText is a TextView, so it is checked first: a field prints its hint, not what was
		// typed.
		if (view instanceof EditText) {
			return "  <" + ((EditText) view).getHint() + ">\n";
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			CharSequence text = ((TextView) view).getText();
			// Views with no text were skipped above. Clickable ones print in brackets, so buttons
			// stand apart from plain text.
			return view.isClickable() ? "  [" + text + "]\n" : "  " + text + "\n";
		}
		return "";
	}
}
