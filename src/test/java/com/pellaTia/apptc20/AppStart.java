/*
 * A single Robolectric test run by hand. It starts the stub server, or uses one already listening,
 * starts AppActivity and prints the menu rows. If -Dvoce is given it taps that row, and it then
 * draws the window into a PNG. NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.pellaTia.apptc20;

import static com.pellaTia.apptc20.AppTestSupport.aspetta;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.commons.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The README's start (not part of the test run): AppActivity against the stub server on this
 * machine, printing its menu and saving a screenshot to target/app-start.png; -Dvoce=N taps
 * item N and prints the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		try {
			AppTestSupport.server();
			System.out.println("(stub server started here on port " + StubServer.PORTA + ")");
		} catch (java.net.BindException e) {
			System.out.println("(using the stub server already on port " + StubServer.PORTA + ")");
		}
		AppActivity a = AppActivityTest.avviaApp();
		ListView l = AppActivityTest.menu(a);
		System.out.println("App menu (" + a.getActionBar().getTitle() + "):");
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			System.out.println("  " + i + ". " + ((TextView) l.getAdapter().getView(i, null, l)
					.findViewById(R.id.menu_multi_list_item_title)).getText());
		String voce = System.getProperty("voce");
		if (voce != null) {
			// Recorded so that a change of fragment shows that the tapped item opened inside the
			// app.
			final Fragment prima = a.getFragmentManager().findFragmentById(R.id.fragment_container);
			int i = Integer.parseInt(voce);
			l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
			try {
				aspetta(() -> a.getFragmentManager().findFragmentById(R.id.fragment_container) != prima);
				System.out.println("Opened: " + a.getFragmentManager().findFragmentById(R.id.fragment_container).getClass().getSimpleName());
			} catch (AssertionError e) {
				System.out.println("Nothing opened in the app; started: " + org.robolectric.Shadows.shadowOf(a).peekNextStartedActivity());
			}
		}
		View root = a.getWindow().getDecorView();
		// Uses the decor view's size after layout.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// A path relative to the working directory; the stream cannot be opened if target is
		// missing.
		FileOutputStream out = new FileOutputStream("target/app-start.png");
		// PNG is lossless, so the quality value of 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/app-start.png");
	}
}
