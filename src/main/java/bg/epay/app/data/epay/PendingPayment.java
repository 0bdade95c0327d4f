/*
 * Declares the contract for a payment that waits for the user, extending Transfer with its
 * correspondent, amount, currency, texts, payment-instrument previews, promo amounts and
 * permissions. Implementations may let the user pay part of the amount or pick single invoices,
 * and the partial and invoice groups of methods cover those cases. The promo setters let a caller
 * change how much promo value is used or gained before paying. Permissions and Invoice are nested
 * value types that these methods return.
 */
package bg.epay.app.data.epay;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface PendingPayment extends Transfer
{
	@Override
	String getId();
	
	boolean isTotalPayment();
	
	@Override
	byte getState();
	@Override
	void setState(byte state);
	@Override
	String getStateText();
	@Override
	void setStateText(String stateText);
	
	Correspondent getCorrespondent();
	int getAmount();
	String getCurrency();
	String getName();
	String getDescription();
	String getReason();
	
	PaymentInstrument.Preview getPayInsPreview(String id);
	PaymentInstrument.Preview getTotalPayInsPreview(String id);
	
	Permissions getPermissions();
	String getPromoScheme();
	String getPromoPayIns();
	int getPromoBalance();
	int getPromoAmountUse();
	int getPromoAmountGet();
	void setPromoAmountUse(int promoAmount);
	void setPromoAmountGet(int promoAmount);
	int getTotalAmount();
	
	// Partial
	int getPartialAmount();
	int getPartialAmountMin();
	int getPartialAmountMax();
	boolean setPartialAmount(Integer amount);
	
	// Individual Invoice
	List<Invoice> getInvoices(List<Invoice> result);
	Set<String> getInvoicesEnabled(Set<String> result);
	boolean isInvoiceEnabled(String id);
	boolean setInvoiceEnabled(String id, boolean enabled);
	boolean setInvoicesEnabled(Collection<String> ids, boolean enabled);
	
	
	/**
	 * Holds three flags with getters only; the constructor is protected, so code outside this
	 * package cannot create one.
	 */
	final class Permissions
	{
		private boolean mCanPay;
		private boolean mCanBlock;
		private boolean mCanFav;
		
		public boolean canPay()
		{
			return mCanPay;
		}
		
		public boolean canBlock()
		{
			return mCanBlock;
		}
		
		public boolean canFav()
		{
			return mCanFav;
		}
		
		protected Permissions(boolean canPay,
				boolean canBlock,
				boolean canFav)
		{
			mCanPay = canPay;
			mCanBlock = canBlock;
			mCanFav = canFav;
		}
	}
	
	interface Invoice
	{
		PendingPayment getPendingPayment();
		
		String getId();
		
		int getNo();
		String getName();
		String getDescription();
		int getAmount();
		
		PaymentInstrument.Preview getPayInsPreview(String id);
	}
}
