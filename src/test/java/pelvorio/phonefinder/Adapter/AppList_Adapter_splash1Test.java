/*
 * Checks the app-list adapter on a RecyclerView in a bare activity: rows show the given names with
 * the launcher icon, and a tap opens that row's link. With activity checking on and nothing to
 * handle the link, a tap shows a toast instead.
 */
package pelvorio.phonefinder.Adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import pelvorio.phonefinder.R;

@RunWith(RobolectricTestRunner.class)
public class AppList_Adapter_splash1Test {

    @Test
    public void listShowsAppsAndOpensTheirLinks() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ArrayList<String> links = new ArrayList<>(Arrays.asList("market://details?id=one.app", "market://details?id=two.app"));
        // These icon paths name no bundled image, and the row is expected to show
        // R.mipmap.ic_launcher instead.
        ArrayList<String> icons = new ArrayList<>(Arrays.asList("file:///none/one.png", "file:///none/two.png"));
        ArrayList<String> names = new ArrayList<>(Arrays.asList("One", "Two"));
        // As in the README.
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new AppList_Adapter_splash1(activity, links, icons, names));
        activity.setContentView(recyclerView);
        // A RecyclerView creates its child rows only after measure and layout, so the test sizes
        // it to 480 by 800 before reading getChildAt.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();

        View second = recyclerView.getChildAt(1);
        assertEquals("Two", ((TextView) second.findViewById(R.id.txtname)).getText().toString());
        ImageView icon = (ImageView) second.findViewById(R.id.imglogo);
        assertEquals(R.mipmap.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
        second.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(links.get(1)), opened.getData());

        // With checking on, startActivity fails when no activity resolves the intent, so the
        // adapter's tap must handle that case.
        shadowOf(activity.getApplication()).checkActivities(true);
        recyclerView.getChildAt(0).performClick();
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
    }
}
