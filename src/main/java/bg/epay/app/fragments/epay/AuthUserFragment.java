/*
 * Runs an authentication dialog that steps through a chosen routine of (mode, atom) pairs. The
 * mode is PIN, fingerprint or EP card over NFC, and the atom is check, encrypt, decrypt or login
 * of the selected user's token. __replayStep and __nextStep load the current pair, and _refreshUI
 * picks the input to offer; _refreshUI_Action then stops the other two listeners and starts that
 * one. Each listener's success path builds a Cipher and hands it to _checkFinal, _encryptFinal or
 * _decryptFinal, which advance, replay or fail the routine, with an encrypted token kept in memory
 * until __finalStep stores it. onCreateView must read the arguments and build the PIN widget
 * before onEpayResume replays the current step, and onEpayPause stops every listener.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.UserData;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.hardware.EpayFingerprint;
import bg.epay.app.hardware.EpayHardware;
import bg.epay.app.hardware.EpayNFC;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayCiphers;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayWidgets;

import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Answers clicks and long clicks on the mode buttons and on the profile tiles itself, and reports
 * its outcome to the host through sendEpayFragmentRequest with the TYPE_REQUEST_* strings.
 */
public class AuthUserFragment extends EpayFragment implements View.OnClickListener, View.OnLongClickListener
{
    /**
     * Six-digit PIN pad that fills a char buffer from its own buttons or from a hidden EditText
     * fed by the soft keyboard, shows filled slots as '*', and runs its callback once all six are
     * entered.
     */
    public static final class Widget
    {
        /**
         * The input code below compares against a literal 6, so it must be changed too if this
         * size changes.
         */
        public static final int PIN_SIZE = 6;
        public static final char DISPLAY_CHAR_EMPTY = ' ';
        public static final char DISPLAY_CHAR_FILL = '*';
        
        /**
         * Layout that holds the six labels, the hidden text field and the buttons; every lookup in
         * this class goes through it.
         */
        private View mRoot;
        /**
         * When false, every digit, delete and keyboard request is dropped; the fragment also reads
         * it to block its own clicks during login.
         */
        private boolean mActive;
        /**
         * Six slots, each a digit or ' ', which marks an empty slot both here and in _updatePin.
         */
        private char[] mPin;
        /**
         * Next slot to fill, from 0 to 6; 6 means the buffer is full and validation is due.
         */
        private int mIndex;
        /**
         * Run from _validatePin when the sixth digit arrives; null means a full PIN is ignored.
         */
        private Runnable mCallback;
        
        public void setCallback(Runnable callback) { mCallback = callback; }
        
        /**
         * Also enables or disables the hidden text field, so the soft keyboard stops feeding
         * digits while input is blocked.
         */
        public void setActive(boolean active)
        {
            mActive = active;
            mRoot.findViewById(R.id.txf_pin_dummy).setEnabled(mActive);
        }
        public boolean isActive() { return mActive; }
        
        /**
         * Copies each character of the string into the buffer from slot 0 and moves the cursor to
         * its length, so a shorter string leaves the later slots as they were.
         */
        @Deprecated
        public void setPin(String pin)
        {
            int len = pin.length();
            for(int i = 0; i < len; i++)
                mPin[i] = pin.charAt(i);
            mIndex = len;
            
            _updatePin();
        }
        /**
         * Returns all six slots, so an incomplete PIN comes back with trailing spaces, for example
         * "12    " after two digits.
         */
        public String getPin()
        {
            return new String(mPin);
        }
        
        /**
         * Focuses the hidden field so the keyboard's key presses reach the text watcher set up in
         * _initDummy; 300 is passed through to the helper.
         */
        public void showKeyboard()
        { EpayWidgets.showSoftKeyboard(mRoot.findViewById(R.id.txf_pin_dummy), 300); }
        public void hideKeyboard()
        { EpayWidgets.hideSoftKeyboard(mRoot.findViewById(R.id.txf_pin_dummy)); }
        
        /**
         * Blanks every slot and rewinds the cursor, then redraws so no earlier digit stays
         * visible.
         */
        public void clearPin()
        {
            mPin[0] = ' ';
            mPin[1] = ' ';
            mPin[2] = ' ';
            mPin[3] = ' ';
            mPin[4] = ' ';
            mPin[5] = ' ';
            mIndex = 0;
            
            _updatePin();
        }
        
        /**
         * Redraws the six labels from the buffer, never showing the digits themselves, only the
         * fill or the empty char.
         */
        private void _updatePin()
        {
            TextView lbl_pin1 = mRoot.findViewById(R.id.lbl_pin_1);
            TextView lbl_pin2 = mRoot.findViewById(R.id.lbl_pin_2);
            TextView lbl_pin3 = mRoot.findViewById(R.id.lbl_pin_3);
            TextView lbl_pin4 = mRoot.findViewById(R.id.lbl_pin_4);
            TextView lbl_pin5 = mRoot.findViewById(R.id.lbl_pin_5);
            TextView lbl_pin6 = mRoot.findViewById(R.id.lbl_pin_6);
            
            // A display copy lets each label take its one char with setText(char[], start, length)
            // without touching the real digits.
            char[] temp = new char[Widget.PIN_SIZE];
            for(int i = 0; i < Widget.PIN_SIZE; i++)
                temp[i] = (mPin[i] == ' ') ? Widget.DISPLAY_CHAR_EMPTY : Widget.DISPLAY_CHAR_FILL;
            
            lbl_pin1.setText(temp, 0, 1);
            lbl_pin2.setText(temp, 1, 1);
            lbl_pin3.setText(temp, 2, 1);
            lbl_pin4.setText(temp, 3, 1);
            lbl_pin5.setText(temp, 4, 1);
            lbl_pin6.setText(temp, 5, 1);
        }
        
        /**
         * Hands the full PIN to the owner; the callback reads it through getPin.
         */
        private void _validatePin()
        {
            if(mCallback != null)
                mCallback.run();
        }
        
