/*
 * Holds the result of an operation: a success flag, a message, an invoice id, a pnId and a list of
 * Invoice objects. Chained setters let it be filled in one expression.
 */
package com.velmerix.parts;

import com.yworks.util.annotation.Obfuscation;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@Obfuscation
@Accessors(chain = true)
public class IssueInvoiceResponse {
	/**
	 * This field is a primitive, so it reads false until setSuccess(true) is called.
	 */
	private boolean success;
	private String message;
	private Long invoiceId;
	private Long pnId;
	/**
	 * This field is package-private, unlike the others, and has no initializer, so it is null
	 * until setInvoices is called.
	 */
	List<Invoice> invoices;
	public boolean isSuccess() {
		return success;
	}
	public String getMessage() {
		return message;
	}
	public Long getInvoiceId() {
		return invoiceId;
	}
	public Long getPnId() {
		return pnId;
	}
	public List<Invoice> getInvoices() {
		return invoices;
	}
	public IssueInvoiceResponse setSuccess(boolean success) {
		this.success = success;
		return this;
	}
	public IssueInvoiceResponse setMessage(String message) {
		this.message = message;
		return this;
	}
	public IssueInvoiceResponse setInvoiceId(Long invoiceId) {
		this.invoiceId = invoiceId;
		return this;
	}
	public IssueInvoiceResponse setPnId(Long pnId) {
		this.pnId = pnId;
		return this;
	}
	public IssueInvoiceResponse setInvoices(List<Invoice> invoices) {
		this.invoices = invoices;
		return this;
	}
}
