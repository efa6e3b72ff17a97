/*
 * Implements an offer line as a keyed property bean: each getter casts the value stored under its
 * property name, and each setter stores under that name. No renames or converters are registered,
 * so offer is read and written under its own key rather than paired with id as in OfferHeaderBean.
 */
package de.norvovex.api.accounting;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.HashMap;
import java.util.Map;

public class OfferLineBean
	extends EntityBean<OfferLine>
	implements OfferLine {

	private static final long serialVersionUID = 1L;

	/**
	 * Static and empty, shared by every instance through getRenames.
	 */
	private static Map<String, String> renames = new HashMap<>();
	private static Map<String, TwoWayConverter> retypes = new HashMap<>();

	public OfferLineBean() {
		// Gives the base the interface type, which the erased generic parameter can't provide at
		// runtime.
		super(OfferLine.class);
	}

	protected Map<String, String> getRenames() {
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
	public String getOffer() {
		return (String) get("offer");
	}

	@Override
	public void setOffer(String value) {
		set("offer", value);
	}

	@Override
	public String getPosition() {
		return (String) get("position");
	}

	@Override
	public void setPosition(String value) {
		set("position", value);
	}

	@Override
	public Double getHours() {
		// Null passes the cast, but unboxing it into a primitive double would throw
		// NullPointerException.
		return (Double) get("hours");
	}

	@Override
	public void setHours(Double value) {
		set("hours", value);
	}

	@Override
	public Double getUnitPrice() {
		return (Double) get("unitPrice");
	}

	@Override
	public void setUnitPrice(Double value) {
		set("unitPrice", value);
	}

	@Override
	public Double getAmountExternalOriginal() {
		// amountExternalOriginal, tradeDiscount and amountExternal are three separate keys. This
		// bean does no arithmetic linking them, so a caller changing one leaves the others as
		// stored.
		return (Double) get("amountExternalOriginal");
	}

	@Override
	public void setAmountExternalOriginal(Double value) {
		set("amountExternalOriginal", value);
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
	public Double getAmountExternal() {
		return (Double) get("amountExternal");
	}

	@Override
	public void setAmountExternal(Double value) {
		set("amountExternal", value);
	}

	@Override
	public Double getAmountInternal() {
		return (Double) get("amountInternal");
	}

	@Override
	public void setAmountInternal(Double value) {
		set("amountInternal", value);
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
	public String getCost() {
		// Returned as a String rather than a number, unlike the amount properties.
		return (String) get("cost");
	}

	@Override
	public void setCost(String value) {
		set("cost", value);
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
	public String getSource() {
		return (String) get("source");
	}

	@Override
	public void setSource(String value) {
		set("source", value);
	}

}
