/*
 * Prints an activity as text: a header with its class and title, then each visible, non-empty
 * TextView (buttons included) found depth first from the decor view, then the latest toast if one
 * was shown.
 */
package com.seltevia;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

/** The start's printer: what an activity's screen shows, a line per visible text. */
public class Screen {
	public static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getName() + " | " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		if (ShadowToast.getLatestToast() != null)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	static void print(View v) {
		// A hidden view ends the walk there, so nothing under a hidden group prints.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
