/*
 * Runs a three-step capture wizard: a picture of the card front, a picture of the card back, then
 * a video, with step 4 meaning done. mStep holds the current step and _lastStep the step last
 * drawn; _visibilityRefresh compares them to pick the hide mode and to send one menu request per
 * step change. Clicks go through onClick to _doStep_Action, which asks the host activity for a
 * picture or video, or to _doStep_Skip, which moves on only once the current step has a capture.
 * The host answers through onEpayActivityRequest, whose handlers store the capture, show a preview
 * and refresh.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import bg.epay.app.R;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.EpayUtils;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayWidgets;

public class DocumentScanFragment extends EpayFragment implements View.OnClickListener {

	// Request types
	public static final String TYPE_REQUEST_MENU_BACK = "documentScanFragment.menuBack";
	/**
	 * DONE and the three STEP constants are sent to the host when the step changes; MENU_BACK is
	 * the only one this fragment also accepts as an incoming request.
	 */
	public static final String TYPE_REQUEST_MENU_DONE = "documentScanFragment.menuDone";
	public static final String TYPE_REQUEST_MENU_STEP1_FRONT = "documentScanFragment.menuStep1Front";
	public static final String TYPE_REQUEST_MENU_STEP2_BACK = "documentScanFragment.menuStep2Back";
	public static final String TYPE_REQUEST_MENU_STEP3_VIDEO = "documentScanFragment.menuStep3Video";

	// Members
	private int mStep;
	/**
	 * Step that _visibilityRefresh last drew, used to tell a forward move from a back move and to
	 * send a menu request only once per change.
	 */
	private int _lastStep;
	/**
	 * Captures for steps 1 to 3; null means not yet taken, and _doStep_Skip will not leave a step
	 * whose capture is null.
	 */
	private Bitmap mStep1_CardFront;
	private Bitmap mStep2_CardBack;
	private Uri mStep3_Video;



	// Fragment callbacks
	//
	// ------------------------------------------------------------------------------
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set members
		mStep = 1;
		// Starting equal to mStep means the first refresh sends no step request and uses the
		// INVISIBLE hide mode.
		_lastStep = mStep;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Create view
		View v = inflater.inflate(R.layout.fragment_document_scan, null);
		
		// Get checked views
		View layoutStep1 = v.findViewById(R.id.layout_document_scan_step1);
		View layoutStep2 = v.findViewById(R.id.layout_document_scan_step2);
		View layoutStep3 = v.findViewById(R.id.layout_document_scan_step3);
		View layoutActions = v.findViewById(R.id.layout_document_scan_actions);
		
		// Hide accordion views
		layoutStep1.setVisibility(View.INVISIBLE);
		// All panels start hidden so the first refresh in onEpayResume animates the current one
		// in.
		layoutStep2.setVisibility(View.INVISIBLE);
		layoutStep3.setVisibility(View.INVISIBLE);
		layoutActions.setVisibility(View.INVISIBLE);
		
		// Set media controller
		MediaController mediaCtrl = new MediaController(v.getContext());
		// The controller is anchored to the step 3 preview so a recorded video can be played back
		// from it.
		VideoView videoView = (VideoView) v.findViewById(R.id.video_document_scan_step3_preview);
		mediaCtrl.setMediaPlayer(videoView);
		mediaCtrl.setAnchorView(videoView);
		videoView.setMediaController(mediaCtrl);
		
		// Ok
		return v;
	}
	
	@Override
	public void onEpayResume() {
		// Redraws the current step on every resume, including the first one after onCreateView.
		super.onEpayResume();
		// Refresh visibility
		_visibilityRefresh();
	}
	
	@Override
	public void onEpayPause() {
		super.onEpayPause();
	}
	
	@Override
	public boolean onEpayActivityRequest(Safe.Hash data) {
		// Check
		if (super.onEpayActivityRequest(data)) {
			// The base class gets the first chance at every request; only requests it rejects
			// reach the switch below.
			return true;
		}

		// Get request type
		String requestType = data.R("epayActivity.requestType", String.class);
		if (requestType == null) {
			// A request without a type is not handled here.
			return false;
		}

		// Check for supported types
		switch (requestType) {
		// A picture reply is reported as handled even when its uri is null; only a non-null uri
		// changes state.
		case "epayActivity.picTake": {
			// Get picture uri
			Uri picUri = data.R("epayActivity.requestData", Uri.class);
			// Check
			if (picUri != null) {
				_takePic_Response(picUri);
			}
			// Ok
			return true;
		}
		// A video reply follows the same pattern and is stored whatever step is current.
		case "epayActivity.videoTake": {
			// Get video uri
			Uri picUri = data.R("epayActivity.requestData", Uri.class);
			// Check
			if (picUri != null) {
				_takeVideo_Response(picUri);
			}
			// Ok
			return true;
		}
		case TYPE_REQUEST_MENU_BACK: {
			// Back from the host menu moves at most one step back; see _doStep_Back.
			_doStep_Back();
			return true;
		}
		}

		// Not supported
		return false;
	}

	
	
	
	
	
	
	
	
	
	
	// Local helpers
	//
	// ------------------------------------------------------------------------------
	
	private void _visibilityRefresh() {
		// Check
		View fragmentView = getView();
		if (fragmentView == null) {
			// No view exists before onCreateView or after the view is destroyed, so there is
			// nothing to draw.
			return;
		}

		// Get checked views
		View layoutStep1 = fragmentView.findViewById(R.id.layout_document_scan_step1);
		View layoutStep2 = fragmentView.findViewById(R.id.layout_document_scan_step2);
		View layoutStep3 = fragmentView.findViewById(R.id.layout_document_scan_step3);
		View layoutActions = fragmentView.findViewById(R.id.layout_document_scan_actions);
		View btnPic = fragmentView.findViewById(R.id.btn_document_scan_take_pic);
		View btnNext = fragmentView.findViewById(R.id.btn_document_scan_next);
		
		// Reset buttons
		btnPic.setOnClickListener(null);
		// Listeners are cleared first; each case below re-attaches only what that step allows, so
		// Next stays inactive while the step has no capture.
		btnNext.setOnClickListener(null);
		
		// Compute hide mode, part of the animation hints
		int hideVisibility = View.INVISIBLE;
		// Example: a move from 1 to 2 gives GONE, so hidden panels collapse; a move from 2 to 1,
		// or a refresh with no change, gives INVISIBLE, so they keep their space.
		if (_lastStep < mStep) { // Forward press
			hideVisibility = View.GONE;
		} else { // Can be back press
			hideVisibility = View.INVISIBLE;
		}
		
		// Process current step
		int showAnimHint = hideVisibility | 0x40;
		int hideAnimHint = hideVisibility | 0x80;
		switch (mStep) {
		// Covers step 4 and any other value: the actions row goes away and the step 3 panel stays
		// visible.
		default: // Done
			// Hide
			EpayWidgets.animateVisibility(layoutActions, View.GONE, 65, 300);
			EpayWidgets.animateVisibility(layoutStep2, View.INVISIBLE, hideAnimHint, 300);
			EpayWidgets.animateVisibility(layoutStep1, View.INVISIBLE, hideAnimHint, 300);
			// Keep last step shown
			EpayWidgets.animateVisibility(layoutStep3, View.VISIBLE, showAnimHint, 300);
			break;
		case 1: {
			// Show
			EpayWidgets.animateVisibility(layoutStep1, View.VISIBLE, showAnimHint, 300);
			// Hide
			EpayWidgets.animateVisibility(layoutStep2, View.INVISIBLE, hideAnimHint, 300);
			EpayWidgets.animateVisibility(layoutStep3, View.INVISIBLE, hideAnimHint, 300);
			
			// Check for preview
			if (mStep1_CardFront == null) {
				// Hide skip
				btnNext.setVisibility(View.GONE);
			} else {
				// Set skip
				btnNext.setVisibility(View.VISIBLE);
				// Next appears only once the front picture exists; clicking it reaches
				// _doStep_Skip through onClick.
				btnNext.setOnClickListener(this);
			}
			
			// Set pic
			btnPic.setOnClickListener(this);
			// The capture button stays active at step 1 even after a picture exists, so the
			// picture can be retaken.
			EpayWidgets.animateVisibility(layoutActions, View.VISIBLE, 66, 300);
			break;
		}
		case 2: {
			// Show
			EpayWidgets.animateVisibility(layoutStep2, View.VISIBLE, showAnimHint, 300);
			// Hide
			EpayWidgets.animateVisibility(layoutStep3, View.INVISIBLE, hideAnimHint, 300);
			EpayWidgets.animateVisibility(layoutStep1, View.INVISIBLE, hideAnimHint, 300);

			// Check for preview
			if (mStep2_CardBack == null) {
				// Hide skip
				btnNext.setVisibility(View.GONE);
			} else {
				// Set skip
				btnNext.setVisibility(View.VISIBLE);
				// Same rule as step 1, gated on the back picture.
				btnNext.setOnClickListener(this);
			}
			
			// Set pic
			btnPic.setOnClickListener(this);
			EpayWidgets.animateVisibility(layoutActions, View.VISIBLE, 66, 300);
			break;
		}
		case 3: {
			// Show
			EpayWidgets.animateVisibility(layoutStep3, View.VISIBLE, showAnimHint, 300);
			// Hide
			EpayWidgets.animateVisibility(layoutStep2, View.INVISIBLE, hideAnimHint, 300);
			EpayWidgets.animateVisibility(layoutStep1, View.INVISIBLE, hideAnimHint, 300);

			// Check for preview
			if (mStep3_Video == null) {
				// Hide skip
				btnNext.setVisibility(View.GONE);
			} else {
				// Set skip
				btnNext.setVisibility(View.VISIBLE);
				// Same rule, gated on the video; the shared capture button now triggers a video
				// request through _doStep_Action.
				btnNext.setOnClickListener(this);
			}
			
			// Set video
			btnPic.setOnClickListener(this);
			EpayWidgets.animateVisibility(layoutActions, View.VISIBLE, 66, 300);
			break;
		}
		}
		
		// Check for step change
		if (_lastStep != mStep) {
			// Make request
			switch (mStep) {
			// Values outside 1 to 4 send nothing, but _lastStep is still updated below, so a later
			// refresh with no change sends no repeat request.
			default:
				break;
			case 1:
				sendEpayFragmentRequest(TYPE_REQUEST_MENU_STEP1_FRONT);
				break;
			case 2:
				sendEpayFragmentRequest(TYPE_REQUEST_MENU_STEP2_BACK);
				break;
			case 3:
				sendEpayFragmentRequest(TYPE_REQUEST_MENU_STEP3_VIDEO);
				break;
			case 4:
				sendEpayFragmentRequest(TYPE_REQUEST_MENU_DONE);
				break;
			}
			// Set last step
			_lastStep = mStep;
		}
	}

	/**
	 * Loads the picture and stores it in the slot for the current step, then redraws. If it cannot
	 * be loaded, an error dialog is shown and nothing changes. At step 3 or later the loaded
	 * bitmap is not stored, but the refresh still runs.
	 */
	private void _takePic_Response(Uri uri) {
		// Get context
		Activity context = getActivity();
		
		// Load bitmap from file
		Bitmap bmp = EpayUtils.loadPicFromUri(context, uri, -1, -1);
		
		// Check
		if (bmp == null) {
			// Error dialog
			EpayFragments.showErrorDialog(context, R.string.error_user_pic_edit_01);
			// Bye
			return;
		}
		EpayLog.debug(EpayLog.Head.TEST,	"bitmap loaded with %s %s", bmp.getWidth(), bmp.getHeight());
		
		// Check
		View v = getView();
		// Without a view there is no preview to fill, so the loaded bitmap is dropped.
		if (v == null) {
			return;
		}
		// Process current step
		switch (mStep) {
		// Step 3 and step 4 keep no picture.
		default: // Done
			break;
		case 1:
			mStep1_CardFront = bmp;
			((ImageView)v.findViewById(R.id.img_document_scan_step1_preview)).setImageBitmap(mStep1_CardFront);
			break;
		case 2:
			mStep2_CardBack = bmp;
			((ImageView)v.findViewById(R.id.img_document_scan_step2_preview)).setImageBitmap(mStep2_CardBack);
			break;
		}
		
		// Refresh it
		_visibilityRefresh();

	}
	
	/**
	 * Stores the video uri whatever the current step is, plays it in the step 3 preview and
	 * redraws so Next can appear.
	 */
	private void _takeVideo_Response(Uri uri) {
		// Get context
		Activity context = getActivity();
		
		EpayLog.debug(EpayLog.Head.TEST,	"video uri - %s", uri);
		
		// Check
		View v = getView();
		if (v == null) {
			return;
		}
		// Set video
		mStep3_Video = uri;
		// Show it
		VideoView videoView = (VideoView)v.findViewById(R.id.video_document_scan_step3_preview);
		// Stopping first ends any earlier preview before the new uri is loaded.
		videoView.stopPlayback();
		videoView.setVideoURI(mStep3_Video);
		videoView.start();
		// Asks the VideoView surface to draw above the window so the preview is not covered by the
		// panel animations.
		videoView.setZOrderOnTop(true);
		
		// Refresh it
		_visibilityRefresh();

	}

	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	// Steps
	//
	// ------------------------------------------------------------------------------
	
	private void _doStep_Action() {
		// Process current step
		switch (mStep) {
		// Step 4 has no capture to request.
		default: // Done
			break;
		case 1:
		case 2:
			// Request picture
			sendEpayFragmentRequest("epayActivity.picTake");
			break;
		case 3:
			// Request video
			sendEpayFragmentRequest("epayActivity.videoTake");
			break;
		}
	}

	/**
	 * Moves forward only when the current step has its capture. Example: at step 3 with a video,
	 * _doStep_Skip_uploadIdentification sets mStep to 4; the refresh then sees _lastStep 3 less
	 * than 4, collapses the panels with GONE and sends MENU_DONE.
	 */
	private void _doStep_Skip() {
		// Process current step
		boolean isRefresh = true;
		switch (mStep) {
		// Nothing to advance when done, so no refresh.
		default: // Done
			isRefresh = false;
			break;
		case 1:
			// Check
			if (mStep1_CardFront == null) {
				// Bye
				return;
			}
			// Next step
			mStep = 2;
			break;
		case 2:
			// Check
			if (mStep2_CardBack == null) {
				// Bye
				return;
			}
			// Next step
			mStep = 3;
			break;
		case 3:
			// Check
			if (mStep3_Video == null) {
				// Bye
				return;
			}
			// Finish
			_doStep_Skip_uploadIdentification();
			break;
		}
		
		// Refresh
		if (isRefresh == true) {
			_visibilityRefresh();
		}
	}

	/**
	 * Steps back only from 3 to 2 or from 2 to 1. Example: going from 3 to 2 leaves _lastStep 3
	 * greater than 2, so the refresh uses INVISIBLE and sends STEP2_BACK. At step 1 or 4 nothing
	 * happens.
	 */
	private void _doStep_Back() {
		// Process current step
		boolean isRefresh = true;
		switch (mStep) {
		case 3:
			// Previous step
			mStep = 2;
			break;
		case 2:
			// Previous step
			mStep = 1;
			break;
		default: // Done
			isRefresh = false;
			break;
		}
		
		// Refresh
		if (isRefresh == true) {
			_visibilityRefresh();
		}
	}
	
	/**
	 * Logs the three captures and sets the step to 4; the caller's refresh then draws the done
	 * state.
	 */
	private void _doStep_Skip_uploadIdentification() {
		// Log data for identification
		EpayLog.debug(
				EpayLog.Head.TEST,
				"upload data - %s,%s,%s",
				mStep1_CardFront,
				mStep2_CardBack,
				mStep3_Video
				);
		
		// Set done
		mStep = 4;
	}
	
	
	
	
	
	
	
	
	
	
	
	
	// Input listener
	//
	// ------------------------------------------------------------------------------


	@Override
	public void onClick(View v) {
		// Delegate
		_onInput(v, v.getId());
	}

	/**
	 * Only the capture and Next buttons are handled; any other id is ignored.
	 */
	private void _onInput(View v, int id) {
		// Check for action button
		if (id == R.id.btn_document_scan_take_pic) {
			_doStep_Action();
		} else if (id == R.id.btn_document_scan_next) {
			_doStep_Skip();
		}
	}

}
