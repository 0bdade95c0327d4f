/*
 * Tests sending money from the payment screen against the backend. A recipient is typed or picked
 * from the contacts, with its type chosen where needed, followed by amount and reason. An
 * instrument is then picked from the list, the PIN is typed, and the flow ends on the sent status.
 * Balances and history are read from the backend before and after to check what moved. Form
 * refusals go through refused(), which also requires the form to remain shown. The Contacts
 * provider serves a single contact to the contact-picking flow.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.content.DialogInterface;

import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.PayInsSelectActivity;
import bg.epay.app.activities.epay.phone.WireTransferActivity;
import bg.epay.app.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sends money to another user: recipient, amount, reason, instrument, PIN; the status is polled. */
@RunWith(RobolectricTestRunner.class)
public class SendMoneyTest {

    /**
     * KINs of the sender, whom register() signs in, and of the recipient maria.
     */
    static final String IVAN = "1234567890", MARIA = "2345678901";

    @Before
    public void freshProcess() {
        // what an earlier test in this process left in memory goes, as after the app's process ends
        AppDriver.restartProcess();
    }

    @Test
    public void sendsMoneyToAPhoneFromTheMicroAccount() {
        Activity home = AppDriver.register("135790");
        // Balances in hundredths before sending, of ivan's "201" and maria's "202" accounts.
        long mine = AppDriver.balance(IVAN, "201"), hers = AppDriver.balance(MARIA, "202");

        Activity wire = AppDriver.openFromDrawer(home, Constants.Navigation.PAYMENT);
        assertEquals(WireTransferActivity.class, wire.getClass());
        // ten digits read as a KIN first: the phone type is chosen by hand
        AppDriver.type(wire, R.id.txf_wire_form_rcpt, "0899765432");
        AppDriver.tap(wire, R.id.img_wire_form_rcpt_type);
        AppDriver.pickInDialog(wire.getString(R.string.label_gsm_01));
        fill(wire, "2500", "Обяд");
        AppDriver.tap(wire, R.id.btn_wire_act_pay);

        AppDriver.await(() -> AppDriver.settle() instanceof PayInsSelectActivity);
        // Picking the instrument returns to the payment screen, which must then show the
        // recipient's phone.
        AppDriver.pickInList(AppDriver.top(), "Микросметка");
        AppDriver.await(() -> AppDriver.settle() == wire);
        assertTrue(AppDriver.describe(wire), AppDriver.shownTexts(wire).contains("0899765432"));
        // The second tap on pay, now with an instrument chosen, asks for the PIN.
        AppDriver.tap(wire, R.id.btn_wire_act_pay);
        assertEquals(AuthUserActivity.class, AppDriver.settle().getClass());
        AppDriver.typePin(AppDriver.top(), "135790");

        AppDriver.await(() -> AppDriver.settle() == wire && AppDriver.shownTexts(wire).contains("Изпратен (00)"));
        // 2500 hundredths, 25.00 BGN, leave his micro account and reach hers with nothing added.
        assertEquals(mine - 2500, AppDriver.balance(IVAN, "201"));
        assertEquals(hers + 2500, AppDriver.balance(MARIA, "202"));
        // Maria's latest history entry names ivan as the counterpart and carries the credited sum.
        assertEquals(IVAN, AppDriver.history(MARIA).get("CORR_KIN").getAsString());
        assertEquals(2500, AppDriver.history(MARIA).get("SUM_C").getAsLong());
    }

    @Test
    public void recipientMustBeAnotherKnownUserOfItsType() {
        Activity wire = AppDriver.openFromDrawer(AppDriver.register("135790"), Constants.Navigation.PAYMENT);
        // an e-mail is recognised as one when the field is left; no user has this one
        AppDriver.type(wire, R.id.txf_wire_form_rcpt, "nobody@example.org");
        fill(wire, "500", "Подарък");
        refused(wire, "Няма потребител с този телефон, e-mail или ЕГН/ЛНЧ");

        // a phone type with what is no phone: the app refuses it itself
        pickType(wire, R.string.label_gsm_01);
        // The invalid-phone message comes from the app's own resources.
        refused(wire, wire.getString(R.string.error_common_invalid_phone_01));

        // the own KIN: refused by the stand-in
        AppDriver.type(wire, R.id.txf_wire_form_rcpt, IVAN);
        pickType(wire, R.string.label_kin_01);
        refused(wire, "Не можете да изпратите пари на себе си");

        // another user's e-mail is taken: the instruments are offered
        AppDriver.type(wire, R.id.txf_wire_form_rcpt, "maria.georgieva@example.org");
        pickType(wire, R.string.label_email_01);
        AppDriver.tap(wire, R.id.btn_wire_act_pay);
        AppDriver.await(() -> AppDriver.settle() instanceof PayInsSelectActivity);
    }

