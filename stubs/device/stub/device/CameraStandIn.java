// Stand-in for the phone's cameras, which the machine lacks: Robolectric's camera shadow, with a back
// camera and a front one, whose preview shows a picture in front of the lens as the NV21 frames the
// hardware delivers, and a preview surface that the system creates after the screen resumes and that
// has the size of its view (Robolectric's surface has none). Used with
// @Config(shadows = {CameraStandIn.Lens.class, CameraStandIn.Preview.class}).
package stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

public final class CameraStandIn
{
	private CameraStandIn() {}

	/** The phone has a back camera (id 0) and a front camera (id 1), both mounted at 90/270 degrees. */
	public static void install()
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		OPEN.clear();
	}

	/** The user allows the app to use the camera. */
	public static void allow()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	private static final List<Lens> OPEN = Collections.synchronizedList(new ArrayList<>());

	/** The camera whose preview is running (the last opened), or null. */
	public static Camera previewing()
	{
		synchronized (OPEN)
		{
			for (int i = OPEN.size() - 1; i >= 0; i--)
				if (!OPEN.get(i).isReleased() && OPEN.get(i).isPreviewing())
					return OPEN.get(i).camera;
		}
		return null;
	}

	/** Id of the camera whose preview is running, or -1. */
	public static int previewingId()
	{
		Camera c = previewing();
		return c == null ? -1 : OPEN.stream().filter(l -> l.camera == c).findFirst().get().cameraId;
	}

	/**
	 * A QR code holding the text is held in front of the running camera: one preview frame of the
	 * preview size set by the app, the code in its middle, is delivered. False when no preview runs.
	 */
	public static boolean showQr(String text)
	{
		Camera c = previewing();
		if (c == null)
			return false;
		Camera.Size size = c.getParameters().getPreviewSize();
		int w = size.width, h = size.height, side = Math.min(w, h) * 3 / 5;
		BitMatrix code;
		try
		{
			code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side, Map.of(EncodeHintType.MARGIN, 1));
		}
		catch (WriterException e)
		{
			throw new IllegalArgumentException(e);
		}
		// NV21: the luminance plane (a light background), then the interleaved chroma (grey)
		byte[] frame = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(frame, 0, w * h, (byte) 220);
		java.util.Arrays.fill(frame, w * h, frame.length, (byte) 128);
		int left = (w - code.getWidth()) / 2, top = (h - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++)
			for (int x = 0; x < code.getWidth(); x++)
				frame[(top + y) * w + left + x] = code.get(x, y) ? (byte) 20 : (byte) 235;
		shadowOf(c).invokePreviewCallback(frame);
		return true;
	}

	/** The camera shadow, keeping the cameras that the app opened. */
	@Implements(Camera.class)
	public static class Lens extends ShadowCamera
	{
		private Camera camera;
		private int cameraId;

		@Implementation
		protected static Camera open(int cameraId)
		{
			Camera c = ShadowCamera.open(cameraId);
			Lens lens = Shadow.extract(c);
			lens.camera = c;
			lens.cameraId = cameraId;
			OPEN.add(lens);
			return c;
		}
	}

	/** The preview surface: created by the system once the screen shows, with its view's size. */
	@Implements(SurfaceView.class)
	public static class Preview extends ShadowSurfaceView
	{
		@RealObject
		private SurfaceView view;
		private Holder holder;

		@Override
		@Implementation
		protected SurfaceHolder getHolder()
		{
			if (holder == null)
				holder = new Holder(view);
			return holder;
		}
	}

	static final class Holder extends ShadowSurfaceView.FakeSurfaceHolder
	{
		private final SurfaceView view;

		Holder(SurfaceView view)
		{
			this.view = view;
		}

		@Override
		public void addCallback(SurfaceHolder.Callback callback)
		{
			super.addCallback(callback);
			view.post(() -> {
				if (getCallbacks().contains(callback))
					callback.surfaceCreated(this);
			});
		}

		@Override
		public Rect getSurfaceFrame()
		{
			return new Rect(0, 0, view.getWidth(), view.getHeight());
		}
	}
}
