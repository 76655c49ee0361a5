// The start, the host's part: serves stubs/extra_config.json at the extra_config address, launches
// the clocks activity in Robolectric, then makes the native game's calls, one a line of standard
// input, on the main looper and prints what came back, with the app's log.
package ru.dalnoto.clocks.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import ru.dalnoto.clocks.AndroidHelper;
import ru.dalnoto.clocks.CPoint;
import ru.dalnoto.clocks.R;
import ru.dalnoto.clocks.clocks;

@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	public static HttpServer serveConfig(byte[] json) throws Exception {
		return ConfigServer.serve(RuntimeEnvironment.getApplication().getString(R.string.extra_config), json);
	}

	// launches the activity and lets the main looper run what its config thread posts
	public static ActivityController<clocks> launch() throws InterruptedException {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<clocks> controller = Robolectric.buildActivity(clocks.class).setup();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (!before.contains(thread))
				thread.join(2000);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		SoundFiles.install();
		HttpServer server = serveConfig(Files.readAllBytes(Paths.get("stubs/extra_config.json")));
		ActivityController<clocks> controller = launch();
		clocks activity = controller.get();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			String[] call = line.trim().split(" ", 2);
			String arg = (call.length > 1) ? call[1] : "";
			Object out = null;
			try {
				if (call[0].equals("showAdmob"))
					AndroidHelper.showAdmob(arg);
				else if (call[0].equals("calcCoords")) {
					CPoint p = AndroidHelper.calcCoords(arg);
					out = p.x + "," + p.y;
				} else if (call[0].equals("getScreenSize"))
					out = AndroidHelper.getScreenSize();
				else if (call[0].equals("playSoundFile"))
					AndroidHelper.playSoundFile(arg);
				else if (call[0].equals("getMp3Duration"))
					out = AndroidHelper.getMp3Duration(arg);
				else if (call[0].equals("openUri")) {
					AndroidHelper.openUri(arg);
					// Under Robolectric, startActivity launches nothing, unlike on Android; the
					// shadow only records the intent. So this prints the intent that openUri
					// started, or null if it started none.
					out = shadowOf(activity).getNextStartedActivity();
				} else if (call[0].equals("execCommand"))
					out = AndroidHelper.execCommand(arg);
				else if (call[0].equals("hideAdvs"))
					AndroidHelper.hideAdvs(Boolean.parseBoolean(arg));
				else if (call[0].equals("key")) {
					int key = Integer.parseInt(arg);
					activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
				} else if (call[0].equals("pause"))
					controller.pause();
				else if (call[0].equals("resume"))
					controller.resume();
				else if (call[0].equals("destroy"))
					controller.destroy();
				else if (call[0].length() > 0)
					out = "unknown call: " + call[0];
				shadowOf(Looper.getMainLooper()).idle();
				if (call[0].equals("showAdmob"))
					out = (activity.adLayout == null) ? "no banner"
						: (activity.adLayout.getVisibility() == View.VISIBLE) ? "banner shown" : "banner hidden";
			} catch (RuntimeException e) {
				out = "error: " + e;
			}
			if (out != null)
				System.out.println(out);
			// Robolectric's Process.killProcess only records the kill, unlike Android, which ends
			// the process. So the loop stops itself once the app has killed its own pid.
			if (ShadowProcess.wasKilled(android.os.Process.myPid()))
				break;
		}
		server.stop(0);
	}
}
