/*
 * Smoke run of the whole app under Robolectric. It finds every launcher activity of the package,
 * starts it with native graphics and lets queued work run. It then prints the screen's title,
 * track text, visible controls and list rows, and saves a PNG of its window. The fake media player
 * and the services are set up first so the screens find them. The helpers below read views by id
 * and turn missing views into placeholder text rather than failing.
 */
package net.mivorio.dev594165.app913207;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: runs the app in its host, Robolectric. Each activity that the manifest marks as a
 * launcher is started and left to settle; what its screen shows is printed, and a picture of its
 * window is written to target/start/. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The host's part: Robolectric's MediaPlayer plays every source for ten seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // Must come before any activity is built; AudioService is given its start and play
        // actions, AudioCacheService none.
        Host.provide(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        Host.provide(AudioCacheService.class);
        // Limiting the launcher query to this package keeps other apps' activities out of the
        // list.
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Without a launcher the loop below would do nothing and the run would pass silently.
        assertTrue("The manifest marks no launcher activity", !launchers.isEmpty());
        final File folder = new File("target/start");
        folder.mkdirs();
        for (ResolveInfo launcher : launchers) {
            // The manifest gives the class name as a string, hence the reflective load and the
            // unchecked cast.
            final Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
            // A copy of the main intent with the class set, so each screen starts as if from the
            // launcher.
            final Activity activity = Robolectric.buildActivity(screen, new Intent(main).setClass(RuntimeEnvironment.getApplication(), screen))
                    .setup().get();
            // Thirty rounds let work queued by earlier rounds finish too before the screen is
            // read.
            for (int i = 0; i < 30; i++) {
                Host.settle();
            }
            describe(activity);
            final View window = activity.getWindow().getDecorView();
            // Sized to the decor view as setup() laid it out.
            final Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            final File png = new File(folder, screen.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getPath());
        }
    }

    /**
     * Prints one block per screen; text views the layout lacks show as "(none)", and missing
     * controls are left out of the controls line.
     */
    private static void describe(final Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        System.out.println("Now playing: " + text(activity, R.id.track_title)
                + "  [" + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total) + "]");
        System.out.println("Controls: " + state(activity, R.id.indicator_shuffle, "shuffle") + state(activity, R.id.prev, "previous")
                + state(activity, R.id.play, "play") + state(activity, R.id.pause, "pause") + state(activity, R.id.next, "next")
                + state(activity, R.id.indicator_repeat, "repeat"));
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        final AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        // A screen without an adapter reports zero tracks instead of throwing.
        final int rows = adapter != null ? adapter.getItemCount() : 0;
        System.out.println("Tracks: " + rows);
        for (int i = 0; i < rows; i++) {
            // Assumes every row of AudioListAdapter is an AudioItem.
            final AudioItem item = (AudioItem) adapter.getItem(i);
            System.out.println("  " + (i + 1) + ". " + item.title + " - " + item.description);
        }
    }

    private static String text(final Activity activity, final int id) {
        final TextView view = (TextView) activity.findViewById(id);
        return view != null ? String.valueOf(view.getText()) : "(none)";
    }

    private static String state(final Activity activity, final int id, final String name) {
        final View view = activity.findViewById(id);
        // Hidden or missing controls give an empty string; a disabled one is tagged, for example
        // "[next, disabled] ".
        return view == null || view.getVisibility() != View.VISIBLE ? "" : "[" + name + (view.isEnabled() ? "" : ", disabled") + "] ";
    }
}
