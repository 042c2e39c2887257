package kiwi.frosted.pimaticdroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here, against a running pimatic server; see
 * scripts/start.sh. It does Android's part and no more, and asserts nothing: stores the server
 * settings given as system properties, creates PimaticService and hands its binder to
 * bindService, starts MainActivity, waits for the pages, prints the tabs and the shown cards and
 * saves the screen to target/main-screen.png. Not a test: only -Dtest=Launcher runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        Host.saveSettings(System.getProperty("pimatic.host"), Integer.getInteger("pimatic.port"),
                System.getProperty("pimatic.user"), System.getProperty("pimatic.password"));
        Host.startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        Host.waitUntil(() -> tabs.getTabCount() > 0
                && ((RecyclerView) activity.findViewById(R.id.page_recycler_view)).getChildCount() > 0);
        // the camera's snapshot
        Host.runFor(1000);

        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("tab  " + tabs.getTabAt(i).getText());
        }
        RecyclerView cards = activity.findViewById(R.id.page_recycler_view);
        for (int i = 0; i < cards.getChildCount(); i++) {
            System.out.println("card " + String.join(" | ", Host.texts(cards.getChildAt(i))));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/main-screen.png");
    }
}