        /**
         * Central input handler for the pad buttons, the delete key and the hidden keyboard; the
         * button view is unused and callers pass null.
         */
        private void _onInput(View button, int id)
        {
            // Blocked while the fragment runs a login, so digits cannot pile up during the network
            // call.
            if(!mActive)
            {
                EpayLog.debug(EpayLog.Head.SYS_SECURITY, "pin widget click skipped - input is blocked");
                return;
            }
            
            // Each digit is only stored while a slot is free, so a seventh press is dropped;
            // delete only steps back when a digit exists.
            if(id == R.id.btn_pin_1)
            { if(mIndex < 6) mPin[mIndex++] = '1'; }
            else if(id == R.id.btn_pin_2)
            { if(mIndex < 6) mPin[mIndex++] = '2'; }
            else if(id == R.id.btn_pin_3)
            { if(mIndex < 6) mPin[mIndex++] = '3'; }
            else if(id == R.id.btn_pin_4)
            { if(mIndex < 6) mPin[mIndex++] = '4'; }
            else if(id == R.id.btn_pin_5)
            { if(mIndex < 6) mPin[mIndex++] = '5'; }
            else if(id == R.id.btn_pin_6)
            { if(mIndex < 6) mPin[mIndex++] = '6'; }
            else if(id == R.id.btn_pin_7)
            { if(mIndex < 6) mPin[mIndex++] = '7'; }
            else if(id == R.id.btn_pin_8)
            { if(mIndex < 6) mPin[mIndex++] = '8'; }
            else if(id == R.id.btn_pin_9)
            { if(mIndex < 6) mPin[mIndex++] = '9'; }
            else if(id == R.id.btn_pin_0)
            { if(mIndex < 6) mPin[mIndex++] = '0'; }
            else if(id == R.id.btn_pin_del)
            { if(mIndex > 0) mPin[--mIndex] = ' '; }
            else if(id == R.id.c_act_back)
            { showKeyboard(); }
            
            // Fires on every input while the buffer is full, so if the callback leaves the cursor
            // at 6 the next key runs it again.
            if(mIndex >= 6)
                _validatePin();
            
            // Redrawn after the callback because the fragment's callback clears the pin; drawing
            // now shows that empty state instead of six stars.
            _updatePin();
        }
        /**
         * Wires two input paths: tapping the pad area re-opens the keyboard, and text typed into
         * the hidden field is replayed as pad presses.
         */
        private void _initDummy()
        {
            // Uses the c_act_back id, which _onInput treats as a request to show the soft
            // keyboard.
            mRoot.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { _onInput(null, R.id.c_act_back); } });
            // Field is kept only as an input sink; its own text is not read back as the PIN.
            EditText dummy = mRoot.findViewById(R.id.txf_pin_dummy);
            dummy.addTextChangedListener(new EpayWidgets.TextAdapter() { @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Net change of the edit: before characters at start were replaced by count new
                // ones. Typing "5" gives count 1, before 0, change 1; one backspace gives count 0,
                // before 1, change -1.
                int change = count - before;
                // Each removed character becomes one delete on the pad, so the pad's cursor
                // follows the field's length.
                if(change < 0)
                {
                    // removal
                    for(int i = 0; i < -change; i++)
                        _onInput(null, R.id.btn_pin_del);
                }
                else
                {
                    // addition
                    for(int i = 0; i < change; i++)
                    {
                        // Reads only the newly inserted characters starting at start; any
                        // character other than 0-9 is ignored.
                        switch(s.charAt(start + i))
                        {
                            case '0': _onInput(null, R.id.btn_pin_0); break;
                            case '1': _onInput(null, R.id.btn_pin_1); break;
                            case '2': _onInput(null, R.id.btn_pin_2); break;
                            case '3': _onInput(null, R.id.btn_pin_3); break;
                            case '4': _onInput(null, R.id.btn_pin_4); break;
                            case '5': _onInput(null, R.id.btn_pin_5); break;
                            case '6': _onInput(null, R.id.btn_pin_6); break;
                            case '7': _onInput(null, R.id.btn_pin_7); break;
                            case '8': _onInput(null, R.id.btn_pin_8); break;
                            case '9': _onInput(null, R.id.btn_pin_9); break;
                        }
                    }
                }
            } });
        }
        
        /**
         * Starts active with no callback and an empty buffer; the owner sets the callback when it
         * starts listening.
         */
        public Widget(View root)
        {
            mRoot = root;
            mCallback = null;
            mActive = true;
            mPin = new char[PIN_SIZE];
            mIndex = 0;
            
            // Fills with the same ' ' that clearPin and _updatePin use as the empty marker.
            for(int i = 0; i < PIN_SIZE; i++)
                mPin[i] = DISPLAY_CHAR_EMPTY;
            
            // Listeners must be attached before first use, and the first draw shows six empty
            // slots.
            _initDummy();
            _updatePin();
        }
    }
    
    /**
     * Boolean argument read into mCreateNewKey and passed to the keystore cipher when fingerprint
     * encrypts.
     */
    public static final String KEY_ARG_BOOLEAN_NEW_KEY = "authUserFragment.requestNewKey";
    @Deprecated
    public static final String KEY_ALIAS_CONFIRM = "epayKeyConfirm";
    /**
     * Base name of the keystore key used for fingerprint login; _buildUserSecretKeyAlias appends
     * the user's KIN to it.
     */
    public static final String KEY_ALIAS_LOGIN = "epayKeyLogin";
    /**
     * Byte argument picking one of the ROUTINE_* values below; a missing argument falls back to
     * ROUTINE_UNKNOWN.
     */
    public static final String KEY_ARG_BYTE_AUTH_ROUTINE = "authUserFragment.authRoutine";
    /**
     * The four requests sent to the host: routine completed, failed, add a new user, and kick the
     * user out.
     */
    public static final String TYPE_REQUEST_DONE = "authUserFragment.done";
    public static final String TYPE_REQUEST_FAIL = "authUserFragment.fail";
    public static final String TYPE_REQUEST_NEWU = "authUserFragment.newUser";
    public static final String TYPE_REQUEST_KICK = "authUserFragment.kick";
    
    /**
     * Keys into ROUTINES; a value without an entry, like ROUTINE_UNKNOWN which maps to null, makes
     * the step methods send a fail request.
     */
    public static final byte ROUTINE_UNKNOWN        = 0x00;
    public static final byte ROUTINE_CHANGE_PIN     = 0x01;
    public static final byte ROUTINE_SELECT_PIN     = 0x02;
    public static final byte ROUTINE_CHANGE_FP      = 0x03;
    public static final byte ROUTINE_CHANGE_EPCARD  = 0x05;
    public static final byte ROUTINE_CHECK_TOKEN    = 0x61;
    public static final byte ROUTINE_DECRYPT_TOKEN  = 0x62;
    public static final byte ROUTINE_DYNAMIC_LOGIN  = 0x63;
    
    // each routine is a sequence of [mode, atom] pairs, one pair per step
    private static final SparseArray<byte[]> ROUTINES = new SparseArray<>();
    static
    {
        // Qualified names let this block use MODE_* and ATOM_* declared further down; as constant
        // variables their values are inlined, so none reads as zero here.
        ROUTINES.append(ROUTINE_UNKNOWN, null);
        // Change PIN: check the old PIN, encrypt with the new one, then check that new PIN against
        // the token just encrypted in memory before the final step stores it.
        ROUTINES.append(ROUTINE_CHANGE_PIN, new byte[] {AuthUserFragment.MODE_PIN, AuthUserFragment.ATOM_CHECK, AuthUserFragment.MODE_PIN, AuthUserFragment.ATOM_ENCRYPT, AuthUserFragment.MODE_PIN, AuthUserFragment.ATOM_CHECK});
        ROUTINES.append(ROUTINE_SELECT_PIN, new byte[] {AuthUserFragment.MODE_PIN, AuthUserFragment.ATOM_ENCRYPT, AuthUserFragment.MODE_PIN, AuthUserFragment.ATOM_CHECK});
        // Changing fingerprint or EP card first checks the PIN, then encrypts the token with the
        // new factor.
        ROUTINES.append(ROUTINE_CHANGE_FP, new byte[] {AuthUserFragment.MODE_PIN, AuthUserFragment.ATOM_CHECK, AuthUserFragment.MODE_FP, AuthUserFragment.ATOM_ENCRYPT});
        ROUTINES.append(ROUTINE_CHANGE_EPCARD, new byte[] {AuthUserFragment.MODE_PIN, AuthUserFragment.ATOM_CHECK, AuthUserFragment.MODE_EPCARD, AuthUserFragment.ATOM_ENCRYPT});
        
        // MODE_UNKNOWN leaves the mode to _refreshUI, which picks from the user's settings and the
        // last prioritized mode.
        ROUTINES.append(ROUTINE_CHECK_TOKEN, new byte[] {AuthUserFragment.MODE_UNKNOWN, AuthUserFragment.ATOM_CHECK});
        ROUTINES.append(ROUTINE_DECRYPT_TOKEN, new byte[] {AuthUserFragment.MODE_UNKNOWN, AuthUserFragment.ATOM_DECRYPT});
        ROUTINES.append(ROUTINE_DYNAMIC_LOGIN, new byte[] {AuthUserFragment.MODE_UNKNOWN, AuthUserFragment.ATOM_LOGIN});
    }
    
    /**
     * Mode values double as indexes into the modes and icons arrays, so they must stay below
     * NUM_MODES.
     */
    private static final byte MODE_UNKNOWN      = 0x00;
    private static final byte MODE_PIN          = 0x01;
    private static final byte MODE_FP           = 0x02;
    private static final byte MODE_EPCARD       = 0x03;
    private static final int  NUM_MODES         = 4;
    
    /**
     * Atoms decide which final step runs after a successful input and which prompt text is shown.
     */
    private static final byte ATOM_CHECK        = 0x01;
    private static final byte ATOM_ENCRYPT      = 0x02;
    private static final byte ATOM_DECRYPT      = 0x03;
    private static final byte ATOM_LOGIN        = 0x04;
    
    /**
     * A PIN check or PIN-mode login failing this many times in a row sends the kick request.
     */
    private static final int MAX_WRONG_PINS = 3;
    /**
     * Static, so the count lasts across instances of this fragment and is only reset by a pass or
     * by a kick.
     */
    private static int CURR_WRONG_PINS = 0;
    
    /**
     * Progress bar shown during the network login in _loginBegin.
     */
    private View _loadingView;
    private Widget _pinWidget;
    /**
     * One flag per input source makes each start a no-op when already listening and each stop a
     * no-op when not, so hardware listeners are never started twice.
     */
    private boolean _isListeningPin;
    private boolean _isListeningFp;
    private boolean _isListeningEPCard;
    
    /**
     * Step position inside the routine; the pair for step n sits at indexes 2n and 2n + 1.
     */
    private byte  mRoutine;
    private boolean mCreateNewKey; // for FP startup
    private byte  mStep; // routine step (total steps depend on routine)
    private byte  mMode; // current mode (pin | fp | epcard ...)
    private byte  mModePriority; // current top prioritized mode (pin | fp | epcard ...)
    private byte  mAtom; // current mode step (check | encrypt | decrypt | login etc)
    /**
     * Token encrypted by the last encrypt step with its type and encoded IV, kept until
     * __finalStep saves it and used by later check steps instead of the stored token.
     */
    private String mLastEncrypted;
    private String mLastEncryptedNonce;
    private UserData.TokenType mLastToken;
    
    /**
     * Returns true when the PIN is too weak: missing, shorter than six, or made of three or fewer
     * distinct characters.
     */
    private boolean _checkWeakPin(String pin)
    {
        // if pin is too short or not specified
        if(pin == null || pin.length() < 6)
            return true;
        
        // Counts occurrences per character; only the number of distinct keys is used below.
        SparseIntArray log = new SparseIntArray();
        for(char a : pin.toCharArray())
            log.put(a, log.get(a) + 1);
        
        // With PIN_SIZE 6 the limit is 3: "123456" has 6 distinct digits and passes, while
        // "112233" or "123123" have 3 and are rejected.
        if(log.size() > (Widget.PIN_SIZE / 2))
            return false;
        
        return true;
    }
    
    /**
     * Called after a passed check or login, before the next step, so a later failure starts from
     * zero.
     */
    private void _resetWrongPins()
    {
        CURR_WRONG_PINS = 0;
    }
    /**
     * Returns true when the limit was reached and a kick was sent, telling the caller not to show
     * its own error or replay.
     */
    private boolean _incrementWrongPins()
    {
        CURR_WRONG_PINS++;
        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "wrong pins count [%d/%d]", CURR_WRONG_PINS, MAX_WRONG_PINS);
        
        // Third failure: the count goes from 2 to 3, meets MAX_WRONG_PINS, is reset to 0, and the
        // kick request is sent.
        if(CURR_WRONG_PINS >= MAX_WRONG_PINS)
        {
            CURR_WRONG_PINS = 0;
            sendEpayFragmentRequest(TYPE_REQUEST_KICK);
            return true;
        }
        
        return false;
    }
    
    /**
     * Reloads the current step's pair without moving forward, used on resume and after a failed or
     * rejected input so the same prompt shows again.
     */
    private void __replayStep()
    {
        byte[] routine = ROUTINES.get(mRoutine);
        if(routine == null)
        {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - routine is out of bounds [%s]", mRoutine);
            sendEpayFragmentRequest(TYPE_REQUEST_FAIL);
            return;
        }
        
        // Step 1 of ROUTINE_SELECT_PIN reads indexes 2 and 3; any index past the array fails the
        // routine instead of throwing.
        int index = mStep * 2;
        if(index >= routine.length)
        {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - step is outside of routine bounds [%s] of [%s]", mStep, mRoutine);
            sendEpayFragmentRequest(TYPE_REQUEST_FAIL);
            return;
        }
        
        mMode = routine[index];
        mAtom = routine[index + 1];
        
        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "auth - replay step [%s] of [%s] as [%s|%s]", mStep, mRoutine, mMode, mAtom);
        
        _refreshUI();
    }
    /**
     * Moves to the next pair, or to __finalStep when the routine is used up.
     */
    private void __nextStep()
    {
        byte[] routine = ROUTINES.get(mRoutine);
        if(routine == null)
        {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - routine is out of bounds [%s]", mRoutine);
            sendEpayFragmentRequest(TYPE_REQUEST_FAIL);
            return;
        }
        
        // Pre-increment: from step 1 in a four-byte routine the step becomes 2, the index is 4,
        // and 4 >= 4 ends the routine.
        int index = ++mStep * 2;
        if(index >= routine.length)
        {
            EpayLog.debug(EpayLog.Head.SYS_SECURITY, "auth - next step exits routine - final step [%s] of [%s]", mStep, mRoutine);
            __finalStep();
            return;
        }
        
        mMode = routine[index];
        mAtom = routine[index + 1];
        
        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "auth - next step [%s] of [%s] as [%s|%s]", mStep, mRoutine, mMode, mAtom);
        
        _refreshUI();
    }
    
    /**
     * Saves any token encrypted during the routine onto the selected user, then reports
     * completion.
     */
    private void __finalStep()
    {
        if(mLastEncrypted != null)
        {
            // special case where encrypt was the last action on some of the routines - store the encrypted token
            if(EpayData.User.DATA == null)
            {
                EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - user not selected in final step!");
                sendEpayFragmentRequest(TYPE_REQUEST_FAIL);
                return;
            }
            
            EpayLog.debug(EpayLog.Head.SYS_SECURITY, "auth - token was encrypted in this routine set it as final step [%s]", mRoutine);
            // The stored type is the one from the last encrypt, so only the most recent encrypted
            // token of the routine is saved.
            EpayData.User.DATA.setEncryptedToken(mLastToken, mLastEncrypted, mLastEncryptedNonce);
            // ORs 4 into the app's save field, keeping any bits already set.
            EpayData.App.save |= 4;
        }
        
        sendEpayFragmentRequest(TYPE_REQUEST_DONE);
    }
    
    /**
     * Scrolls the profile strip so the given tile sits in the middle of the visible area, if the
     * strip is inside a HorizontalScrollView.
     */
    private void _focusSelectedUser(final View layoutProfiles, final View layoutUser)
    {
        runOnUiThread(new Runnable() { @Override public void run() {
            HorizontalScrollView scroll = Safe.cast(layoutProfiles.getParent(), HorizontalScrollView.class);
            if(scroll != null)
            {
                // Example: a tile at left 400 and width 200 has its centre at 500; with a 600-wide
                // scroll view it scrolls to 500 - 300 = 200.
                int x = layoutUser.getLeft() + (layoutUser.getWidth() / 2);
                scroll.smoothScrollTo(x - (scroll.getWidth() / 2), 0);
            }
        }}, 500);
    }
    
    /**
     * Rebuilds the whole dialog for the current step: which profiles to list, which modes are
     * allowed, which one runs, the prompt text, and finally starts the matching listener.
     */
    private void _refreshUI()
    {
        final View view = getView();
        if(view == null) return;
        final Activity act = getActivity();
        
        ViewGroup layoutProfiles = view.findViewById(R.id.layout_auth_profiles_list);
        View layoutPin = view.findViewById(R.id.layout_auth_pin);
        View layoutMode = view.findViewById(R.id.layout_auth_mode);
        TextView lblAction = view.findViewById(R.id.lbl_auth_action);
        TextView lblMessage = view.findViewById(R.id.lbl_auth_message);
        ProgressBar pgbLoading = view.findViewById(R.id.pgb_auth_loading);
        
        layoutProfiles.removeAllViews();
        layoutPin.setVisibility(View.GONE);
        layoutMode.setVisibility(View.GONE);
        lblAction.setVisibility(View.GONE);
        lblMessage.setVisibility(View.GONE);
        pgbLoading.setVisibility(View.GONE);
    
        // PIN and the unknown slot are always allowed; the index-0 entry keeps the fallback search
        // below from ever finding nothing.
        boolean[] modes = new boolean[NUM_MODES];
        Arrays.fill(modes, false);
        modes[MODE_UNKNOWN] = true;
        modes[MODE_PIN] = true;
        
        boolean drawProfiles;
        boolean drawAdd;
        byte mode;
        
        // Without a user the routine can only wait for a profile to be chosen or added, so no
        // input source runs.
        UserData currentUser = EpayData.User.DATA;
        if(currentUser == null)
        {
            // without a selected user only a decrypt step can continue
            if((mMode != MODE_UNKNOWN) || (mAtom != ATOM_DECRYPT))
            {
                sendEpayFragmentRequest(TYPE_REQUEST_FAIL);
                return;
            }
            
            mode = MODE_UNKNOWN;
            drawProfiles = true;
            drawAdd = true;
        }
        else
        {
            // A mode fixed by the step wins; otherwise the mode the user last picked or that last
            // ran is tried first.
            mode = (mMode == MODE_UNKNOWN) ? mModePriority : mMode;
            drawProfiles = false;
            drawAdd = false;
            UserData.Settings settings = currentUser.getSettings();
            
            // detect current modes and allowed modes - full UI override
            // Note: override may only be used when mMode == MODE_UNKNOWN
            switch(mAtom)
            {
                // Fingerprint checks follow useFingerprint, while decrypt and login use
                // useFingerprintLogin and useEPCardLogin.
                case ATOM_CHECK:
                    modes[MODE_FP] = settings.useFingerprint;
                    break;
                    
                case ATOM_ENCRYPT:
                    break;
                    
                // Decrypt is the only atom that lists every profile and the add tile, so the user
                // can switch accounts before unlocking.
                case ATOM_DECRYPT:
                    drawProfiles = true;
                    drawAdd = true;
                    modes[MODE_FP] = settings.useFingerprintLogin;
                    modes[MODE_EPCARD] = settings.useEPCardLogin;
                    break;
                    
                case ATOM_LOGIN:
                    modes[MODE_FP] = settings.useFingerprintLogin;
                    modes[MODE_EPCARD] = settings.useEPCardLogin;
                    break;
            }
            
            // With a fixed mode every other choice is removed, so the mode bar can only show that
            // one.
            if(mMode != MODE_UNKNOWN)
            {
                // mode given in current routine step overrides priority modes
                Arrays.fill(modes, false);
            }
            else
            {
                // filter to match the modes and use priority modes if possible
                if((mode == MODE_UNKNOWN) || (!modes[mode]))
                {
                    // Picks the highest-numbered allowed mode, EP card before fingerprint before
                    // PIN. Example: decrypt with fingerprint login on and EP card off gives modes
                    // [T,T,T,F], so i=3 fails and i=2 selects fingerprint.
                    for(int i = 3; i >= 0; i--)
                    {
                        if(modes[i])
                        {
                            mode = (byte)i;
                            break;
                        }
                    }
                }
            }
            
            // Makes sure the chosen mode's button counts as allowed, even when a stored priority
            // was not in the list.
            modes[mode] = true;
        }
        
        if(drawProfiles)
        {
            // With no user, 0 is compared against each profile's local id to mark the selected
            // one.
            long selectedId = (currentUser != null) ? currentUser.getLocalId() : 0;
            boolean wasSelected = false;
            
            for(UserData userCurr : EpayData.App.USERS)
            {
                if(userCurr == null) continue;
                
                View layoutUser = View.inflate(act, R.layout.item_user_profile, null);
                boolean isSelected = (selectedId == userCurr.getLocalId());
                // The flag is set only for the selected tile and reset at the end of each pass, so
                // only that tile gets scrolled into view.
                wasSelected = isSelected || wasSelected;
                // Called before the tile is added; the scroll uses its position later on the UI
                // thread, once it has been laid out.
                if(wasSelected) _focusSelectedUser(layoutProfiles, layoutUser);
                EpayFragments.fillUserProfile(layoutUser, userCurr, isSelected);
                layoutUser.setTag(userCurr);
                layoutUser.setOnClickListener(this);
                layoutUser.setOnLongClickListener(this);
                
                layoutProfiles.addView(layoutUser);
                // Reset here so the next profile is judged only by its own id.
                wasSelected = false;
            }
        }
        else if(currentUser != null)
        {
            // only the selected user is shown and it cannot be deleted from here
            View layoutUser = View.inflate(act, R.layout.item_user_profile, null);
            EpayFragments.fillUserProfile(layoutUser, currentUser, true);
            layoutUser.setTag(currentUser);
            layoutUser.setOnClickListener(this);
            
            layoutProfiles.addView(layoutUser);
        }
        
        // The add tile carries the tag 0L, which both click handlers treat as a request to
        // register a new user.
        if(drawAdd)
        {
            View layoutAdd = View.inflate(act, R.layout.item_user_profile_add, null);
            layoutAdd.setTag(0L);
            layoutAdd.setOnClickListener(this);
            layoutAdd.setOnLongClickListener(this);
            layoutProfiles.addView(layoutAdd);
        }
        
        // Each mode shows its prompt and starts only its own listener; the unknown case stops all
        // three.
        switch(mode)
        {
            case MODE_PIN:
            {
                lblAction.setVisibility(View.VISIBLE);
                lblAction.setTextScaleX(1.0f);
                // Mode buttons are shown with PIN only when the mode is not fixed by the step;
                // fingerprint and EP card always draw them, where a fixed mode leaves only their
                // own button.
                if(mMode == MODE_UNKNOWN) _refreshUI_Mode(layoutMode, modes);
                
                layoutPin.setVisibility(View.VISIBLE);
    
                switch(mAtom)
                {
                    case ATOM_CHECK:
                    {
                        switch(mRoutine)
                        {
                            case ROUTINE_SELECT_PIN:    lblAction.setText(R.string.input_pin_02); break;
                            // Step 0 of change PIN asks for the current PIN; the later check asks
                            // to repeat the new one.
                            case ROUTINE_CHANGE_PIN:    lblAction.setText((mStep == 0)
                                                                ? R.string.input_pin_03
                                                                : R.string.input_pin_02
                            ); break;
                            
                            default:                    lblAction.setText(R.string.input_pin_01); break;
                        }
                    } break;
                    
                    case ATOM_ENCRYPT:
                    {
                        lblAction.setText(R.string.input_pin_05);
                        lblAction.setTextScaleX(0.9f);
                    } break;
    
                    case ATOM_DECRYPT:
                    case ATOM_LOGIN:
                    default:
                    {
                        lblAction.setText(R.string.input_pin_01);
                    } break;
                }
                
                _refreshUI_Action(MODE_PIN);
            } break;
            
            case MODE_FP:
            {
                lblAction.setVisibility(View.VISIBLE);
                lblAction.setTextScaleX(1.0f);
                // Unlike PIN, the mode bar is drawn even for a fixed mode; with every other mode
                // cleared it shows only this mode's button.
                _refreshUI_Mode(layoutMode, modes);
                
                switch(mAtom)
                {
                    case ATOM_ENCRYPT:
                    {
                        lblAction.setText(R.string.input_fingerprint_01);
                    } break;
                    
                    default:
                    {
                        lblAction.setText(R.string.input_fingerprint_02);
                        lblAction.setTextScaleX(0.9f);
                    } break;
                }
                
                _refreshUI_Action(MODE_FP);
            } break;
    
            case MODE_EPCARD:
            {
                lblAction.setVisibility(View.VISIBLE);
                lblAction.setTextScaleX(1.0f);
                _refreshUI_Mode(layoutMode, modes);
                
                switch(mAtom)
                {
                    case ATOM_ENCRYPT:
                    {
                        lblAction.setText(R.string.input_nfc_epcard_01);
                    } break;
                    
                    default:
                    {
                        lblAction.setText(R.string.input_nfc_epcard_02);
                        lblAction.setTextScaleX(0.9f);
                    } break;
                }
                
                _refreshUI_Action(MODE_EPCARD);
            } break;
            
            // Reached with no selected user, where only the profile list is interactive.
            default:
            case MODE_UNKNOWN:
            {
                _refreshUI_Action(MODE_UNKNOWN);
            } break;
        }
        
        // Remembered so the next refresh, a mode-button tap or an error icon starts from this
        // mode.
        mModePriority = mode;
    }
    /**
     * Shows only the buttons of allowed modes and attaches this fragment as their click handler,
     * removing it from hidden ones.
     */
    private void _refreshUI_Mode(View layoutMode, boolean[] modes)
    {
        View btnModePin = layoutMode.findViewById(R.id.btn_auth_mode_pin);
        View btnModeFp = layoutMode.findViewById(R.id.btn_auth_mode_fp);
        View btnModeEpCard = layoutMode.findViewById(R.id.btn_auth_mode_epcard);
        
        // Only EP card and fingerprint are counted, so when PIN is the only choice the bar stays
        // hidden.
        int visibleButtons = 0;
        if(modes[MODE_EPCARD])
        {
            btnModeEpCard.setOnClickListener(this);
            btnModeEpCard.setVisibility(View.VISIBLE);
            visibleButtons++;
        }
        else
        {
            btnModeEpCard.setOnClickListener(null);
            btnModeEpCard.setVisibility(View.GONE);
        }
        
        if(modes[MODE_PIN])
        {
            btnModePin.setOnClickListener(this);
            btnModePin.setVisibility(View.VISIBLE);
        }
        else
        {
            btnModePin.setOnClickListener(null);
            btnModePin.setVisibility(View.GONE);
        }
        
        if(modes[MODE_FP])
        {
            btnModeFp.setOnClickListener(this);
            btnModeFp.setVisibility(View.VISIBLE);
            visibleButtons++;
        }
        else
        {
            btnModeFp.setOnClickListener(null);
            btnModeFp.setVisibility(View.GONE);
        }
        
        // Example: PIN and fingerprint allowed gives a count of 1 and a visible bar with two
        // buttons; PIN alone gives 0 and no bar.
        if(visibleButtons > 0) layoutMode.setVisibility(View.VISIBLE);
        else layoutMode.setVisibility(View.GONE);
    }
    /**
     * Stops the two other listeners before starting the chosen one so fingerprint, NFC and the PIN
     * pad never compete; MODE_UNKNOWN stops all three.
     */
    private void _refreshUI_Action(byte mode)
    {
        switch(mode)
        {
            case MODE_PIN:
            {
                _stopFp();
                _stopEPCard();
                _startPin();
            } break;
    
            case MODE_FP:
            {
                _stopPin();
                _stopEPCard();
                _startFp();
            } break;
    
            case MODE_EPCARD:
            {
                _stopPin();
                _stopFp();
                _startEPCard();
            } break;
            
            default:
            case MODE_UNKNOWN:
            {
                _stopPin();
                _stopFp();
                _stopEPCard();
            } break;
        }
    }
    
    /**
     * The host decides how a new user is added; this fragment only sends the request.
     */
    private void _registerNewUser()
    {
        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "auth - requests add new user as [%s]", mRoutine);
        sendEpayFragmentRequest(TYPE_REQUEST_NEWU);
    }
    /**
     * Switches the selected profile; a null user stands for id 0, and choosing the profile already
     * selected does nothing.
     */
    private void _selectUser(UserData user)
    {
        long clickedID = (user == null) ? 0 : user.getLocalId();
        
        if((EpayData.User.DATA != null) && (clickedID == EpayData.User.DATA.getLocalId()))
        {
            EpayLog.debug(EpayLog.Head.SYS_SECURITY, "auth - user select selects the current user [%s]", clickedID);
            return;
        }
        
        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "auth - user select selects another user [%s]", clickedID);
        EpayData.App.setUser(clickedID);
        // Only PIN and fingerprint are stopped here; _refreshUI then restarts the right source for
        // the new user.
        _stopPin(); // make sure old data is cleared
        _stopFp(); // make sure old data is cleared
        _refreshUI();
    }
    /**
     * Asks for confirmation with the user's name; deletion only happens when the dialog's success
     * callback runs.
     */
    private void _deleteUser(final UserData ud)
    {
        final Context act = getActivity();
        EpayFragments.showQuestionDialog(act, act.getString(R.string.message_user_delete_confirm_01, ud.getUserName()), new SimpleTask.Adapter() { @Override public void onSuccess(Object... param) { _deleteUser_Confirm(ud); } });
    }
    /**
     * After removal the selection is set through _selectUser(null), which passes id 0 to setUser
     * and refreshes the dialog.
     */
    private void _deleteUser_Confirm(UserData ud)
    {
        EpayData.App.removeUser(ud);
        _selectUser(null);
    }
    
    /**
     * Sets the preferred mode and rebuilds; _refreshUI still overrides it if the step fixes a mode
     * or it is not allowed.
     */
    private void _prioritizeMode(byte mode)
    {
        mModePriority = mode;
        _refreshUI();
    }
    /**
     * Shows the text inside the generic error string and turns the current mode's icon red.
     */
    private void _setErrorMessage(String error)
    {
        _setHelpMessage(getActivity().getString(R.string.error_generic_02, error), R.color.epayText_error);
        _setModeIcons(mModePriority, R.drawable.button_icon_red);
    }
    /**
     * An empty or null message hides the label; a null color falls back to the help text color.
     */
    private void _setHelpMessage(CharSequence message, Integer colorRes)
    {
        View view = getView();
        if(view == null) return;
        Activity act = getActivity();
        
        TextView lblMessage = view.findViewById(R.id.lbl_auth_message);
        if((message == null) || (message.length() == 0))
        {
            lblMessage.setVisibility(View.GONE);
            return;
        }
        
        lblMessage.setText(message);
        lblMessage.setVisibility(View.VISIBLE);
        
        if(colorRes == null) colorRes = R.color.epayText_help;
        lblMessage.setTextColor(act.getResources().getColor(colorRes));
    }
    /**
     * Sets the given mode's icon to iconRes and every other mode icon to gray; slot MODE_UNKNOWN
     * has no view and is skipped in the loop.
     */
    private void _setModeIcons(byte mode, int iconRes)
    {
        View view = getView();
        if(view == null) return;
        
        View[] icons = new View[NUM_MODES];
        icons[MODE_PIN] = view.findViewById(R.id.btn_auth_mode_pin);
        icons[MODE_FP] = view.findViewById(R.id.btn_auth_mode_fp);
        icons[MODE_EPCARD] = view.findViewById(R.id.btn_auth_mode_epcard);
        
        int iconGray = R.drawable.button_icon_gray;
        for(int i = 0; i < NUM_MODES; i++)
        {
            View curr = icons[i];
            if(curr == null) continue;
            
            if(i != mode)
                curr.setBackgroundResource(iconGray);
        }
        
        icons[mode].setBackgroundResource(iconRes);
    }
    
    /**
     * Gives each user their own keystore key by appending their KIN to the base alias; without a
     * user or KIN the bare alias is used.
     */
    private String _buildUserSecretKeyAlias(String alias)
    {
        String uid = (EpayData.User.DATA != null) ? EpayData.User.DATA.getUserKIN() : null;
        if(uid == null) return alias;
        
        return String.format(Locale.ENGLISH, "%s%s", alias, uid);
    }
    
    /**
     * Checks NFC availability first; any status other than OK only shows a message and a warning
     * or red icon, and listening never starts.
     */
    private void _startEPCard()
    {
        if(_isListeningEPCard)
            return;
        
        final Context act = getActivity();
        final EpayNFC ni = EpayHardware.getNFCImpl(act);
        // Status values are handled one by one; an unlisted one gets the same red crypto message
        // as ECRYPTO.
        EpayNFC.Status status = ni.checkAvailable();
        switch(status)
        {
            case ECONFIG:
            {
                _setHelpMessage(act.getString(R.string.message_nfc_econf), null);
                _setModeIcons(MODE_EPCARD, R.drawable.button_icon_warn);
            } break;
            
            case ESECURE:
            {
                _setHelpMessage(act.getString(R.string.message_nfc_esecure), null);
                _setModeIcons(MODE_EPCARD, R.drawable.button_icon_warn);
            } break;
            
            case ECRYPTO:
            {
                _setHelpMessage(act.getString(R.string.message_nfc_ecrypto), R.color.epayText_error);
                _setModeIcons(MODE_EPCARD, R.drawable.button_icon_red);
            } break;
            
            case EHARDWARE:
            {
                _setHelpMessage(act.getString(R.string.message_nfc_ehardware), R.color.epayText_error);
                _setModeIcons(MODE_EPCARD, R.drawable.button_icon_red);
            } break;
            
            case OK:
            {
                __startEPCard_listen(ni);
            } break;
            
            default:
            {
                _setHelpMessage(act.getString(R.string.message_nfc_ecrypto), R.color.epayText_error);
                _setModeIcons(MODE_EPCARD, R.drawable.button_icon_red);
            } break;
        }
    }
    /**
     * Clears old messages and marks the source as listening before starting, so a second
     * _startEPCard call while waiting is ignored.
     */
    private void __startEPCard_listen(EpayNFC ni)
    {
        _setHelpMessage(null, null);
        _setModeIcons(MODE_EPCARD, R.drawable.button_icon_gray);
        _isListeningEPCard = true;
        
        // Listener callbacks are moved onto the UI thread with runOnUiThread before touching views
        // or step state.
        ni.startListening(getActivity(), EpayNFC.Mode.EPCARD, new EpayNFC.Listener() {
            
            @Override public void onStart()
            {
                runOnUiThread(new Runnable() { @Override public void run() {
                    _setHelpMessage(null, null);
                    _setModeIcons(MODE_EPCARD, R.drawable.button_icon_blue);
                } });
            }
            
            // The read card data is handed to _continueEPCard, which uses its "data" entry as the
            // key material.
            @Override public void onSuccess(EpayNFC.Result status, final Safe.Hash data)
            { runOnUiThread(new Runnable() { @Override public void run() { _continueEPCard(data); } }); }
            
            @Override public void onFail(final EpayNFC.Result status, final int message, final CharSequence data)
            { runOnUiThread(new Runnable() { @Override public void run() { _continueEPCard_fail(status, message, data); } }); }
            
            @Override public void onFinish(EpayNFC.Result status) {}
        });
    }
    /**
     * Only stops the NFC implementation when this fragment started it, then clears the flag so it
     * can start again.
     */
    private void _stopEPCard()
    {
        if(_isListeningEPCard == false)
            return;
        
        final Context act = getActivity();
        final EpayNFC ni = EpayHardware.getNFCImpl(act);
        ni.stopListening();
        
        _isListeningEPCard = false;
    }
    
    /**
     * Builds an EP card cipher for the current atom from the card's key data and passes it to the
     * matching final step; a failing cipher build shows an error and keeps the step.
     */
    private void _continueEPCard(Safe.Hash data)
    {
        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "auth - epcard success");
        _stopEPCard();
        
        // Key material read from the card result under the "data" key as a String.
        String keyPin = data.R("data", String.class);
        Cipher cipher;
        
        switch(mAtom)
        {
            case ATOM_CHECK:
            {
                try {
                    // A check right after an encrypt in the same routine must use that encrypt's
                    // fresh nonce, since the stored one belongs to the old token.
                    String nonce = (mLastEncryptedNonce != null) ? mLastEncryptedNonce : EpayData.User.DATA.getEncryptedTokenNonce(UserData.TokenType.EPCARD);
                    cipher = EpayCiphers.getCipher_EPCard(Cipher.DECRYPT_MODE, keyPin, nonce);
                } catch(Exception e) {
                    EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - error creating check epcard cipher - %s", e);
                    _setErrorMessage(Common.formatExceptionForUI(e) + "");
                    return;
                }
                
                _checkFinal(UserData.TokenType.EPCARD, cipher);
            } break;
            
            case ATOM_ENCRYPT:
            {
                try {
                    // Each encrypt gets a newly generated nonce; _encryptFinal later reads it back
                    // from the cipher's IV.
                    String nonce = EpayCiphers.generateIV(12);
                    cipher = EpayCiphers.getCipher_EPCard(Cipher.ENCRYPT_MODE, keyPin, nonce);
                } catch(Exception e) {
                    EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - error creating encrypt epcard cipher - %s", e);
                    _setErrorMessage(Common.formatExceptionForUI(e) + "");
                    return;
                }
                
                _encryptFinal(UserData.TokenType.EPCARD, cipher);
            } break;
            
            case ATOM_DECRYPT:
            case ATOM_LOGIN:
            {
                try {
                    // Decrypt and login always use the nonce stored with the user's saved EP card
                    // token.
                    String nonce = EpayData.User.DATA.getEncryptedTokenNonce(UserData.TokenType.EPCARD);
                    cipher = EpayCiphers.getCipher_EPCard(Cipher.DECRYPT_MODE, keyPin, nonce);
                } catch(Exception e) {
                    EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - error creating decrypt epcard cipher - %s", e);
                    _setErrorMessage(Common.formatExceptionForUI(e) + "");
                    return;
                }
                
                _decryptFinal(UserData.TokenType.EPCARD, cipher);
            } break;
        }
    }
    /**
     * Logs and stops listening, then shows the failure unless the user has moved to PIN input.
     */
    private void _continueEPCard_fail(EpayNFC.Result status, int message, CharSequence data)
    {
        EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - nfc failed [%s] - %s", status, message);
        _stopEPCard();
        
        // When PIN input has taken over, an NFC error would overwrite the PIN prompt, so it is
        // only logged.
        if((mMode == MODE_PIN) || _isListeningPin)
        {
            EpayLog.warning(EpayLog.Head.SYS_SECURITY, "auth - nfc mode changed to pin - skip error display");
            return;
        }
        
        switch(status)
        {
            case WARNING:
            {
                _setHelpMessage(data, R.color.epayText_warning);
                _setModeIcons(MODE_EPCARD, R.drawable.button_icon_warn);
            } break;
            
            case FATAL:
            case FAIL:
            case ERROR:
            {
                // An empty failure text is replaced by the generic error string so the label never
                // goes blank.
                if((data == null) || (data.length() == 0))
                    data = getActivity().getString(R.string.error_generic_01);
                
                _setHelpMessage(data, R.color.epayText_error);
                _setModeIcons(MODE_EPCARD, R.drawable.button_icon_red);
            } break;
        }
    }
    
    /**
     * Checks fingerprint availability first; any status other than OK shows a message and a
     * warning or red icon without listening.
     */
    private void _startFp()
    {
        if(_isListeningFp)
            return;
        
        final Context act = getActivity();
        final EpayFingerprint fi = EpayHardware.getFingerprintImpl(act);
        EpayFingerprint.Status status = fi.checkAvailable();
        switch(status)
        {
            case ECONFIG:
            {
                _setHelpMessage(act.getString(R.string.message_fingerprint_econf), null);
                _setModeIcons(MODE_FP, R.drawable.button_icon_warn);
            } break;
    
            case ESECURE:
            {
                _setHelpMessage(act.getString(R.string.message_fingerprint_esecure), null);
                _setModeIcons(MODE_FP, R.drawable.button_icon_warn);
            } break;
    
            case ECRYPTO:
            {
                _setHelpMessage(act.getString(R.string.message_fingerprint_ecrypto), R.color.epayText_error);
                _setModeIcons(MODE_FP, R.drawable.button_icon_red);
            } break;
    
            case EHARDWARE:
            {
                _setHelpMessage(act.getString(R.string.message_fingerprint_ehardware), R.color.epayText_error);
                _setModeIcons(MODE_FP, R.drawable.button_icon_red);
            } break;
    
            case OK:
            {
                __startFp_listen(fi);
            } break;
    
            default:
            {
                _setHelpMessage(act.getString(R.string.message_fingerprint_ecrypto), R.color.epayText_error);
                _setModeIcons(MODE_FP, R.drawable.button_icon_red);
            } break;
        }
    }
    /**
     * Builds a keystore cipher for encrypt, decrypt and login atoms; other atoms leave the cipher
     * null and only listen for a fingerprint.
     */
    private void __startFp_listen(EpayFingerprint fi)
    {
        // checks listen without a cipher
        Cipher cipher = null;
        
        switch(mAtom)
        {
            case ATOM_ENCRYPT:
            {
                // Below API 23 no cipher-bound fingerprint is used; the user is told and listening
                // never starts.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                {
                    _setHelpMessage(getString(R.string.message_fingerprint_nosign), R.color.epayText_error);
                    _setModeIcons(MODE_FP, R.drawable.button_icon_red);
                    return;
                }
                
                try {
                    // Encrypt passes mCreateNewKey and the fingerprint implementation's
                    // canAuthKeys result into the keystore helper for this user's alias.
                    cipher = EpayCiphers.getCipher_Keystore(Cipher.ENCRYPT_MODE, _buildUserSecretKeyAlias(KEY_ALIAS_LOGIN), null, mCreateNewKey, fi.canAuthKeys(), fi.canAuthKeys());
                } catch(InvalidKeyException e) {
                    EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - error creating fp encrypt cipher - %s", e);
                    _setHelpMessage(getString(R.string.message_fingerprint_newkey), R.color.epayText_warning);
                    _setModeIcons(MODE_FP, R.drawable.button_icon_warn);
                    return;
                } catch(Exception e) {
                    EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - error creating fp encrypt cipher - %s", e);
                    _setHelpMessage(getString(R.string.message_fingerprint_ecrypto), R.color.epayText_error);
                    _setModeIcons(MODE_FP, R.drawable.button_icon_red);
                    return;
                }
            } break;
            
            case ATOM_DECRYPT:
            case ATOM_LOGIN:
            {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                {
                    _setHelpMessage(getString(R.string.message_fingerprint_nosign), R.color.epayText_error);
                    _setModeIcons(MODE_FP, R.drawable.button_icon_red);
                    return;
                }
                
                try {
                    // Decrypt uses the nonce saved with the fingerprint token and never asks for a
                    // new key.
                    String nonce = EpayData.User.DATA.getEncryptedTokenNonce(UserData.TokenType.FINGERPRINT);
                    cipher = EpayCiphers.getCipher_Keystore(Cipher.DECRYPT_MODE, _buildUserSecretKeyAlias(KEY_ALIAS_LOGIN), nonce, false, false, false);
                } catch(InvalidKeyException e) {
                    EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - error creating fp encrypt cipher - %s", e);
                    _setHelpMessage(getString(R.string.message_fingerprint_newkey), R.color.epayText_warning);
                    _setModeIcons(MODE_FP, R.drawable.button_icon_warn);
                    EpayData.User.getSettings().useFingerprintLogin = false; // disable to get new key on next usage
                    return;
                } catch(Exception e) {
                    EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - error creating fp encrypt cipher - %s", e);
                    _setHelpMessage(getString(R.string.message_fingerprint_ecrypto), R.color.epayText_error);
                    _setModeIcons(MODE_FP, R.drawable.button_icon_red);
                    return;
                }
            } break;
        }
        
        // Reached only when the cipher step did not return early.
        _setHelpMessage(null, null);
        _setModeIcons(MODE_FP, R.drawable.button_icon_gray);
        _isListeningFp = true;
        
        // On success the listener returns a cipher, which _continueFp hands to the final step for
        // the current atom.
        fi.startListening(cipher, new EpayFingerprint.Listener() {
            
            @Override public void onStart()
            {
                runOnUiThread(new Runnable() { @Override public void run() {
                    _setHelpMessage(null, null);
                    _setModeIcons(MODE_FP, R.drawable.button_icon_blue);
                } });
            }
            
            @Override public void onSuccess(EpayFingerprint.Result status, final Cipher cip)
            { runOnUiThread(new Runnable() { @Override public void run() { _continueFp(cip); } }); }
            
            @Override public void onFail(final EpayFingerprint.Result status, final int message, final CharSequence data)
            { runOnUiThread(new Runnable() { @Override public void run() { _continueFp_fail(status, message, data); } }); }
            
            @Override public void onFinish(EpayFingerprint.Result status) {}
        });
    }
    /**
     * Only stops the fingerprint implementation when this fragment started it.
     */
    private void _stopFp()
    {
        if(_isListeningFp == false)
            return;
        
        final Context act = getActivity();
        final EpayFingerprint fi = EpayHardware.getFingerprintImpl(act);
        fi.stopListening();
        
        _isListeningFp = false;
    }
    
    /**
     * Routes the fingerprint result by atom; for a check the cipher is passed but _checkFinal does
     * not use it.
     */
    private void _continueFp(Cipher cipher)
    {
        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "auth - fingerprint success [%s]", cipher);
        _stopFp();
        
        switch(mAtom)
        {
            case ATOM_CHECK:
            {
                _checkFinal(UserData.TokenType.FINGERPRINT, cipher);
            } break;
            
            case ATOM_ENCRYPT:
            {
                _encryptFinal(UserData.TokenType.FINGERPRINT, cipher);
            } break;
            
            case ATOM_DECRYPT:
            case ATOM_LOGIN:
            {
                _decryptFinal(UserData.TokenType.FINGERPRINT, cipher);
            } break;
        }
    }
    /**
     * Same handling as the NFC failure: stop, stay quiet if PIN took over, otherwise show a
     * warning or error.
     */
    private void _continueFp_fail(EpayFingerprint.Result status, int message, CharSequence data)
    {
        EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - fingerprint failed [%s] - %s", status, message);
        _stopFp();
    
        if((mMode == MODE_PIN) || _isListeningPin)
        {
            EpayLog.warning(EpayLog.Head.SYS_SECURITY, "auth - fingerprint mode changed to pin - skip error display");
            return;
        }
        
        switch(status)
        {
            case WARNING:
            {
                _setHelpMessage(data, R.color.epayText_warning);
                _setModeIcons(MODE_FP, R.drawable.button_icon_warn);
            } break;
        
            case FATAL:
            case FAIL:
            case ERROR:
            {
                if((data == null) || (data.length() == 0))
                    data = getActivity().getString(R.string.error_generic_01);
                
                _setHelpMessage(data, R.color.epayText_error);
                _setModeIcons(MODE_FP, R.drawable.button_icon_red);
            } break;
        }
    }
    
    /**
     * Clears the pad and points its callback at _continuePin before showing the keyboard, so a PIN
     * typed for another step cannot carry over.
     */
    private void _startPin()
    {
        if(_isListeningPin)
            return;
        
        _setHelpMessage(null, null);
        _setModeIcons(MODE_PIN, R.drawable.button_icon_blue);
        
        _pinWidget.clearPin(); // make sure that old pin is cleared
        _pinWidget.setCallback(new Runnable() { @Override public void run() { _continuePin(); } });
        _isListeningPin = true;
        
        _pinWidget.showKeyboard();
    }
    /**
     * Clears the pad so no stars stay on screen after the input source changes.
     */
    private void _stopPin()
    {
        if(!_isListeningPin)
            return;
        
        _pinWidget.clearPin(); // make sure that old pin is not visible
        _isListeningPin = false;
        
        _pinWidget.hideKeyboard();
    }
    
    /**
     * Turns the six entered digits into a PIN cipher for the current atom and passes it to the
     * matching final step.
     */
    private void _continuePin()
    {
        // Read before _stopPin, because stopping clears the pad's buffer.
        String pin = _pinWidget.getPin();
        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "auth - pin success");
        _stopPin();
        
        Cipher cipher;
        
        switch(mAtom)
        {
            case ATOM_CHECK:
            {
                try {
                    cipher = EpayCiphers.getCipher_PIN(Cipher.DECRYPT_MODE, pin);
                } catch(Exception e) {
                    EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - error creating check pin cipher - %s", e);
                    _setErrorMessage(Common.formatExceptionForUI(e) + "");
                    return;
                }
                
                _checkFinal(UserData.TokenType.PIN, cipher);
            } break;
            
            case ATOM_ENCRYPT:
            {
                // A weak new PIN is rejected with a dialog and the same encrypt step replays, so
                // the routine does not move on.
                if(_checkWeakPin(pin))
                {
                    EpayFragments.showErrorDialog(getActivity(), R.string.error_pin_simple_01);
                    __replayStep();
                    return;
                }
                
                try {
                    cipher = EpayCiphers.getCipher_PIN(Cipher.ENCRYPT_MODE, pin);
                } catch(Exception e) {
                    EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - error creating encrypt pin cipher - %s", e);
                    _setErrorMessage(Common.formatExceptionForUI(e) + "");
                    return;
                }
                
                _encryptFinal(UserData.TokenType.PIN, cipher);
            } break;
            
            case ATOM_DECRYPT:
            case ATOM_LOGIN:
            {
                try {
                    cipher = EpayCiphers.getCipher_PIN(Cipher.DECRYPT_MODE, pin);
                } catch(Exception e) {
                    EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - error creating decrypt pin cipher - %s", e);
                    _setErrorMessage(Common.formatExceptionForUI(e) + "");
                    return;
                }
                
                _decryptFinal(UserData.TokenType.PIN, cipher);
            } break;
        }
    }
    
    /**
     * Decrypts the encrypted token with the cipher and compares it with the plain token held by
     * the user; a match resets the wrong-PIN count and advances.
     */
    private void _checkFinal(UserData.TokenType type, Cipher cipher)
    {
        if(EpayData.User.DATA == null)
        {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - user not selected in check final!");
            sendEpayFragmentRequest(TYPE_REQUEST_FAIL);
            return;
        }
        
        // Fingerprint checks advance as soon as the reader succeeded; the wrong-PIN count is not
        // reset here.
        if(type == UserData.TokenType.FINGERPRINT)
        {
            // fingerprint checks pass without using the cipher
            EpayLog.debug(EpayLog.Head.SYS_SECURITY, "auth - check with fingerprint passes by default [%s](unused)", cipher);
            __nextStep();
            return;
        }
        
        String rawToken = EpayData.User.DATA.getToken();
        // Prefers the token encrypted earlier in this routine, so the confirm step of change PIN
        // checks the new PIN rather than the saved one.
        String encToken = (mLastEncrypted != null) ? mLastEncrypted : EpayData.User.DATA.getEncryptedToken(type);
        
        String checkToken;
        
        try {
            checkToken = EpayCiphers.processToken(cipher, encToken);
        } catch(Exception e) {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - check with %s fails on DECRYPT! [%s] - %s",type, cipher, e);
            checkToken = null;
        }
        
        // A decrypt error leaves checkToken null, which counts as a mismatch below.
        if((checkToken != null) && checkToken.contentEquals(rawToken))
        {
            EpayLog.debug(EpayLog.Head.SYS_SECURITY, "auth - check with %s passes [%s]", type, cipher);
            _resetWrongPins(); // make sure there are no wrong pins before going forward
            __nextStep(); // important to call after resetting wrong pin-s
            return;
        }
        
        EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - check with %s fails [%s]", type, cipher);
        // Only PIN mismatches count toward the kick; if the count hits its limit the kick was
        // already sent and no dialog or replay follows.
        if((type != UserData.TokenType.PIN) || !_incrementWrongPins())
        {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_pin_wrong_01);
            __replayStep();
        }
    }
    /**
     * Decrypts the user's saved token of this type and stores the plain token on the user, then
     * logs in for the login atom or moves to the next step otherwise.
     */
    private void _decryptFinal(UserData.TokenType type, Cipher cipher)
    {
        if(EpayData.User.DATA == null)
        {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - user not selected in decrypt final!");
            sendEpayFragmentRequest(TYPE_REQUEST_FAIL);
            return;
        }
        
        // Always reads the saved token, never mLastEncrypted, since decrypt unlocks what was
        // stored earlier.
        String encToken = EpayData.User.DATA.getEncryptedToken(type);
        
        try {
            String decToken = EpayCiphers.processToken(cipher, encToken);
            EpayLog.debug(EpayLog.Head.SYS_SECURITY, "auth - decrypt passes [%s|%s]", type, cipher);
            
            EpayData.User.DATA.setToken(decToken);
            
            // A login only advances once the network login succeeds, inside _loginBegin's
            // callback.
            if(mAtom == ATOM_LOGIN)
                _loginBegin();
            else
                __nextStep();
        } catch(IllegalBlockSizeException e) {
            // For fingerprint the user is warned and fingerprint login is switched off in
            // settings; other types show the exception text.
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - decrypt fails - probably key invalidated? [%s|%s] - %s", type, cipher, e);
            
            if(type == UserData.TokenType.FINGERPRINT)
            {
                _setHelpMessage(getString(R.string.message_fingerprint_newkey), R.color.epayText_warning);
                _setModeIcons(MODE_FP, R.drawable.button_icon_warn);
                EpayData.User.getSettings().useFingerprintLogin = false; // disable to get new key on next usage
            }
            else
            {
                _setErrorMessage(Common.formatExceptionForUI(e) + "");
            }
        } catch(BadPaddingException e) {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - decrypt fails - probably wrong epcard? [%s|%s] - %s", type, cipher, e);
    
            // AEADBadTagException is the BadPaddingException a GCM-mode cipher throws when
            // authentication fails, so it is shown as a wrong PIN; wrong-PIN counting is not
            // applied here.
            if(e instanceof AEADBadTagException)
            {
                _setHelpMessage(getString(R.string.error_pin_wrong_01), R.color.epayText_error);
                _setModeIcons(mModePriority, R.drawable.button_icon_red);
            }
            else
            {
                _setErrorMessage(Common.formatExceptionForUI(e) + "");
            }
        } catch(Exception e) {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - decrypt fails [%s|%s] - %s", type, cipher, e);
            _setErrorMessage(Common.formatExceptionForUI(e) + "");
        }
    }
    /**
     * Encrypts the user's plain token with the cipher and keeps the result in memory for later
     * check steps and __finalStep, then advances.
     */
    private void _encryptFinal(UserData.TokenType type, Cipher cipher)
    {
        if(EpayData.User.DATA == null)
        {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - user not selected in encrypt final!");
            sendEpayFragmentRequest(TYPE_REQUEST_FAIL);
            return;
        }
        
        String rawToken = EpayData.User.DATA.getToken();
        
        try {
            String encToken = EpayCiphers.processToken(cipher, rawToken);
            EpayLog.debug(EpayLog.Head.SYS_SECURITY, "auth - encrypt passes [%s|%s]", type, cipher);
            
            // Kept in memory so a later check step can verify it; the final step stores it
            mLastToken = type;
            mLastEncrypted = encToken;
            // The IV actually used by the cipher is encoded and kept, so a later check or the
            // stored token uses the same nonce.
            mLastEncryptedNonce = EpayCiphers.encodeIV(cipher.getIV());
            __nextStep();
        } catch(IllegalBlockSizeException e) {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - encrypt fails - probably invalidated? [%s|%s] - %s", type, cipher, e);
            _setErrorMessage(Common.formatExceptionForUI(e) + "");
        } catch(Exception e) {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - encrypt fails [%s|%s] - %s", type, cipher, e);
            _setErrorMessage(Common.formatExceptionForUI(e) + "");
        }
    }
    
    /**
     * Runs the network login with the decrypted token; while it runs the loading view shows and
     * input is blocked through the pin widget's active flag.
     */
    private void _loginBegin()
    {
        _loadingView.setVisibility(View.VISIBLE);
        // Both this fragment's click handlers and the pad check this flag, so one call blocks all
        // input.
        _pinWidget.setActive(false);
        
        // getEpaySync() is passed to the login with a callback adapter, and the next step is moved
        // onto the UI thread.
        EpayData.User.login(getEpaySync(), new SimpleTask.Adapter() {
            
            @Override public void onSuccess(Object... param)
            {
                EpayLog.debug(EpayLog.Head.SYS_SECURITY, "auth - login passes!");
                _resetWrongPins(); // make sure there are no wrong pins before going forward
                // Reset first so the next step, possibly __finalStep and its done request, starts
                // with a zero count.
                runOnUiThread(new Runnable() { @Override public void run() { __nextStep(); } }); // important to call after resetting wrong pin-s
            }
            
            @Override public void onFail(Object... param)
            {
                EpayLog.error(EpayLog.Head.SYS_SECURITY, "auth - login fails!");
                
                // wrong pins are only counted when the step's mode is pin
                if((mMode == MODE_PIN) && _incrementWrongPins()) return;
                
                // The failure payload's first element is cast to Safe.Hash and passed to the
                // response error dialog.
                final Safe.Hash data = (Safe.Hash)param[0];
                runOnUiThread(new Runnable() { @Override public void run() {
                    EpayFragments.showComResponseErrorDialog(getActivity(), data, null, false);
                    __replayStep();
                } });
            }
            
            // Restores the UI and input whether the login passed or failed.
            @Override public void onFinish(Object... param)
            {
                _loadingView.setVisibility(View.GONE);
                _pinWidget.setActive(true);
            }
        });
    }
    
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        // Arguments are read here, so the routine and new-key flag come from the arguments of each
        // new view; the step always restarts at 0.
        final View view = inflater.inflate(R.layout.fragment_auth_dialog, container, false);
    
        Bundle arg = getArguments();
        mRoutine = arg.getByte(KEY_ARG_BYTE_AUTH_ROUTINE, ROUTINE_UNKNOWN);
        mCreateNewKey = arg.getBoolean(KEY_ARG_BOOLEAN_NEW_KEY, false);
        mStep = 0;
        mLastEncrypted = null;
        // 0 is MODE_UNKNOWN, so the first refresh falls back to the highest allowed mode.
        mModePriority = 0;
        
        _loadingView = view.findViewById(R.id.pgb_auth_loading);
        _pinWidget = new Widget(view.findViewById(R.id.layout_auth_pin_widget));
    
        return view;
    }
    
    /**
     * Every resume redraws the current step and starts its listener again, since pause stopped
     * them all.
     */
    @Override public void onEpayResume()
    {
        super.onEpayResume();
        
        __replayStep();
    }
    /**
     * Stops PIN, fingerprint and NFC listening so no hardware stays active while paused.
     */
    @Override public void onEpayPause()
    {
        super.onEpayPause();
        
        _refreshUI_Action(MODE_UNKNOWN);
    }
    
    @Override
    public boolean onEpayBackPressed()
    {
        // back on the dynamic login prompt kicks the user
        if(mRoutine == ROUTINE_DYNAMIC_LOGIN)
        {
            sendEpayFragmentRequest(TYPE_REQUEST_KICK);
            return true;
        }
        
        return super.onEpayBackPressed();
    }
    
    /**
     * Routes view clicks to the fragment's own input handler, distinct from the pad's handler of
     * the same name in Widget.
     */
    @Override
    public void onClick(View view)
    {
        _onInput(view.getId(), view);
    }
    /**
     * Long clicks are attached only to profile tiles and the add tile.
     */
    @Override
    public boolean onLongClick(View view)
    {
        return _onInputLong(view.getId(), view);
    }
    
    /**
     * Mode buttons either restart the already preferred mode or make another mode preferred; other
     * views are profile tiles judged by their tag.
     */
    private void _onInput(int id, View optional)
    {
        // Blocked while the pad is inactive, which covers the whole login call.
        if(!_pinWidget.isActive())
        {
            EpayLog.debug(EpayLog.Head.SYS_SECURITY, "auth - skip input since fragment is inactive!");
            return;
        }
        
        if(id == R.id.btn_auth_mode_pin)
        {
            // Tapping the running mode calls its start method, which does nothing while already
            // listening and restarts it after a failure stopped it.
            if(mModePriority == MODE_PIN) _startPin();
            else _prioritizeMode(MODE_PIN);
        }
        else if(id == R.id.btn_auth_mode_fp)
        {
            if(mModePriority == MODE_FP) _startFp();
            else _prioritizeMode(MODE_FP);
        }
        else if(id == R.id.btn_auth_mode_epcard)
        {
            if(mModePriority == MODE_EPCARD) _startEPCard();
            else _prioritizeMode(MODE_EPCARD);
        }
        else if(optional != null)
        {
            // A UserData tag selects that profile; a Long tag of 0, set on the add tile, registers
            // a new user.
            Object tag = optional.getTag();
            if(tag instanceof UserData) _selectUser((UserData)tag);
            else if((tag instanceof Long) && ((long)(Long)tag == 0)) _registerNewUser();
        }
    }
    /**
     * Long press deletes the pressed profile after confirmation or, on the add tile, registers a
     * new user.
     */
    private boolean _onInputLong(int id, View optional)
    {
        if(!_pinWidget.isActive())
        {
            EpayLog.debug(EpayLog.Head.SYS_SECURITY, "auth - skip long input since fragment is inactive!");
            return false;
        }
        
        if(optional == null) return false;
        
        Object tag = optional.getTag();
        if(tag instanceof UserData) _deleteUser((UserData)tag);
        else if((tag instanceof Long) && ((long)(Long)tag == 0)) _registerNewUser();
        
        // The long click is reported as handled even when the tag matched neither case.
        return true;
    }
}