    @Test
    public void amountIsRefusedOverTheLimitOrTheBalanceAndAsksADeclarationOnTheCard() {
        Activity wire = AppDriver.openFromDrawer(AppDriver.register("135790"), Constants.Navigation.PAYMENT);
        AppDriver.type(wire, R.id.txf_wire_form_rcpt, MARIA);
        // 500001 hundredths is 5000.01 BGN, one hundredth over the 5000.00 limit.
        fill(wire, "500001", "Кола");
        refused(wire, "Сумата надхвърля лимита от 5000.00 BGN за едно плащане");

        // one lev more than the micro account holds
        long micro = AppDriver.balance(IVAN, "201"), card = AppDriver.balance(IVAN, "101"), hers = AppDriver.balance(MARIA, "202");
        long amount = micro + 100;
        AppDriver.type(wire, R.id.txf_wire_form_amount, String.valueOf(amount));
        AppDriver.tap(wire, R.id.btn_wire_act_pay);
        AppDriver.await(() -> AppDriver.settle() instanceof PayInsSelectActivity);
        AppDriver.pickInList(AppDriver.top(), "Микросметка");
        AppDriver.await(() -> AppDriver.settle() == wire);
        AppDriver.tap(wire, R.id.btn_wire_act_pay);
        AppDriver.settle();
        AppDriver.typePin(AppDriver.top(), "135790");
        // The refusal arrives after the PIN, and the micro balance must be left untouched.
        AppDriver.await(() -> AppDriver.settle() == wire && AppDriver.dialogTexts().contains("Недостатъчна наличност"));
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(micro, AppDriver.balance(IVAN, "201"));

        // the card instead: over 1000.00 it asks for the declaration, then the CVC
        AppDriver.tap(wire, R.id.layout_wire_act_preview);
        AppDriver.await(() -> AppDriver.settle() instanceof PayInsSelectActivity);
        AppDriver.pickInList(AppDriver.top(), "Visa ****1234");
        AppDriver.await(() -> AppDriver.settle() == wire);
        AppDriver.tap(wire, R.id.btn_wire_act_pay);
        AppDriver.typeInDialog(R.id.txf_decl_input_field, "Спестявания");
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.typeInDialog(R.id.txf_cvc_input_field, "123");
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.settle();
        AppDriver.typePin(AppDriver.top(), "135790");
        AppDriver.await(() -> AppDriver.settle() == wire && AppDriver.shownTexts(wire).contains("Изпратен (00)"));
        // The card is charged the amount plus a fee of 1 % rounded up to whole hundredths. For an
        // amount of 10050 the fee is (10050 + 99) / 100 = 101, so 10151 leave the card while maria
        // receives 10050.
        assertEquals(card - amount - (amount + 99) / 100, AppDriver.balance(IVAN, "101"));
        assertEquals(hers + amount, AppDriver.balance(MARIA, "202"));
    }

    @Test
    public void recipientIsPickedFromTheContacts() {
        // Registers the Contacts provider under the contacts authority, so the app's queries after
        // the pick reach it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        Activity wire = AppDriver.openFromDrawer(AppDriver.register("135790"), Constants.Navigation.PAYMENT);
        // Makes an app available to answer the contacts pick intent.
        AppDriver.installApp(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_TYPE);

        // the app explains why it asks, then the system asks; both allowed
        AppDriver.tap(wire, R.id.img_wire_form_rcpt_select);
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.allowPermission(wire, Manifest.permission.READ_CONTACTS);
        AppDriver.settle();
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, AppDriver.outside(Intent.ACTION_PICK).getType());
        // The answer is contact 7, the only one the provider has data rows for.
        AppDriver.answerFromOutside(wire, Intent.ACTION_PICK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));

        // the contact has a phone and an e-mail: the phone is chosen
        AppDriver.pickInDialog("+359 899 765 432");
        // The chosen phone appears in the field with its spaces removed.
        assertTrue(AppDriver.shownTexts(wire).contains("+359899765432"));
        fill(wire, "300", "Цветя");
        AppDriver.tap(wire, R.id.btn_wire_act_pay);
        AppDriver.await(() -> AppDriver.settle() instanceof PayInsSelectActivity);
    }

    /** The phone's contacts: Мария with her phone and e-mail. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries on a contact's own URI return a single row whose _ID is the URI's last path
            // segment.
            if (uri.getPath().startsWith("/contacts/")) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID});
                c.addRow(new Object[] {uri.getLastPathSegment()});
                return c;
            }
            // Any other query is treated as one for the contact's data rows, keyed by the first
            // selection argument; only contact 7 has rows, and any other gets an empty cursor.
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE});
            if ("7".equals(args[0])) {
                c.addRow(new Object[] {"+359 899 765 432", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
                c.addRow(new Object[] {"maria.georgieva@example.org", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Pay: the error dialog shows the message; it is closed. */
    static void refused(Activity wire, String message) {
        AppDriver.tap(wire, R.id.btn_wire_act_pay);
        AppDriver.await(() -> AppDriver.dialogTexts().contains(message));
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After the dialog is closed, the payment form must still be shown, so the refusal did not
        // move on to another screen.
        assertTrue(AppDriver.describe(wire), wire.findViewById(R.id.layout_wire_form).isShown());
    }

    /**
     * Opens the recipient type picker and chooses the entry whose text is the label's string.
     */
    static void pickType(Activity wire, int label) {
        AppDriver.tap(wire, R.id.img_wire_form_rcpt_type);
        AppDriver.pickInDialog(wire.getString(label));
    }

    static void fill(Activity wire, String amount, String reason) {
        AppDriver.type(wire, R.id.txf_wire_form_amount, amount);
        AppDriver.type(wire, R.id.txf_wire_form_reason, reason);
    }
}
