package com.seltevia.predisatpro;

import com.seltevia.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import site.PredictionSite;

/**
 * The start of the pro app (README: mvn test -Pstart-pro): its launcher activity created under
 * Robolectric, the host, with the prediction site's stand-in reachable; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		PredictionSite.proxy();
		Screen.print(Robolectric.buildActivity(Main.class).setup().get());
	}
}
