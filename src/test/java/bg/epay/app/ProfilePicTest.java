package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import bg.epay.app.activities.epay.phone.ProfilePicViewActivity;
import bg.epay.app.data.EpayData;

import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The profile picture: from the camera app, framed, rotated, cut and uploaded; then removed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfilePicTest {

    /** The phone has a camera app, and the user lets the app use the camera. */
    @Before
    public void phoneWithCameraApp() {
        DpassTest.freshProcess();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** A photo made for the run: 400 x 300, left half red, right half blue. */
    static Bitmap photo() {
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(Color.RED);
        c.drawRect(0, 0, 200, 300, p);
        p.setColor(Color.BLUE);
        c.drawRect(200, 0, 400, 300, p);
        return b;
    }

    /** The camera app takes the photo into the place the app gave it and answers OK. */
    static void cameraAnswers(Activity screen) throws Exception {
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the file that the app's FileProvider address names (Pictures/ of its external files)
        java.io.File file = new java.io.File(screen.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
        try (OutputStream o = new java.io.FileOutputStream(file)) {
            photo().compress(Bitmap.CompressFormat.JPEG, 95, o);
        }
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        AppDriver.idle(1000);
    }

    static void tapMenu(Activity pic, int id) {
        pic.findViewById(R.id.btn_profile_pic_action).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        AppDriver.idle(0);
    }

    static void drag(View v, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void pictureFromCameraIsFramedUploadedAndShown() throws Exception {
        Activity profile = ProfileTest.openProfile(AppDriver.register("135790"));
        Activity pic = ProfileTest.tapRow(profile, R.string.label_pic_change);
        assertEquals(ProfilePicViewActivity.class, pic.getClass());

        tapMenu(pic, R.id.c_act_pic_take);
        cameraAnswers(pic);

        // framed: the bounds moved, the picture turned a quarter, then cut
        pic.findViewById(R.id.btn_profile_pic_edit_scale).performClick();
        AppDriver.idle(1000);
        drag(pic.findViewById(R.id.layout_profile_pic_edit_bounds), 40, 0);
        pic.findViewById(R.id.btn_profile_pic_edit_rotate).performClick();
        pic.findViewById(R.id.btn_profile_pic_edit_done).performClick();
        AppDriver.idle(1000);
        pic.findViewById(R.id.btn_profile_pic_edit_done).performClick();

        // uploaded: the server keeps the PNG and names its address, which the drawer header shows
        AppDriver.await(() -> EpayData.User.INFO.getInfo().getPic() != null);
        String url = EpayData.User.INFO.getInfo().getPic();
        byte[] png = new java.net.URL(url).openStream().readAllBytes();
        Bitmap kept = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertNotNull(kept);
        // turned a quarter clockwise: the landscape photo stands, its red left half on top
        assertTrue(kept.getWidth() + "x" + kept.getHeight(), kept.getHeight() > kept.getWidth());
        int top = kept.getPixel(kept.getWidth() / 2, 5), bottom = kept.getPixel(kept.getWidth() / 2, kept.getHeight() - 5);
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 60 && Color.blue(bottom) > 200 && Color.red(bottom) < 60);
        ImageView header = pic.findViewById(R.id.img_user_pic);
        AppDriver.await(() -> header.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) header.getDrawable()).getBitmap().getWidth() == kept.getWidth());

        // from the gallery, sent as it comes: a new picture at a new address
        tapMenu(pic, R.id.c_act_pic_upload);
        Intent pick = shadowOf(pic).getNextStartedActivity();
        java.io.File chosen = new java.io.File(pic.getCacheDir(), "gallery.png");
        try (OutputStream o = new java.io.FileOutputStream(chosen)) {
            photo().compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(pic).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        AppDriver.idle(1000);
        pic.findViewById(R.id.btn_profile_pic_edit_done).performClick();
        AppDriver.await(() -> !url.equals(EpayData.User.INFO.getInfo().getPic()));
        String url2 = EpayData.User.INFO.getInfo().getPic();
        byte[] png2 = new java.net.URL(url2).openStream().readAllBytes();
        // the default frame: as wide as the photo is high
        assertEquals(300, BitmapFactory.decodeByteArray(png2, 0, png2.length).getWidth());
        // the former picture is no longer served
        assertEquals(404, ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode());

        // removed
        tapMenu(pic, R.id.c_act_pic_delete);
        AppDriver.await(() -> EpayData.User.INFO.getInfo().getPic() == null);
        assertEquals(404, ((java.net.HttpURLConnection) new java.net.URL(url2).openConnection()).getResponseCode());
    }
}
