/*
 * Robolectric tests of VideoList and the screens around it. They check that both launcher screens
 * carry an AdView banner and that the list shows external, then internal, MediaStore videos with a
 * frame thumbnail or a placeholder. They also check that tapping a row opens ConverterActivty on
 * that video's path. Videos are inserted into the shadowed MediaStore, and the expected rows are
 * read back from the same DATA column sorted by TITLE. loadedList waits for loading to finish
 * before any row is read.
 */
package com.dalvoto.mp3.cutter;

import static com.dalvoto.mp3.cutter.ConverterActivtyTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

	@Test
	public void launcherOpensBothScreensWithTheirBanner() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0);
		// Exactly two activities answer the launcher intent, and each is built, checked and torn
		// down in turn.
		assertEquals(2, entries.size());
		for (ResolveInfo entry : entries) {
			Intent start = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
			ActivityController<? extends Activity> screen = Robolectric
					.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), start).setup();
			LinearLayout banner = screen.get().findViewById(R.id.adView_l);
			assertTrue(banner.getChildAt(0) instanceof AdView);
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void listsExternalThenInternalVideosWithThumbnailOrPlaceholder() throws Exception {
		String framed = addVideo(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "framed.mp4");
		addVideo(MediaStore.Video.Media.INTERNAL_CONTENT_URI, "plain.mp4");
		// Only framed.mp4 gets a size, a duration and a frame at time 0 in the shadow retriever,
		// so only it can get a thumbnail.
		ShadowMediaMetadataRetriever.addMetadata(framed, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
		ShadowMediaMetadataRetriever.addMetadata(framed, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "24");
		ShadowMediaMetadataRetriever.addMetadata(framed, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
		ShadowMediaMetadataRetriever.addFrame(framed, 0, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
		// External rows come first and each table is in TITLE order, the order the list is
		// expected to show.
		List<String> expected = paths(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		expected.addAll(paths(MediaStore.Video.Media.INTERNAL_CONTENT_URI));

		ListView list = loadedList();
		assertEquals(expected.size(), list.getAdapter().getCount());
		for (int i = 0; i < expected.size(); i++) {
			// getView with no recycled row builds each row directly, without laying out the
			// ListView.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(expected.get(i), ((TextView) row.findViewById(R.id.videoName)).getText().toString());
			Drawable image = ((ImageView) row.findViewById(R.id.videoThraumbnile)).getDrawable();
			// -1: the frame's bitmap, not a resource
			assertEquals(expected.get(i).equals(framed) ? -1 : R.drawable.video_placeholder,
					shadowOf(image).getCreatedFromResId());
		}
	}

	private static List<String> paths(Uri table) {
		List<String> paths = new ArrayList<>();
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table,
				new String[] { MediaStore.Video.Media.DATA }, null, null, MediaStore.Video.Media.TITLE)) {
			while (c.moveToNext()) {
				paths.add(c.getString(0));
			}
		}
		return paths;
	}

	@Test
	public void tappedRowOpensTheConverterOnItsPath() throws Exception {
		String video = addVideo(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4");
		ListView list = loadedList();
		// performItemClick runs the list's click listener for position 0, the only video.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		// The started intent is read from the application's shadow rather than the screen's.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ConverterActivty.class.getName(), opened.getComponent().getClassName());
		assertEquals(video, opened.getStringExtra("fileName"));
		ConverterActivty converter = Robolectric.buildActivity(ConverterActivty.class, opened).setup().get();
		// The converter shows the path from its fileName extra in its tv view.
		assertEquals(video, ((TextView) converter.findViewById(R.id.tv)).getText().toString());
	}

	private static String addVideo(Uri table, String name) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
		// Querying the new row's Uri returns the path the MediaStore stored for it.
		return paths(row).get(0);
	}

	/** Opens the video list and waits until its loading layout is hidden. */
	private static ListView loadedList() throws InterruptedException {
		VideoList screen = Robolectric.buildActivity(VideoList.class).setup().get();
		View loading = screen.findViewById(R.id.pbLayout);
		// waitFor keeps the main looper running until the loading layout is gone, so the adapter
		// is read only after loading ends.
		waitFor(() -> loading.getVisibility() == View.GONE);
		return screen.findViewById(R.id.listView1);
	}
}
