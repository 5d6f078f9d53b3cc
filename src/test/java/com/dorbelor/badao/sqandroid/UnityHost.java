/*
 * The start: plays the host's part that Unity would, the game's C# scripts and the player at the
 * device, one step a line of the calls file (see README), and prints what came of each step.
 * Run with: mvn -q test -Dtest=UnityHost -Dcalls=example/calls.txt
 */
package com.dorbelor.badao.sqandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.sqwan.msdk.SQwanCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeMap;

/**
 * Every step ends in report(), which prints only what is new since the previous step.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Count of ShadowLog items already printed, used as the start of the next slice.
	 */
	private int logsSeen;
	/**
	 * The last reported toast and dialog, compared by identity to spot new ones.
	 */
	private Toast toastSeen;
	private AlertDialog dialogSeen;

	@Test
	public void play() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws ClassCastException when the launcher's class is not an Activity.
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> game = Robolectric.buildActivity(main, launcher).setup();
		System.out.println("launched " + main.getName() + ", the Unity player");
		report();
		// A missing "calls" property makes Paths.get fail with a NullPointerException before any
		// step runs.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.isBlank()) {
				continue;
			}
			System.out.println("> " + line);
			// The -1 limit keeps trailing empty fields, so "DoSdkInit|" yields ["DoSdkInit", ""]
			// and calls DoSdkInit with an empty key.
			String[] step = line.split("\\|", -1);
			switch (step[0]) {
				case "back":
					game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					break;
				case "click":
					for (int which = DialogInterface.BUTTON_NEUTRAL; which <= DialogInterface.BUTTON_POSITIVE; which++) {
						// Clicks act on the last reported dialog; a click step before any dialog
						// throws NullPointerException.
						Button button = dialogSeen.getButton(which);
						if (button.getText().toString().equals(step[1])) {
							button.performClick();
						}
					}
					break;
				case "pause": game.pause(); break;
				case "resume": game.resume(); break;
				case "stop": game.stop(); break;
				case "destroy": game.destroy(); break;
				case "switch":
					SQwanCore.getInstance().switchAccountInSdkWindow();
					break;
				case "start":
					Intent intent = new Intent().setClassName(app, step[1]);
					// Only activities declared in the manifest may be started, mirroring a real
					// launch.
					if (app.getPackageManager().resolveActivity(intent, 0) == null) {
						throw new IllegalArgumentException(step[1] + " is not in the manifest");
					}
					Activity started = Robolectric.buildActivity(Class.forName(step[1]).asSubclass(Activity.class), intent).setup().get();
					System.out.println("  started " + step[1] + ", finishing: " + started.isFinishing());
					break;
				default:
					// Any other first field is taken as a method name, with the remaining fields
					// as its arguments.
					call(game.get(), step);
			}
			report();
		}
		System.out.println("preferences " + app.getPackageName() + ": "
				+ new TreeMap<String, Object>(app.getSharedPreferences(app.getPackageName(), 0).getAll()));
	}

	/** Calls the activity's public method as the scripts do; of two overloads, the one whose parameters fit. */
	private static void call(Activity activity, String[] step) throws Exception {
		// getMethods includes inherited public methods; a candidate must match both the name and
		// the number of fields after it.
		for (Method method : activity.getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(step[0]) && types.length == step.length - 1) {
				Object[] args = new Object[types.length];
				try {
					for (int i = 0; i < types.length; i++) {
						// Only int parameters are converted; every other parameter type receives
						// the raw String.
						args[i] = types[i] == int.class ? (Object) Integer.parseInt(step[i + 1]) : step[i + 1];
					}
				} catch (NumberFormatException notThisOne) {
					continue;
				}
				method.invoke(activity, args);
				return;
			}
		}
		throw new IllegalArgumentException("no public method fits " + String.join("|", step));
	}

	/** Runs the main looper, then prints the new log lines of the stand-ins, a new toast and a new dialog. */
	private void report() {
		// Idling first lets work posted by the step log before the slice is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (ShadowLog.LogItem item : logs.subList(logsSeen, logs.size())) {
			// Other tags are skipped but still counted in logsSeen.
			if (item.tag.equals("Unity") || item.tag.equals("SQwanCore") || item.tag.equals("MSDK")) {
				System.out.println("  " + item.tag + " got " + item.msg);
			}
		}
		logsSeen = logs.size();
		if (ShadowToast.getLatestToast() != toastSeen) {
			toastSeen = ShadowToast.getLatestToast();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The null check covers the time before any dialog exists.
		if (dialog != dialogSeen && dialog != null) {
			dialogSeen = dialog;
			CharSequence title = shadowOf(dialog).getTitle();
			StringBuilder buttons = new StringBuilder();
			for (int which = DialogInterface.BUTTON_NEUTRAL; which <= DialogInterface.BUTTON_POSITIVE; which++) {
				Button button = dialog.getButton(which);
				// Only visible buttons are listed, since a dialog hides buttons it was not given.
				if (button.getVisibility() == View.VISIBLE) {
					buttons.append(" [").append(button.getText()).append(']');
				}
			}
			// A dialog without a title is identified by its message.
			System.out.println("  dialog: " + (title.length() > 0 ? title : shadowOf(dialog).getMessage()) + buttons);
		}
	}
}
