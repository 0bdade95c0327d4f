/*
 * Shows the signed-in user's profile picture and lets the user replace, crop, rotate, upload or
 * remove it. Tapping the preview or the action button opens a dialog menu. Take and browse ask the
 * host activity for an image, which comes back as a Uri in onEpayActivityRequest and starts
 * editing. Editing works on two bitmaps: mEditableBitmap is the source and mCurrentBitmap is the
 * clipped or rotated result. mEditingState chooses which controls _refreshEdit shows, and it stays
 * EDIT_LOADING while their animation runs. mBlockInput locks input during a network request, and a
 * finished upload or delete goes through _picUserSet into stored user data.
 */
package bg.epay.app.fragments.epay;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.communication.EpayImageCache;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.EpayUtils;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayScaleBoundsView;
import bg.epay.app.widgets.EpayWidgets;

/**
 * Acts as the click listener for every button and menu item, and as the touch listener of the
 * bounds overlay.
 */
public class ProfilePicViewFragment extends EpayFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Sent to the host by _refreshEdit when editing ends; the host may send it back, and
     * onEpayActivityRequest then treats it as a cancel press.
     */
    public static final String TYPE_REQUEST_MENU_NONE = "profilePicViewFragment.menuNone";

    /**
     * Sent to the host when the main edit controls (rotate, scale, done, cancel) are shown.
     */
    public static final String TYPE_REQUEST_MENU_MAIN = "profilePicViewFragment.menuMain";

    /**
     * Sent to the host when crop-bounds mode is shown.
     */
    public static final String TYPE_REQUEST_MENU_BOUNDS = "profilePicViewFragment.menuBounds";

    /**
     * Passed as both the maximum width and height when a picked or captured image is loaded from
     * its Uri.
     */
    public static final int PIC_MAX_DIM = 256;

    /**
     * No editing in progress; only in this state does the picture menu open.
     */
    private static final byte EDIT_NONE = 0;

    /**
     * Transient state set by _refreshEdit until its animation ends; _onInput and _refreshEdit both
     * do nothing while it is set.
     */
    private static final byte EDIT_LOADING = -1;

    /**
     * Editing the result bitmap: rotate, open bounds, finish or cancel.
     */
    private static final byte EDIT_MAIN = 1;

    /**
     * Choosing a crop rectangle over the source bitmap with the scale-bounds overlay.
     */
    private static final byte EDIT_BOUNDS = 2;

    // menu entries as triples of view id, icon and label
    private static final Object[] DIALOG_DEF = new Object[]{R.id.c_act_pic_take, R.mipmap.ic_pic_take, R.string.action_pic_take_01,
            R.id.c_act_pic_upload, R.mipmap.ic_browse, R.string.action_pic_browse_01,
            R.id.c_act_pic_edit, R.mipmap.ic_edit, R.string.action_pic_edit_01,
            R.id.c_act_pic_delete, R.mipmap.ic_delete, R.string.action_pic_delete_01};

    private View mLayoutLoading;

    private ScrollView mLayoutPicScroll;

    private View mLayoutActions;

    private View mLayoutEditActions;

    /**
     * Touch-driven crop overlay; it supplies the rectangle used to clip mEditableBitmap.
     */
    private EpayScaleBoundsView mLayoutScaleBounds;

    private ImageView mPreview;

    /**
     * Callers set the target state first and then call _refreshEdit, which switches to
     * EDIT_LOADING and puts the target back from an animation callback.
     */
    private byte mEditingState;

    /**
     * True from the start of an upload or delete request until its onFinish callback; while set,
     * clicks are dropped and onEpayResume does not fade in the picture.
     */
    private boolean mBlockInput;

    /**
     * Source image: a newly loaded Uri image, or the server picture once _refreshPreview's async
     * load succeeds; cropping, and rotation in bounds mode, work on it.
     */
    private Bitmap mEditableBitmap;

    /**
     * Edited result shown in the preview; _picEditDone uploads it from the main edit state.
     */
    private Bitmap mCurrentBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEditingState = EDIT_NONE;

        mEditableBitmap = null;

        mCurrentBitmap = null;

        mBlockInput = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_pic_view, container, false);

        mLayoutLoading = view.findViewById(R.id.layout_profile_pic_loading);
        // Stays hidden until an upload or delete request shows it.
        mLayoutLoading.setVisibility(View.INVISIBLE);

        mLayoutPicScroll = (ScrollView) view.findViewById(R.id.layout_profile_pic_scroll);
        // Made visible only by the fade in onEpayResume.
        mLayoutPicScroll.setVisibility(View.INVISIBLE);

        mLayoutScaleBounds = (EpayScaleBoundsView) view.findViewById(R.id.layout_profile_pic_edit_bounds);
        mLayoutScaleBounds.setVisibility(View.INVISIBLE);
        // Touches on the overlay go to onTouch, which forwards them to the overlay's own handler.
        mLayoutScaleBounds.setOnTouchListener(this);
        // The user can both resize and move the crop rectangle.
        mLayoutScaleBounds.setBoundingTouchHasScaling(true);
        mLayoutScaleBounds.setBoundingTouchHasTranslation(true);
        mLayoutScaleBounds.setBoundingType((byte) 0);

        mLayoutEditActions = view.findViewById(R.id.layout_profile_pic_edit_actions);
        // Starting as GONE makes the first entry into MAIN or BOUNDS take the accordion branch in
        // _refreshEdit.
        mLayoutEditActions.setVisibility(View.GONE);

        mLayoutActions = view.findViewById(R.id.layout_profile_pic_actions);
        mLayoutActions.setVisibility(View.VISIBLE);

        mPreview = (ImageView) view.findViewById(R.id.img_profile_pic_preview);
        mPreview.setOnClickListener(this);

        mLayoutEditActions.findViewById(R.id.btn_profile_pic_edit_rotate).setOnClickListener(this);
        mLayoutEditActions.findViewById(R.id.btn_profile_pic_edit_scale).setOnClickListener(this);
        mLayoutEditActions.findViewById(R.id.btn_profile_pic_edit_done).setOnClickListener(this);
        mLayoutEditActions.findViewById(R.id.btn_profile_pic_edit_cancel).setOnClickListener(this);
        mLayoutActions.findViewById(R.id.btn_profile_pic_action).setOnClickListener(this);

        // Runs once verification passes; mEditingState is still EDIT_NONE then, so _refreshEdit
        // shows the main action bar and sends TYPE_REQUEST_MENU_NONE.
        runAfterEpayVerify(new Runnable() {
            @Override
            public void run() {
                _refreshPreview();
                _refreshEdit();
            }
        });

        return view;
    }

    @Override
    public void onEpayResume() {
        super.onEpayResume();

        if (mBlockInput) {
            return;
        }

        EpayWidgets.animateVisibility(mLayoutPicScroll, View.VISIBLE,
                66, 300, 300);
    }

    @Override
    public boolean onEpayActivityRequest(Safe.Hash requestData) {
        if (super.onEpayActivityRequest(requestData)) {
            return true;
        }

        String requestType = requestData.R("epayActivity.requestType", String.class);

        if (requestType == null) {
            return false;
        }

        switch (requestType) {
            // Take and browse share one path: the returned Uri is loaded at no more than
            // PIC_MAX_DIM by PIC_MAX_DIM and editing starts; a missing Uri is consumed without any
            // action.
            case "epayActivity.picTake": // fall down to browse
            case "epayActivity.picBrowse": {
                Uri uri = requestData.R("epayActivity.requestData", Uri.class);

                if (uri != null) {
                    // If the load yields null, _picEditInitNew shows the edit error instead of
                    // starting.
                    mEditableBitmap = EpayUtils.loadPicFromUri(getActivity(), uri, PIC_MAX_DIM, PIC_MAX_DIM);
                    _picEditInitNew();
                }
                return true;
            }
            // Routed through _onInput, so it is ignored during a request or a transition; the copy
            // sent by _refreshEdit itself arrives while the state is EDIT_LOADING and is skipped.
            case TYPE_REQUEST_MENU_NONE: {
                _onInput(null, R.id.btn_profile_pic_edit_cancel);
                return true;
            }
        }
        return false;
    }

    private void _refreshPreview() {
        // Loads the stored picture URL into the preview, with the default icon used while loading
        // or when there is no user info or URL.
        UserInfo.Data info = EpayData.User.INFO.getInfo();

        String picUrl = info != null ? info.getPic() : null;

        EpayWidgets.asyncImageViewLoad(mPreview, picUrl, R.mipmap.default_user_icon, new SimpleTask.Adapter() {
            @Override
            public void onSuccess(Object... params) {
                // Keeps the downloaded picture so that the Edit menu entry can start from it;
                // until this runs, _picEditBegin reports an error.
                mEditableBitmap = (Bitmap) params[0];
            }
        });
    }

    private void _picMenu() {
        // The menu opens only when no edit is active, so a tap on the preview during editing does
        // nothing.
        if (mEditingState != EDIT_NONE) {
            return;
        }

        EpayFragments.showMainDialog(getActivity(), new SimpleTask.Inflater() {
            @Override
            public View inflate(Context context) {
                LinearLayout layParent = new LinearLayout(context);
                layParent.setOrientation(LinearLayout.VERTICAL);

                // Walks DIALOG_DEF in steps of three; the i + 2 bound skips an incomplete final
                // triple. With four entries, i takes 0, 3, 6 and 9.
                for (int i = 0; i + 2 < DIALOG_DEF.length; i += 3) {
                    // Falls back to id -1 and the plus icon if an entry has the wrong type.
                    int id = Safe.cast(DIALOG_DEF[i], Integer.class, -1);
                    int icon = Safe.cast(DIALOG_DEF[i + 1], Integer.class, R.mipmap.ic_plus);
                    String name = Common.resolveString(context, DIALOG_DEF[i + 2]);

                    View item = View.inflate(context, R.layout.item_profile_menu, null);

                    ImageView img = (ImageView) item.findViewById(R.id.img_profile_menu_icon);
                    TextView lblName = (TextView) item.findViewById(R.id.lbl_profile_menu_name);

                    img.setImageResource(icon);
                    lblName.setText(name);
                    // The action id becomes the view id, so a tap reaches the matching branch of
                    // _onInput through onClick.
                    item.setId(id);
                    item.setOnClickListener(ProfilePicViewFragment.this);

                    layParent.addView(item);
                }

                return layParent;
            }
        }, null, null, null, false);
    }

    private void _picTake() {
        // The host captures a photo and returns it as epayActivity.picTake with a Uri.
        sendEpayFragmentRequest("epayActivity.picTake");
    }

    private void _picBrowse() {
        // The host lets the user pick an image and returns it as epayActivity.picBrowse with a
        // Uri.
        sendEpayFragmentRequest("epayActivity.picBrowse");
    }

    private void _picDelete() {
        // The bitmaps are cleared at once, even when the permission check stops the removal
        // request from being sent.
        _picFinalize(null);

        mEditableBitmap = null;
        mCurrentBitmap = null;
    }

    /**
     * A non-null clip is uploaded through the pic_upload permission URL; null removes the picture
     * through pic_remove. A missing or denied permission shows an error and sends nothing. In
     * either case input is blocked and the loading overlay shown until onFinish.
     */
    private void _picFinalize(final Bitmap clip) {
        if (clip != null) {
            final UserInfo.Permission permission = EpayData.User.INFO.getPermission("pic_upload");

            if (permission == null || !permission.isAllowed()) {
                EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);

                return;
            }

            mBlockInput = true;
            EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE,
                    32, 300);

            EpayCom.Request<Safe.Hash> request = new EpayCom.Request<>(Safe.Hash.class);

            request.setMedia((byte) 2);
            request.setUrl(permission.getUrl());
            // The bitmap is sent under the key PIC.
            request.setData(new Safe.Hash("PIC", clip));
            request.setListener(new EpayCom.Adapter<Safe.Hash>() {

                @Override
                public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                    final Safe.Hash res = request.getResponse();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When the response carries an error, its dialog is shown and the
                            // stored user info is left unchanged.
                            if (EpayFragments.showComResponseErrorDialog(getActivity(), res)) {
                                return;
                            }

                            // The new picture URL is read from the response's userinfo hash.
                            _picUserSet(res.T("userinfo").R("PIC", String.class));
                        }
                    });
                }

                @Override
                public void onError(EpayCom.Request<Safe.Hash> request) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The codes 01 and 02 tell an upload failure from a removal failure in
                            // the same message.
                            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "01"));
                        }
                    });
                }

                @Override
                public void onFinish(EpayCom.Request<Safe.Hash> request) {
                    // Input is unblocked first; only the overlay hide goes to the UI thread.
                    mBlockInput = false;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE,
                                    32, 300);
                        }
                    });
                }
            });
            request.setSync(getEpaySync());

            EpayCom.send(request);
        } else {
            UserInfo.Permission permission = EpayData.User.INFO.getPermission("pic_remove");

            if (permission == null || !permission.isAllowed()) {
                EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);

                return;
            }

            mBlockInput = true;
            EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE,
                    32, 300);

            EpayCom.Request<Safe.Hash> request = new EpayCom.Request<>(Safe.Hash.class);

            request.setUrl(permission.getUrl());
            // Removal sends no payload; the permission URL alone identifies the action.
            request.setData(null);
            request.setListener(new EpayCom.Adapter<Safe.Hash>() {

                @Override
                public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A successful removal stores a null URL, so the preview falls back to
                            // the default icon.
                            _picUserSet(null);
                        }
                    });
                }

                @Override
                public void onError(EpayCom.Request<Safe.Hash> request) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "02"));
                        }
                    });
                }

                @Override
                public void onFinish(EpayCom.Request<Safe.Hash> request) {
                    mBlockInput = false;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE,
                                    32, 300);
                        }
                    });
                }
            });
            request.setSync(getEpaySync());

            EpayCom.send(request);
        }
    }

    /**
     * Expects user info to be present; it is changed in place and synced into user data.
     */
    private void _picUserSet(String picUrl) {
        UserInfo.Data info = EpayData.User.INFO.getInfo();

        info.changePic(picUrl);
        EpayData.User.DATA.sync(info);

        // Clears the cached user image and the cache entry for info.getPic(), read after changePic
        // so it is the new URL, so that neither shows the old picture.
        EpayData.User.DATA.setUserImage(null, 0);
        EpayImageCache.dropImage(info.getPic());
        // ORs in flag 4 so that any save flags already set are kept.
        EpayData.App.save |= 4;

        _refreshPreview();

        // Asks the navigation activity to refresh, so its copy of the user picture is updated.
        sendEpayFragmentRequest("epayNavigationActivity.requestNavRefresh");
    }

    private void _refreshEdit() {
        // Placeholder only; each path of the first switch either assigns newState or returns.
        byte newState = -100;

        switch (mEditingState) {
            case EDIT_NONE:
                newState = EDIT_NONE;
                break;
            case EDIT_LOADING:
                return;
            case EDIT_MAIN:
                newState = EDIT_MAIN;
                break;
            case EDIT_BOUNDS:
                newState = EDIT_BOUNDS;
                break;
            default:
                return;
        }

        // Locks input and further refreshes until the matching animation callback puts the target
        // state back.
        mEditingState = EDIT_LOADING;

        switch (newState) {
            case EDIT_NONE:
                // Ending an edit: the main action bar returns, the overlay hides and the edit bar
                // collapses; the state becomes EDIT_NONE when the collapse ends.
                EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE,
                        66, 300);
                EpayWidgets.animateVisibility(mLayoutScaleBounds, View.INVISIBLE,
                        32, 0);
                EpayWidgets.animateVisibility(mLayoutEditActions, View.GONE,
                        96, 300,
                        0, new EpayWidgets.AnimationAdapter() {
                            @Override
                            public void onAnimationEnd(Animation anim) {
                                mEditingState = EDIT_NONE;
                            }
                        });

                sendEpayFragmentRequest(TYPE_REQUEST_MENU_NONE);
                break;
            case EDIT_MAIN:
                // In main edit mode all four edit buttons are shown.
                final View btnRotate = mLayoutEditActions.findViewById(R.id.btn_profile_pic_edit_rotate);
                final View btnScale = mLayoutEditActions.findViewById(R.id.btn_profile_pic_edit_scale);
                final View btnDone = mLayoutEditActions.findViewById(R.id.btn_profile_pic_edit_done);
                final View btnCancel = mLayoutEditActions.findViewById(R.id.btn_profile_pic_edit_cancel);

                EpayWidgets.animateVisibility(mLayoutActions, View.GONE,
                        65, 300);
                EpayWidgets.animateVisibility(mLayoutScaleBounds, View.INVISIBLE,
                        32, 0);

                // If the edit bar is GONE (first entry), it is opened with an accordion; if it is
                // VISIBLE (moving from another edit mode), it is faded out, the buttons are
                // swapped and it is faded back in.
                int actionsVisibility = mLayoutEditActions.getVisibility();

                final Runnable viewShow = new Runnable() {

                    @Override
                    public void run() {
                        btnRotate.setVisibility(View.VISIBLE);

                        btnScale.setVisibility(View.VISIBLE);

                        btnDone.setVisibility(View.VISIBLE);

                        btnCancel.setVisibility(View.VISIBLE);
                    }
                };

                if (actionsVisibility == View.GONE) {
                    // Marked INVISIBLE before the accordion opens it, with the buttons already
                    // set.
                    mLayoutEditActions.setVisibility(View.INVISIBLE);

                    viewShow.run();

                    EpayWidgets.accordionView((ViewGroup) mLayoutEditActions, true, 98, 300, 150, 300, new EpayWidgets.AnimationAdapter() {

                        @Override
                        public void onAnimationEnd(Animation anim) {
                            mEditingState = EDIT_MAIN;
                        }
                    });
                } else if (actionsVisibility == View.VISIBLE) {
                    // The button swap runs when this hide animation ends.
                    EpayWidgets.animateVisibility(mLayoutEditActions, View.INVISIBLE, 96, 300, 0, new EpayWidgets.AnimationAdapter() {

                        @Override
                        public void onAnimationEnd(Animation anim) {
                            viewShow.run();
                        }
                    });
                    // Started right after the hide; its end puts back EDIT_MAIN.
                    EpayWidgets.animateVisibility(mLayoutEditActions, View.VISIBLE, 96, 300, 0, new EpayWidgets.AnimationAdapter() {

                        @Override
                        public void onAnimationEnd(Animation anim) {
                            mEditingState = EDIT_MAIN;
                        }
                    });
                } else {
                    EpayLog.error(EpayLog.Head.DEFAULT, "editing state called as MAIN while vis was invalid - may cause bugs!");
                }

                sendEpayFragmentRequest(TYPE_REQUEST_MENU_MAIN);
                break;
            case EDIT_BOUNDS:
                final View btnRotate2 = mLayoutEditActions.findViewById(R.id.btn_profile_pic_edit_rotate);
                final View btnScale2 = mLayoutEditActions.findViewById(R.id.btn_profile_pic_edit_scale);
                final View btnDone2 = mLayoutEditActions.findViewById(R.id.btn_profile_pic_edit_done);
                final View btnCancel2 = mLayoutEditActions.findViewById(R.id.btn_profile_pic_edit_cancel);

                // Bounds mode hides the main action bar and shows the crop overlay over the source
                // image.
                EpayWidgets.animateVisibility(mLayoutActions, View.GONE,
                        65, 300);
                EpayWidgets.animateVisibility(mLayoutScaleBounds, View.VISIBLE,
                        32, 300);

                int actionsVisibility2 = mLayoutEditActions.getVisibility();

                final Runnable viewShow2 = new Runnable() {

                    @Override
                    public void run() {
                        btnRotate2.setVisibility(View.VISIBLE);

                        // Scale is hidden because bounds mode is already active; done applies the
                        // crop, and cancel leaves it.
                        btnScale2.setVisibility(View.GONE);

                        btnDone2.setVisibility(View.VISIBLE);

                        btnCancel2.setVisibility(View.VISIBLE);
                    }
                };

                if (actionsVisibility2 == View.GONE) {
                    mLayoutEditActions.setVisibility(View.INVISIBLE);

                    viewShow2.run();

                    EpayWidgets.accordionView((ViewGroup) mLayoutEditActions, true, 98, 300, 150, 300, new EpayWidgets.AnimationAdapter() {

                        @Override
                        public void onAnimationEnd(Animation anim) {
                            mEditingState = EDIT_BOUNDS;
                        }
                    });
                } else if (actionsVisibility2 == View.VISIBLE) {
                    EpayWidgets.animateVisibility(mLayoutEditActions, View.INVISIBLE, 96, 300, 0, new EpayWidgets.AnimationAdapter() {

                        @Override
                        public void onAnimationEnd(Animation anim) {
                            viewShow2.run();
                        }
                    });
                    EpayWidgets.animateVisibility(mLayoutEditActions, View.VISIBLE, 96, 300, 0, new EpayWidgets.AnimationAdapter() {

                        @Override
                        public void onAnimationEnd(Animation anim) {
                            mEditingState = EDIT_BOUNDS;
                        }
                    });
                } else {
                    EpayLog.error(EpayLog.Head.DEFAULT, "editing state called as BOUNDS while vis was invalid - may cause bugs!");
                }

                sendEpayFragmentRequest(TYPE_REQUEST_MENU_BOUNDS);
                break;
        }
    }

    private void _picEditPreview(Bitmap preview) {
        // Null falls back to the default icon.
        if (preview == null) {
            mPreview.setImageResource(R.mipmap.default_user_icon);
        } else {
            mPreview.setImageBitmap(preview);
        }

        // Refreshes the overlay's rectangle after the displayed image changes.
        mLayoutScaleBounds.invalidateBoundingRect();
    }

    private void _picEditInitNew() {
        // Entry for a freshly taken or picked image; null means the Uri load failed.
        if (mEditableBitmap == null) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_user_pic_edit_01);
        } else {
            mEditingState = EDIT_MAIN;

            // The bounds are reset before the first clip so that it uses the default rectangle,
            // then reset again so that a later bounds session starts fresh.
            mLayoutScaleBounds.resetBoundingScale();

            // Source and target sizes are both the bitmap's own, so for a 256x192 image the call
            // is getRescaledBoundingRect(256, 192, 256, 192).
            mCurrentBitmap = EpayUtils.clipBitmap(mEditableBitmap, mLayoutScaleBounds.getRescaledBoundingRect(
                    mEditableBitmap.getWidth(), mEditableBitmap.getHeight(), mEditableBitmap.getWidth(), mEditableBitmap.getHeight()));

            mLayoutScaleBounds.resetBoundingScale();

            _picEditPreview(mCurrentBitmap);
            _refreshEdit();
        }
    }

    private void _picEditBegin() {
        // Edits the downloaded server picture; it is null until that download succeeds.
        if (mEditableBitmap == null) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_user_pic_edit_01);
        } else {
            mEditingState = EDIT_MAIN;

            // No clip is applied, so the result starts as the same bitmap object as the source.
            mCurrentBitmap = mEditableBitmap;

            _picEditPreview(mEditableBitmap);
            _refreshEdit();
        }
    }

    private void _picEditRotate() {
        // Each press turns 90 degrees, so four presses return to the start; nothing happens
        // outside MAIN and BOUNDS.
        switch (mEditingState) {
            case EDIT_LOADING:
                return;
            case EDIT_MAIN:
                mCurrentBitmap = EpayUtils.rotateBitmap(mCurrentBitmap, 90f);

                _picEditPreview(mCurrentBitmap);
                break;
            case EDIT_BOUNDS:
                // In bounds mode the source turns, and that turn persists even if the bounds step
                // is cancelled.
                mEditableBitmap = EpayUtils.rotateBitmap(mEditableBitmap, 90f);

                _picEditPreview(mEditableBitmap);
                break;
        }
    }

    private void _picEditScale() {
        // Only from main edit mode with a result bitmap to return to.
        if (mEditingState != EDIT_MAIN || mCurrentBitmap == null) {
            return;
        }

        mEditingState = EDIT_BOUNDS;

        // Bounds mode shows the whole source, not the current result, so the crop is taken over
        // it.
        _picEditPreview(mEditableBitmap);
        _refreshEdit();
    }

    private void _picEditDone() {
        switch (mEditingState) {
            case EDIT_LOADING:
                return;
            case EDIT_MAIN:
                // The state and source are cleared before the upload starts; the result is dropped
                // after being passed in, so editing ends even if the permission check stops the
                // upload.
                mEditingState = EDIT_NONE;

                mEditableBitmap = null;

                _picFinalize(mCurrentBitmap);

                mCurrentBitmap = null;

                _refreshEdit();
                break;
            case EDIT_BOUNDS:
                mEditingState = EDIT_MAIN;

                // The overlay rectangle, scaled to the source's width and height, cuts the new
                // result, and the state returns to MAIN.
                mCurrentBitmap = EpayUtils.clipBitmap(mEditableBitmap,
                        mLayoutScaleBounds.getRescaledBoundingRect(mEditableBitmap.getWidth(), mEditableBitmap.getHeight()));

                _picEditPreview(mCurrentBitmap);
                _refreshEdit();
                break;
        }
    }

    private void _picEditCancel() {
        switch (mEditingState) {
            case EDIT_LOADING:
                return;
            case EDIT_MAIN:
                // Drops both bitmaps and reloads the server picture, whose success callback fills
                // mEditableBitmap again.
                mEditingState = EDIT_NONE;

                mEditableBitmap = null;
                mCurrentBitmap = null;

                _refreshPreview();
                _refreshEdit();
                break;
            case EDIT_BOUNDS:
                // Returns to MAIN showing the earlier result; the rectangle from this bounds
                // session is discarded.
                mEditingState = EDIT_MAIN;

                _picEditPreview(mCurrentBitmap);
                _refreshEdit();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by view id, which for menu items is the id taken from DIALOG_DEF.
        _onInput(v, v.getId());
    }

    private void _onInput(View v, int id) {
        // Drops input while a request is in flight or a transition animation is running.
        if (mBlockInput || mEditingState == EDIT_LOADING) {
            EpayLog.debug(EpayLog.Head.DEFAULT, "pic click skipped - input is blocked");

            return;
        }

        // The main dialog is dismissed before dispatch, so a menu tap also closes the menu; an
        // unknown id only dismisses it.
        EpayFragments.dismissMainDialog(getActivity());

        if (id == R.id.img_profile_pic_preview || id == R.id.btn_profile_pic_action) {
            _picMenu();
        } else if (id == R.id.c_act_pic_take) {
            _picTake();
        } else if (id == R.id.c_act_pic_upload) {
            _picBrowse();
        } else if (id == R.id.c_act_pic_edit) {
            _picEditBegin();
        } else if (id == R.id.c_act_pic_delete) {
            _picDelete();
        } else if (id == R.id.btn_profile_pic_edit_rotate) {
            _picEditRotate();
        } else if (id == R.id.btn_profile_pic_edit_scale) {
            _picEditScale();
        } else if (id == R.id.btn_profile_pic_edit_done) {
            _picEditDone();
        } else if (id == R.id.btn_profile_pic_edit_cancel) {
            _picEditCancel();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // In bounds mode the scroll view is told not to intercept, so drags resize or move the
        // crop instead of scrolling.
        if (mEditingState == EDIT_BOUNDS) {
            mLayoutPicScroll.requestDisallowInterceptTouchEvent(true);
        }
        // The event is always forwarded, and the overlay's return value decides whether it is
        // consumed.
        return mLayoutScaleBounds.handleTouchEvent(event);
    }
}
