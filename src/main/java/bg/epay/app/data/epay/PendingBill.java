/*
 * Builds a payable pending item from a server hash: the bill's texts, its merchant or recipient,
 * permissions, payment-instrument previews, invoices, promo and partial-payment limits. The
 * constructor saves the starting amount as mAmountTotal, and nothing changes that value
 * afterwards. setInvoicesEnabled, setInvoiceEnabled and setPartialAmount only mark the amount as
 * dirty. getAmount, isTotalPayment and getPayInsPreview recompute it lazily through
 * _recalcPartials before they answer. The static genSendParams_* helpers turn a list of such bills
 * into comma-joined request parameters: bill and request ids, partial amounts, and selected
 * invoices.
 */
package bg.epay.app.data.epay;

import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.IndexedList;
import bg.epay.app.utils.Safe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PendingBill
implements PendingPayment
{
  /**
   * Type codes from the TYPE key. genSendParams_Ids sends only TYPE_INCASO ids as reqs and every
   * other type, TYPE_UNKNOWN included, as bills.
   */
  public static final byte TYPE_UNKNOWN = 0;
  public static final byte TYPE_BILL = 1;
  public static final byte TYPE_INCASO = 3;
  
  /**
   * Keys the constructor reads from the server hash. Several invoice and promo keys below share a
   * string with these, which works because they are read from nested hashes.
   */
  public static final String KEY_ID = "ID";
  public static final String KEY_SHORT_NAME = "SHORT_NAME";
  public static final String KEY_DESCR = "DESCR";
  public static final String KEY_LONG_DESC = "LONG_DESC";
  public static final String KEY_REASON = "REASON";
  public static final String KEY_STATE = "STATE";
  public static final String KEY_STATE_TEXT = "STATE.TEXT";
  public static final String KEY_REDIRECT_URL = "redirect_url";
  public static final String KEY_MERCHANT = "MERCHANT";
  public static final String KEY_MERCHANT_NAME = "MERCHANT_NAME";
  public static final String KEY_MERCHANT_IMG = "MERCHANT_IMG";
  public static final String KEY_MERCHANT_PHONE = "MERCHANT_PHONE";
  public static final String KEY_MERCHANT_EMAIL = "MERCHANT_EMAIL";
  public static final String KEY_RCPT_KIN = "RCPT.KIN";
  public static final String KEY_RCPT_NAME = "RCPT.NAME";
  public static final String KEY_RCPT_IMG = "RCPT.IMG";
  public static final String KEY_RCPT_GSM = "RCPT.GSM";
  public static final String KEY_RCPT_EMAIL = "RCPT.EMAIL";
  public static final String KEY_ATTR = "ATTR";
  public static final String KEY_ATTR_CANPAY = "CANPAY";
  public static final String KEY_ATTR_CANBLOCK= "CANBLOCK";
  public static final String KEY_ATTR_CANFAV = "CANFAV";
  public static final String KEY_IDN = "IDN";
  public static final String KEY_AMOUNT = "AMOUNT";
  public static final String KEY_CURRENCY = "CURRENCY";
  public static final String KEY_TYPE = "TYPE";
  public static final String KEY_PAYMENT_INSTRUMENTS = "PAYMENT_INSTRUMENTS";
  @Deprecated
  public static final String KEY_PAYMENT_INSTRUMENT_STATUS = "STATUS";
  @Deprecated
  public static final String KEY_PAYMENT_INSTRUMENT_ERRM = "ERRM";
  @Deprecated
  public static final String KEY_PAYMENT_INSTRUMENT_TAX = "TAX";

  public static final String KEY_INVOICES = "INVOICES";
  public static final String KEY_INVOICE_ID = "ID";
  public static final String KEY_INVOICE_DESCR = "DESCR";
  public static final String KEY_INVOICE_LONG_DESC = "LONG_DESC";
  public static final String KEY_INVOICE_IDN = "IDN";
  public static final String KEY_INVOICE_AMOUNT = "AMOUNT";
  public static final String KEY_INVOICE_NO = "NO";
  
  public static final String KEY_PROMO = "PROMO";
  public static final String KEY_PROMO_AMOUNT = "AMOUNT";
  public static final String KEY_PROMO_PAYMENT_INSTRUMENT = "PAYMENT_INSTRUMENT";
  public static final String KEY_PROMO_SCHEME = "SCHEME";

  public static final String KEY_PARTIAL = "PARTIAL";
  public static final String KEY_PARTIAL_AMOUNT_MIN = "AMOUNT_MIN";
  public static final String KEY_PARTIAL_AMOUNT_MAX = "AMOUNT_MAX";

  public static final String KEY_PINS = "PINS";

  public static final String KEY_RECV_ALL = "all";
  public static final String KEY_RECV_PENDING = "pending";
  public static final String KEY_RECV_PROCESSING = "processing";

  /**
   * Parameter names the static helpers write; amounts, bills, invoices and reqs are the ones
   * filled below.
   */
  public static final String KEY_SEND_AMOUNTS = "amounts";
  public static final String KEY_SEND_BILLS = "bills";
  public static final String KEY_SEND_CVC = "cvc";
  public static final String KEY_SEND_INVOICES = "invoices";
  public static final String KEY_SEND_PINS = "pins";
  public static final String KEY_SEND_PROMOUSES = "promouses";
  public static final String KEY_SEND_REQS = "reqs";
  
  private String mId;
  private byte mState;
  private String mStatusText;
  private String mRedirectUrl;
  private String mName;
  private String mShortDesc;
  private String mLongDesc;
  private String mReason;
  private Correspondent mMerchant;
  private Correspondent mRecipient;
  private Permissions mPermissions;
  private String mIdn;
  /**
   * Amount currently payable. It starts as AMOUNT and is replaced by _recalcPartials once a setter
   * marks it dirty.
   */
  private int mAmount;
  private String mCurrency;
  private byte mType;
  private IndexedList<PaymentInstrument.Preview> mPayInsPreviews;
  private List<Invoice> mInvoices;
  /**
   * Ids of the selected invoices; the constructor fills it with every invoice id, so all start
   * selected.
   */
  private Set<String> mInvoicesEnabled;
  private String mPromoScheme;
  private String mPromoPayIns;
  private int mPromoBalance;
  private int mPromoAmountUse;
  private int mPromoAmountGet;
  /**
   * A min of -1 means the source had no PARTIAL hash, and setPartialAmount then refuses every
   * value.
   */
  private int mPartialAmountMin;
  private int mPartialAmountMax;
  /**
   * Full amount saved at construction; recalculation compares against it but never changes it.
   */
  private int mAmountTotal;
  /**
   * Copies of the bill previews taken at construction, so the redefine calls in _recalcPartials do
   * not touch them.
   */
  private IndexedList<PaymentInstrument.Preview> mPayInsPreviewsTotal;

  /**
   * Starts false, so mAmount from the constructor is served until a setter changes invoices or the
   * partial amount.
   */
  private boolean _doRecalcPartials;

  /**
   * Zero means no partial amount is chosen, and the invoice selection decides the amount.
   */
  private int mPartialAmount;

  @Override
  public String getId() { return mId; }
  @Override
  public byte getState() { return this.mState; }
  @Override
  public String getStateText() { return this.mStatusText; }
  @Override
  public String getRedirectUrl() { return this.mRedirectUrl; }
  
  @Override
  public String getName() { return mName; }
  public String getShortDesc() { return this.mShortDesc; }
  public String getLongDesc() { return this.mLongDesc; }
  @Override
  public String getDescription() { return this.mLongDesc; }
  @Override
  public String getReason() { return this.mReason; }
  public Correspondent getMerchant() { return this.mMerchant; }
  public Correspondent getRecipient() { return this.mRecipient; }
  @Override
  public Correspondent getCorrespondent() {
    // Merchant for TYPE_BILL, recipient for any other type; either one is null when its source key
    // was missing.
    return this.mType == TYPE_BILL ? mMerchant : mRecipient;
  }
  @Override
  public Permissions getPermissions() { return this.mPermissions; }
  public String getIDN() { return this.mIdn; }
  @Override
  public String getCurrency() { return this.mCurrency; }
  public byte getType() { return this.mType; }
  @Override
  public void setState(byte value) { this.mState = value; }
  @Override
  public void setStateText(String value) { this.mStatusText = value; }
  @Override
  public void setRedirectUrl(String value) { this.mRedirectUrl = value; }

  @Override
  public int getAmount() {
    _recalcPartials();
    return this.mAmount;
  }
  @Override
  public PaymentInstrument.Preview getPayInsPreview(String payInsId) {
    if ((this.mPayInsPreviews == null) || (payInsId == null)) return null;
    // Recalculates first so the returned preview has already been through the redefine pass for
    // the current amount.
    _recalcPartials();
    return this.mPayInsPreviews.get(payInsId);
  }
  
  /**
   * Recomputes mAmount lazily, only after a setter has marked it dirty. A positive partial amount
   * wins over invoice selection and is applied inside [min, max] or when it equals the total;
   * otherwise mAmount keeps its previous value. With no partial amount, the sum of enabled invoices
   * is used, or the total when the bill has no invoices.
   */
  private void _recalcPartials() {
    if (!_doRecalcPartials) return;
    
    if (this.mPartialAmount > 0) {
      // && binds tighter than ||, so the value is taken when it lies in [min, max] or equals the
      // total. Example: min 1000, max 5000, total 8000: 3000 and 8000 pass, 6000 would not.
      if((this.mPartialAmount >= this.mPartialAmountMin) 
          && (this.mPartialAmount <= this.mPartialAmountMax)
          || (this.mPartialAmount == this.mAmountTotal)) {
        this.mAmount = this.mPartialAmount;
      }
    }
    else {
      if (this.mInvoices != null && !this.mInvoices.isEmpty()) {
        // When every invoice is selected the sum is skipped and the total is used. Example:
        // invoices a=300, b=500, c=200 with {a, c} selected gives 500.
        if (mInvoicesEnabled.size() == this.mInvoices.size()) {
          this.mAmount = this.mAmountTotal;
        }
        else {
          this.mAmount = 0;
          for (Invoice inv : this.mInvoices) {
            if (inv == null) continue;
            if (this.mInvoicesEnabled.contains(inv.getId())) {
              this.mAmount += inv.getAmount();
            }
          }
        }
      }
      else {
        this.mAmount = this.mAmountTotal;
      }
    }

    // Each live preview is redefined after the amount changes; the copies in mPayInsPreviewsTotal
    // are left as they were.
    if (this.mPayInsPreviews != null) {
      for(PaymentInstrument.Preview pi : this.mPayInsPreviews) {
        pi.redefine("OLD", 0);
      }
    }
    
    // Clearing the flag here makes repeated getters reuse the computed amount until the next
    // successful setter.
    _doRecalcPartials = false;
  }
  
  @Override
  public String getPromoScheme() { return this.mPromoScheme; }

  @Override
  public String getPromoPayIns() { return this.mPromoPayIns; }

  /**Размер на отбивката (не отчита частични плащания)*/
  @Override
  public int getPromoBalance() { return this.mPromoBalance; }

  @Override
  public int getPromoAmountUse() { return this.mPromoAmountUse; }

  @Override
  public int getPromoAmountGet() { return this.mPromoAmountGet; }

  /**
   * These two setters only store values; they do not mark the amount dirty.
   */
  @Override
  public void setPromoAmountUse(int value) { this.mPromoAmountUse = value; }

  @Override
  public void setPromoAmountGet(int value) { this.mPromoAmountGet = value; }
  
  @Override
  public List<PendingPayment.Invoice> getInvoices(final List<PendingPayment.Invoice> dst) {
    // Returns null rather than an empty list when there are no invoices, and appends to dst
    // without clearing it.
    if (this.mInvoices == null || this.mInvoices.isEmpty()) return null;
    List<PendingPayment.Invoice> aDst = (dst != null) ? dst : new ArrayList<PendingPayment.Invoice>();
    aDst.addAll(this.mInvoices);
    return aDst;
  }
  
  @Override
  public boolean setInvoicesEnabled(final Collection<String> ids, final boolean next) {
    if (this.mInvoices == null || this.mInvoices.isEmpty()) return false;
    if (this.mInvoices.size() == 1) return false;//единственият инвойс не може да бъде disabled
    boolean ok = false;
    for (Invoice inv : this.mInvoices) {
      if (inv == null) continue;
      final String id = inv.getId();
      // With ids null, next is applied to every invoice. Otherwise listed invoices get next and
      // unlisted ones get the opposite. Example: invoices a, b, c with ids {a} and next true
      // leaves only a selected.
      if ((ids != null) && !ids.contains(id)) {
        ok |= next ? this.mInvoicesEnabled.remove(id) : this.mInvoicesEnabled.add(id);
      } else {
        ok |= next ? this.mInvoicesEnabled.add(id) : this.mInvoicesEnabled.remove(id);
      }
    }
    // ok is true only if at least one set operation changed the selection, so a call that changes
    // nothing does not force a recalculation.
    if (ok) _doRecalcPartials = true;
    return ok;
  }

  @Override
  public boolean setInvoiceEnabled(String id, boolean next) {
    if (this.mInvoices == null || this.mInvoices.isEmpty()) return false;
    if (this.mInvoices.size() == 1) return false;//единственият инвойс не може да бъде disabled
    // Returns true only when the set really changed, so a repeated call with the same state
    // returns false.
    boolean ok = next ? this.mInvoicesEnabled.add(id) : this.mInvoicesEnabled.remove(id);
    if (ok) _doRecalcPartials = true;
    return ok;
  }
  
  @Override
  public Set<String> getInvoicesEnabled(final Set<String> dst) {
    // Null when the bill has no invoices; otherwise the enabled ids are added to dst, which the
    // caller must clear if it reuses it.
    if (this.mInvoices == null || this.mInvoices.isEmpty()) return null;
    Set<String> aDst = (dst != null) ? dst : new HashSet<String>();
    aDst.addAll(this.mInvoicesEnabled);
    return aDst;
  }

  @Override
  public boolean isInvoiceEnabled(String id) {
    return this.mInvoicesEnabled.contains(id);
  }
  
  @Override
  public int getPartialAmountMin() {
    return this.mPartialAmountMin;
  }
  
  @Override
  public int getPartialAmountMax() {
    return this.mPartialAmountMax;
  }

  @Override
  public int getPartialAmount() {
    return this.mPartialAmount;
  }

  @Override
  public boolean setPartialAmount(Integer value) {
    // A negative min marks a bill without partial-payment limits, so no partial amount is
    // accepted.
    if(this.mPartialAmountMin < 0) return false;
    if (value == null) {
      // Null clears the partial amount, and the amount falls back to the invoice selection or the
      // total.
      value = 0;
    }
    else {
      if(value.intValue() < this.mPartialAmountMin) return false;
      // Example with min 1000, max 5000, total 8000: 500 is rejected, 3000 is kept, 6000 is
      // rejected because it is not above the total, and 9000 is stored as 8000.
      if(value.intValue() > this.mPartialAmountMax) {
        //над максимума се приема само сума над общата, която се свежда до нея
        if (value.intValue() <= this.mAmountTotal) return false;
        value = this.mAmountTotal;
      }
    }
    // An unchanged value returns false and leaves the dirty flag alone.
    if (value.intValue() == this.mPartialAmount) return false;
    this.mPartialAmount = value;
    _doRecalcPartials = true;
    return true;
  }

  @Override
  public boolean isTotalPayment() {
    // Recalculates first, so a pending invoice or partial change is reflected in the comparison.
    _recalcPartials();
    return (mAmountTotal == mAmount);
  }
  
  @Override
  public int getTotalAmount() {
    return this.mAmountTotal;
  }

  @Override
  public PaymentInstrument.Preview getTotalPayInsPreview(String id) {
    // Looks up the construction-time copy, which is unaffected by later partial or invoice
    // changes.
    if (this.mPayInsPreviewsTotal == null || this.mPayInsPreviewsTotal.isEmpty()) return null;
    return this.mPayInsPreviewsTotal.get(id);
  }

  @Deprecated
  public static Safe.Hash createParamsHash(final Safe.Array aPendings) {
    // Kept as an alias that always writes into a new hash.
    return genSendParams_Ids(null, aPendings);
  }

  /**Генерира хеш с параметрите за изпращане на пендингите
   * @param dst Хеш, в който да бъдат записани параметрите. Ако е null ще се генерира нов
   * @param aSrc списък с пендинги
   * @return хеш с отразените в него параметри
   */
  public static Safe.Hash genSendParams_Ids(final Safe.Hash dst, final Safe.Array aSrc) {
    // aSrc must not be null, because its size is read directly; null bills and bills without an id
    // are logged and skipped.
    final int pCup = aSrc.size();
    PendingBill pend;
    String id;
    List<String> billsIds = null;
    List<String> reqsIds = null;
    for (int i = 0; i < pCup; i++) {
      pend = aSrc.R(i, PendingBill.class);
      if (pend == null) {
        EpayLog.error(EpayLog.Head.SYS_COMM, "null bill skipped in genSendParams");
        continue;
      }
      id = pend.getId();
      if (id == null) {
        EpayLog.error(EpayLog.Head.SYS_COMM, "null bill id skipped in genSendParams");
        continue;
      }
      // Any type other than TYPE_INCASO, including TYPE_UNKNOWN, is sent with the bills.
      if (pend.getType() != TYPE_INCASO) {
        if (billsIds == null) {
          billsIds = new ArrayList<String>();
        }
        billsIds.add(id);
      } else {
        if (reqsIds == null) {
          reqsIds = new ArrayList<String>();
        }
        reqsIds.add(id);
      }
    }

    Safe.Hash aDst = (dst != null) ? dst : new Safe.Hash();
    
    // Each key is written only when at least one id was collected. Example: two bills a, b and one
    // request r give bills "a,b" and reqs "r".
    if (billsIds != null) aDst.W(KEY_SEND_BILLS, Common.join(",", billsIds));
    if (reqsIds != null) aDst.W(KEY_SEND_REQS, Common.join(",", reqsIds));
    return aDst;
  }

  /**Генерира хеш с параметрите за частични плащания и избрани инвойси
   * @param dst Хеш, в който да бъдат записани параметрите. Ако е null ще се генерира нов
   * @param aSrc списък с пендинги
   * @return хеш с отразените в него параметри
   */
  public static Safe.Hash genSendParams_PartialAndInvoices(final Safe.Hash dst, final Safe.Array aSrc) {
    final int pCup = aSrc.size();
    PendingBill pend;
    String id;
    List<String> amounts = null;
    List<String> invoices_ = null;
    Set<String> invoices = null;
    for (int i = 0; i < pCup; i++) {
      pend = aSrc.R(i, PendingBill.class);
      if (pend == null) {
        EpayLog.error(EpayLog.Head.SYS_COMM, "null bill skipped in genSendParams");
        continue;
      }
      id = pend.getId();
      if (id == null) {
        EpayLog.error(EpayLog.Head.SYS_COMM, "null bill id skipped in genSendParams");
        continue;
      }
      // Bills paid in full add nothing here, so the server gets neither an amount nor an invoice
      // list for them.
      if(pend.isTotalPayment()) continue;

      // A positive partial amount is sent as "id:amount", and that bill's invoice selection is
      // then ignored.
      int amount = pend.getPartialAmount();
      if (amount > 0) {
        if(amounts == null) {
          amounts = new ArrayList<String>();
        }
        amounts.add(id + ":" + amount);
        continue;
      }
      
      // One set is reused for every bill and cleared each time, because getInvoicesEnabled only
      // appends.
      if (invoices == null) {
        invoices = new HashSet<String>();
      } else {
        invoices.clear();
      }
      pend.getInvoicesEnabled(invoices);
      String value = null;
      // Each selected invoice id becomes "billId:invoiceId". Example: bill 7 with x and y selected
      // gives "7:x,7:y", in HashSet order. A bill with nothing selected adds no entry.
      for(String idn : invoices) {
        if(value == null) {
          value = id + ":" + idn;
        } else {
          value += ("," + id + ":" + idn);
        }
      }
      if (value != null) {
        if(invoices_ == null) {
          invoices_ = new ArrayList<String>();
        }
        invoices_.add(value);
      }
    }

    Safe.Hash aDst = (dst != null) ? dst : new Safe.Hash();

    if (amounts != null) aDst.W(KEY_SEND_AMOUNTS, Common.join(",", amounts));
    if (invoices_ != null) aDst.W(KEY_SEND_INVOICES, Common.join(",", invoices_));
    return aDst;
  }

  /**
   * The first pass keys each hash by its ID, so a later entry with the same ID replaces an earlier
   * one. Entries whose ID Common.asBool rejects are skipped.
   */
  public static void init_PayInsPreviews(Safe.Array pis, IndexedList<PaymentInstrument.Preview> dst) 
  {
    Map<String, Safe.Hash> map = new HashMap<String, Safe.Hash>();
    
    Safe.Hash h;
    final int pCup = pis.size();
    for (int i = 0; i < pCup; i++) {
      h = pis.R(i, Safe.Hash.class);
      if (h == null) continue;
      String pi_id = h.R("ID", String.class);
      if (!Common.asBool(pi_id)) continue;
      map.put(pi_id, h);
    }
    
    String s;
    PaymentInstrument.Preview pip;
    // PROMO_FULL holds another instrument's ID. It is swapped for that instrument's hash from the
    // same array before the preview is built. dst receives previews in HashMap order, not source
    // order.
    for (Map.Entry<String, Safe.Hash> me : map.entrySet()) {
      h = me.getValue();
      s = h.R("PROMO_FULL", String.class);
      if (s != null) {
        h.W("PROMO_FULL", map.get(s));
      }
      pip = new PaymentInstrument.Preview(h);
      final String pi_id = pip.getId();
      if (!Common.asBool(pi_id)) continue;
      dst.add(pi_id, pip);
    }
  }

  /**
   * The order matters: mAmount is read before the promo cap, the default partial max and the total
   * snapshot, which all depend on it.
   */
  public PendingBill(Safe.Hash src) {
    mId = src.R(KEY_ID, String.class);
    mName = src.R(KEY_SHORT_NAME, String.class);
    mShortDesc = src.R(KEY_DESCR, String.class);
    mLongDesc = src.R(KEY_LONG_DESC, String.class);
    mReason = src.R(KEY_REASON, String.class);
    
    String s = src.R(KEY_MERCHANT, String.class);
    if (s != null) {
      mMerchant = new Correspondent(
        s, null
        , src.R(KEY_MERCHANT_NAME, String.class)
        , src.R(KEY_MERCHANT_IMG, String.class)
        , src.R(KEY_MERCHANT_PHONE, String.class)
        , src.R(KEY_MERCHANT_EMAIL, String.class)
      );
    }

    s = src.R(KEY_RCPT_KIN, String.class);
    if (s != null) {
      mRecipient = new Correspondent(
        null, s
        , src.R(KEY_RCPT_NAME, String.class)
        , src.R(KEY_RCPT_IMG, String.class)
        , src.R(KEY_RCPT_GSM, String.class)
        , src.R(KEY_RCPT_EMAIL, String.class)
      );
    }

    Safe.Hash hAttrs = src.R(KEY_ATTR, Safe.Hash.class);
    if (hAttrs != null) {
      mPermissions = new Permissions(
          hAttrs.P(KEY_ATTR_CANPAY, Byte.class, (byte) 0) == 1
          , hAttrs.P(KEY_ATTR_CANBLOCK, Byte.class, (byte) 0) == 1
          , hAttrs.P(KEY_ATTR_CANFAV, Byte.class, (byte) 0) == 1
      );
    }
    mIdn = src.R(KEY_IDN, String.class);
    mAmount = src.P(KEY_AMOUNT, Integer.class, 0);
    
    mCurrency = src.R(KEY_CURRENCY, String.class);
    mType = src.P(KEY_TYPE, Byte.class, TYPE_UNKNOWN);
    mState = src.P(KEY_STATE, Byte.class, (byte) 0);
    mStatusText = src.R(KEY_STATE_TEXT, String.class);
    
    Safe.Array aPis = src.R(KEY_PAYMENT_INSTRUMENTS, Safe.Array.class);
    if (aPis != null) {
      mPayInsPreviews = new IndexedList<PaymentInstrument.Preview>();
      init_PayInsPreviews(aPis, mPayInsPreviews);
    }
    
    Safe.Array aInvs = src.R(KEY_INVOICES, Safe.Array.class);
    if(aInvs != null) {
      mInvoices = new ArrayList<Invoice>();
      mInvoicesEnabled = new HashSet<String>();
      Safe.Hash h;
      Invoice inv;
      final int pCup = aInvs.size();
      for(int i = 0; i< pCup; i++) {
        h = aInvs.R(i, Safe.Hash.class);
        if(h == null) continue;
        inv = new Invoice(h);
        // The parent link is set here and not by the Invoice constructor, so getPendingPayment
        // works only for invoices built through this constructor.
        inv.mParent = this;
        mInvoices.add(inv);
        // Every parsed invoice starts selected, so the first recalculation without changes gives
        // the total.
        mInvoicesEnabled.add(inv.getId());
      }
    }
    
    Safe.Hash hPromo = src.R(KEY_PROMO, Safe.Hash.class);
    if (hPromo != null) {
      mPromoScheme = hPromo.R(KEY_PROMO_SCHEME, String.class);
      mPromoPayIns = hPromo.R(KEY_PROMO_PAYMENT_INSTRUMENT, String.class);
      mPromoBalance = hPromo.P(KEY_PROMO_AMOUNT, Integer.class, 0);
      // The promo balance is capped at the bill amount as read at construction.
      if (mPromoBalance > mAmount) mPromoBalance = mAmount;
    } else {
      mPromoScheme = null;
      mPromoPayIns = null;
      mPromoBalance = 0;
    }

    Safe.Hash hPartial = src.R(KEY_PARTIAL, Safe.Hash.class);
    if (hPartial != null) {
      mPartialAmountMin = hPartial.P(KEY_PARTIAL_AMOUNT_MIN, Integer.class, 0);
      // Without AMOUNT_MAX the upper bound defaults to the full amount.
      mPartialAmountMax = hPartial.P(KEY_PARTIAL_AMOUNT_MAX, Integer.class, mAmount);
    } else {
      mPartialAmountMin = -1;
      mPartialAmountMax = mAmount;
    }

    //кешираме общата сума
    mAmountTotal = mAmount;
    
    // Each total preview is a copy made with the Preview copy constructor and keyed by the
    // original's id.
    if(mPayInsPreviews != null) {
      mPayInsPreviewsTotal = new IndexedList<PaymentInstrument.Preview>();
      PaymentInstrument.Preview pi;
      for (PaymentInstrument.Preview pi0 : mPayInsPreviews) {
        pi = new PaymentInstrument.Preview(pi0);
        mPayInsPreviewsTotal.add(pi0.getId(), pi);
      }
    }
  }
  
  /**
   * One invoice of a bill, parsed from an element of the INVOICES array.
   */
  public static final class Invoice
  implements PendingPayment.Invoice
  {
    
    private PendingBill mParent;
    private String mId;
    private String mShortDesc;
    private String mLongDesc;
    private String mIdn;
    private int mAmount;
    private int mNo;
    private IndexedList<PaymentInstrument.Preview> mPayInsPreviews;

    @Override
    public String getId() { return this.mId; }
    @Override
    public String getDescription() { return this.mLongDesc; }
    /**
     * The name shown for an invoice is its IDN.
     */
    @Override
    public String getName() { return this.mIdn; }
    
    public String getShortDesc() { return this.mShortDesc; }
    public String getLongDesc() { return this.mLongDesc; }
    public String getIDN() { return this.mIdn; }
    @Override
    public int getAmount() { return this.mAmount; }
    @Override
    public int getNo() { return this.mNo; }
    @Override
    public PendingPayment getPendingPayment() { return this.mParent; }

    @Override
    public PaymentInstrument.Preview getPayInsPreview(String firmiId) {
      if(this.mPayInsPreviews == null) return null;
      return this.mPayInsPreviews.get(firmiId);
    }
    
    public Invoice(Safe.Hash src) {
      mId = src.R(KEY_INVOICE_ID, String.class);
      mShortDesc = src.R(KEY_INVOICE_DESCR, String.class);
      mLongDesc = src.R(KEY_INVOICE_LONG_DESC, String.class);
      mIdn = src.R(KEY_INVOICE_IDN, String.class);
      // The integer AMOUNT is used if present; otherwise a float AMOUNT is formatted to two
      // decimals in the English locale, so 12.5 becomes "12.50" with a dot, and converted by
      // Common.Amount.toValue.
      mAmount = src.P(KEY_INVOICE_AMOUNT, Integer.class, Common.Amount.toValue(String.format(Locale.ENGLISH, "%.2f", src.P(KEY_INVOICE_AMOUNT, Float.class, 0f))));
      mNo = src.P(KEY_INVOICE_NO, Integer.class, 0);
      
      // Invoice previews are built directly from their hashes, without the PROMO_FULL linking that
      // init_PayInsPreviews applies to bill previews.
      Safe.Array aPis = src.R(KEY_PAYMENT_INSTRUMENTS, Safe.Array.class);
      if (aPis != null) {
        mPayInsPreviews = new IndexedList<PaymentInstrument.Preview>();
        PaymentInstrument.Preview pip;
        Safe.Hash h;
        final int pCup = aPis.size();
        for (int i = 0; i < pCup; i++) {
          h = aPis.R(i, Safe.Hash.class);
          if (h == null) continue;
          pip = new PaymentInstrument.Preview(h);
          final String pi_id = pip.getId();
          if (!Common.asBool(pi_id)) continue;
          mPayInsPreviews.add(pi_id, pip);
        }
      }
      
    }
  }
}
