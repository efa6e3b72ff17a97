/*
 * Backs an offer header with a keyed property store: getters fetch the value under their
 * property's name and cast it, and setters store under the same name. The shared static renames
 * map pairs offer with id, and the retypes map stays empty; both go to the base through getRenames
 * and getRetypes. Its properties mirror much of the confirmation header, with offer status, offer
 * total, trade discount and payment terms in place of the confirmation-specific ones.
 */
package de.norvovex.api.accounting;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.time.PureDate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfferHeaderBean
	extends EntityBean<OfferHeader>
	implements OfferHeader {

	private static final long serialVersionUID = 1L;

	/**
	 * One map for every instance, filled once by the static block at class load.
	 */
	private static Map<String, String> renames = new HashMap<>();
	private static Map<String, TwoWayConverter> retypes = new HashMap<>();
	
	static {
		// Ties the name offer to id, the key that getId and setId use. OfferLineBean instead keeps
		// offer as its own property.
		renames.put("offer", "id");
	}

	public OfferHeaderBean() {
		super(OfferHeader.class);
	}

	protected Map<String, String> getRenames() {
		// Hands back the shared map itself, so any change a caller makes reaches every instance.
		return renames;
	}

	protected Map<String, TwoWayConverter> getRetypes() {
		return retypes;
	}

	@Override
	public String getId() {
		return (String) get("id");
	}

	@Override
	public void setId(String value) {
		set("id", value);
	}

	@Override
	public String getDescription() {
		return (String) get("description");
	}

	@Override
	public void setDescription(String value) {
		set("description", value);
	}

	@Override
	public String getProject() {
		return (String) get("project");
	}

	@Override
	public void setProject(String value) {
		set("project", value);
	}

	@Override
	public String getOfferStatus() {
		return (String) get("offerStatus");
	}

	@Override
	public void setOfferStatus(String value) {
		set("offerStatus", value);
	}

	@Override
	public String getGroupingOption() {
		return (String) get("groupingOption");
	}

	@Override
	public void setGroupingOption(String value) {
		set("groupingOption", value);
	}

	@Override
	public Double getAmount() {
		return (Double) get("amount");
	}

	@Override
	public void setAmount(Double value) {
		set("amount", value);
	}

	@Override
	public String getValueAddedTax() {
		return (String) get("valueAddedTax");
	}

	@Override
	public void setValueAddedTax(String value) {
		set("valueAddedTax", value);
	}

	@Override
	public Double getOfferTotal() {
		// offerTotal, amount and tradeDiscount are stored under separate keys, and nothing in this
		// bean computes the total from the others.
		return (Double) get("offerTotal");
	}

	@Override
	public void setOfferTotal(Double value) {
		set("offerTotal", value);
	}

	@Override
	public Double getGrossMargin() {
		return (Double) get("grossMargin");
	}

	@Override
	public void setGrossMargin(Double value) {
		set("grossMargin", value);
	}

	@Override
	public Double getTradeDiscount() {
		return (Double) get("tradeDiscount");
	}

	@Override
	public void setTradeDiscount(Double value) {
		set("tradeDiscount", value);
	}

	@Override
	public Double getRate() {
		return (Double) get("rate");
	}

	@Override
	public void setRate(Double value) {
		set("rate", value);
	}

	@Override
	public String getEmployee() {
		return (String) get("employee");
	}

	@Override
	public void setEmployee(String value) {
		set("employee", value);
	}

	@Override
	public PureDate getOfferDate() {
		// A value of another type under offerDate fails the cast with ClassCastException; null
		// passes through.
		return (PureDate) get("offerDate");
	}

	@Override
	public void setOfferDate(PureDate value) {
		set("offerDate", value);
	}

	@Override
	public PureDate getValidUntilDate() {
		return (PureDate) get("validUntilDate");
	}

	@Override
	public void setValidUntilDate(PureDate value) {
		set("validUntilDate", value);
	}

	@Override
	public String getOriginalOffer() {
		return (String) get("originalOffer");
	}

	@Override
	public void setOriginalOffer(String value) {
		set("originalOffer", value);
	}

	@Override
	public String getNote() {
		return (String) get("note");
	}

	@Override
	public void setNote(String value) {
		set("note", value);
	}

	@Override
	public List<String> getOfferLines() {
		// Unchecked cast: the element type is not verified, so a non-String entry fails only when
		// it is read.
		return (List<String>) get("offerLines");
	}

	@Override
	public void setOfferLines(List<String> value) {
		set("offerLines", value);
	}

	@Override
	public String getPaymentTerms() {
		return (String) get("paymentTerms");
	}

	@Override
	public void setPaymentTerms(String value) {
		set("paymentTerms", value);
	}

}
