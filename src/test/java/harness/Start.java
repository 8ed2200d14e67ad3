package harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game under Robolectric and runs it for -Dseconds (default 10), printing its log:
 * mvn -q test -Dtest=Start -Dseconds=10
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		int seconds = Integer.parseInt(System.getProperty("seconds", "10"));
		GameHarness game = GameHarness.start();
		game.run(seconds * 1000L);
		System.out.println(game.finished() ? "Start: the game exited"
				: "Start: after " + seconds + " s the screen is " + game.screen());
	}
}
