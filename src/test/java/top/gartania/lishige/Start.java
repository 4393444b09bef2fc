package top.gartania.lishige;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;

/** The start: MainActivity as Android launches it, against the backend stand-in; prints the screen it routes to and its texts. */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent[] it = new Intent[1];
        until(() -> (it[0] = shadowOf(m).getNextStartedActivity()) != null);
        Class<? extends Activity> cls = Class.forName(it[0].getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, it[0]).setup().get();
        System.out.println("screen: " + cls.getSimpleName() + "\n" + texts(a));
    }

    public static void main(String[] args) {
        Result r = new JUnitCore().run(Start.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
