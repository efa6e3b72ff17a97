/*
 * Implements ConfirmationLine as a keyed property bean. Every accessor reads or writes one
 * property of the inherited store under the string key matching its name, casting reads to String
 * or Double. Unlike the header bean, it registers no rename and no converter, so both maps handed
 * to the base stay empty.
 */
package de.norvovex.api.accounting;

import com.cyteto.v20.bean.TwoWayConverter;
import com.cyteto.v20.rest.entity.EntityBean;

import java.util.HashMap;
import java.util.Map;

public class ConfirmationLineBean
	extends EntityBean<ConfirmationLine>
	implements ConfirmationLine {

	private static final long serialVersionUID = 1L;

	/**
	 * Empty and static, so confirmation stays an ordinary key here, read by getConfirmation,
	 * rather than being paired with id as in the header bean.
	 */
	private static Map<String, String> renames = new HashMap<>();
	private static Map<String, TwoWayConverter> retypes = new HashMap<>();

	public ConfirmationLineBean() {
		// Passes the interface type, which the erased generic parameter can't supply at runtime.
		super(ConfirmationLine.class);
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
	public String getConfirmation() {
		return (String) get("confirmation");
	}

	@Override
	public void setConfirmation(String value) {
		set("confirmation", value);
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
		// A null stored value passes the cast and is returned as null; assigning the result to a
		// primitive double would then throw NullPointerException.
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
	public Double getAmountExternal() {
		// amountExternal and amountInternal are separate keys, and this bean derives neither of
		// them from hours or unitPrice.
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

	@Override
	public String getOriginalOfferLine() {
		return (String) get("originalOfferLine");
	}

	@Override
	public void setOriginalOfferLine(String value) {
		set("originalOfferLine", value);
	}

}
