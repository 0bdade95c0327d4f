/*
 * Drives the identity-document screen through its three steps for a registered user: two photos
 * answered by the camera app that ProfilePicTest sets up, then a video whose recording the test
 * hands back as the camera's result. Before each test a video-capture app is registered beside the
 * photo one, so the video step's intent has an app to go to. The test checks that the next button
 * stays hidden until each capture, that the back action returns to the second step, and that
 * finishing hides both the steps' actions and the back action.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.activities.epay.phone.DocumentScanActivity;
import bg.epay.app.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Identity documents: front and back photos, then a video, each from the camera apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentScanTest {

    @Before
    public void phoneWithCameraApps() {
        new ProfilePicTest().phoneWithCameraApp();
        // The package manager now resolves ACTION_VIDEO_CAPTURE to this activity, as it resolves
        // the photo intent to the photo app.
        ResolveInfo video = new ResolveInfo();
        video.activityInfo = new ActivityInfo();
        video.activityInfo.packageName = "com.example.camera";
        video.activityInfo.name = "com.example.camera.Video";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), video);
    }

    /**
     * Returns the view only while visible, else null, so a hidden button fails the assertion or
     * throws on its click; the id must exist in the layout, or getVisibility throws.
     */
    static View shown(Activity a, int id) {
        View v = a.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v : null;
    }

    @Test
    public void frontBackAndVideoThenDone() throws Exception {
        Activity home = AppDriver.register("135790");
        // nothing in the app's menus leads here: the screen is opened by its navigation
        EpayNavigationActivity.navigate((EpayNavigationActivity) home, Constants.Navigation.SCAN_DOCUMENT);
        Activity scan = AppDriver.settle();
        assertEquals(DocumentScanActivity.class, scan.getClass());
        // Lets the screen's posted work run before the first step is checked.
        AppDriver.idle(1000);

        // Each pass takes one photo; the bitmap the camera returns must land in that step's own
        // preview.
        for (int preview : new int[] {R.id.img_document_scan_step1_preview, R.id.img_document_scan_step2_preview}) {
            assertEquals(null, shown(scan, R.id.btn_document_scan_next));
            scan.findViewById(R.id.btn_document_scan_take_pic).performClick();
            ProfilePicTest.cameraAnswers(scan);
            assertTrue(((ImageView) scan.findViewById(preview)).getDrawable() instanceof BitmapDrawable);
            shown(scan, R.id.btn_document_scan_next).performClick();
            AppDriver.idle(1000);
        }
        // back to the back photo, and on again
        assertNotNull(scan.findViewById(R.id.action_back));
        scan.findViewById(R.id.action_back).performClick();
        AppDriver.idle(1000);
        assertTrue(scan.findViewById(R.id.layout_document_scan_step2).getVisibility() == View.VISIBLE);
        shown(scan, R.id.btn_document_scan_next).performClick();
        AppDriver.idle(1000);

        // the video camera answers with its recording
        scan.findViewById(R.id.btn_document_scan_take_pic).performClick();
        // On the third step the same take button starts video capture; the test answers it with a
        // content URI standing for the recording.
        Intent record = shadowOf(scan).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        Uri clip = Uri.parse("content://com.example.camera/video/1");
        shadowOf(scan).receiveResult(record, Activity.RESULT_OK, new Intent().setData(clip));
        AppDriver.idle(1000);
        shown(scan, R.id.btn_document_scan_next).performClick();
        AppDriver.idle(1000);

        // done: no more steps, and the steps' back action is gone
        assertEquals(View.GONE, scan.findViewById(R.id.layout_document_scan_actions).getVisibility());
        assertNull(scan.findViewById(R.id.action_back));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.layout_document_scan_step3).getVisibility());
    }
}
