/*
 * Holds an invoice id and invoice number together with a returnQty flag, an inventory id and a
 * quantity. Every setter returns this instance for chaining, and no validation constraints are
 * declared.
 */
package com.velmerix.parts;

import com.yworks.util.annotation.Obfuscation;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Obfuscation
@Accessors(chain = true)
public class InvoiceVoidRequest {
	private Long id;
	private Long invoiceNumber;
	/**
	 * This field is a primitive, so it reads false when never set, while the wrapper fields read
	 * null.
	 */
	private boolean returnQty;
	private Long inventoryId;
	private Integer qty;
	public Long getId() {
		return id;
	}
	public Long getInvoiceNumber() {
		return invoiceNumber;
	}
	public boolean isReturnQty() {
		return returnQty;
	}
	public Long getInventoryId() {
		return inventoryId;
	}
	public Integer getQty() {
		return qty;
	}
	public InvoiceVoidRequest setId(Long id) {
		this.id = id;
		return this;
	}
	public InvoiceVoidRequest setInvoiceNumber(Long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
		return this;
	}
	public InvoiceVoidRequest setReturnQty(boolean returnQty) {
		this.returnQty = returnQty;
		return this;
	}
	public InvoiceVoidRequest setInventoryId(Long inventoryId) {
		this.inventoryId = inventoryId;
		return this;
	}
	/**
	 * The setter takes an Integer, so null is accepted and stored as is.
	 */
	public InvoiceVoidRequest setQty(Integer qty) {
		this.qty = qty;
		return this;
	}
	
}
