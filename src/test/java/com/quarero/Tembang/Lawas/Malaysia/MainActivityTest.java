/*
 * Resolves the single launcher activity through the package manager and builds it with
 * Robolectric. Checks that its list shows one row per entry of MainActivity.SCREENS, each titled
 * by that screen's string resource. Then checks that a tap on the third row starts Audio496644.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Starts the launcher activity that the manifest names, prints its screens and opens one. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launcherListsTheEightScreensAndOpensTheOneTapped() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertEquals(1, launchers.size());
		Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Measuring and laying out the list gives it child views, which the click below reads with
		// getChildAt(2).
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		assertEquals(8, list.getCount());
		System.out.println(activity.getTitle());
		for (int i = 0; i < list.getCount(); i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list);
			System.out.println("  " + row.getText());
			// The expected text is the string named SCREENS[i] plus "_activity_title", looked up
			// by name. If no such resource exists, getIdentifier yields 0 and getString throws
			// Resources.NotFoundException.
			assertEquals(activity.getString(activity.getResources().getIdentifier(
					MainActivity.SCREENS[i] + "_activity_title", "string", activity.getPackageName())), row.getText().toString());
		}
		// Position 2 is the third row, so the started component must be the third screen's class.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals(activity.getPackageName() + ".Audio496644",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
