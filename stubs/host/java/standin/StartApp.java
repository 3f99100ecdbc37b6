/*
 * The start command (README): starts the app under Robolectric, its host here, with the stand-ins,
 * the way its users start it, lets it run its own start (splash, then the screen Main chooses),
 * prints the screen in front with its texts and saves it as target/start.png. Run through
 * surefire so that it gets the pom's Robolectric set-up:
 *   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import android.app.Activity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.launch();
        Activity front = host.run(5000);
        System.out.println(Host.describe(front));
        System.out.println("screenshot: " + Host.screenshot(front, new File("target/start.png")).getAbsolutePath());
    }

    @After
    public void stop() {
        StandinHttpServer.stop();
    }
}
