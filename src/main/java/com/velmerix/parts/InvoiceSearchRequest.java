/*
 * Holds optional search criteria for invoices: a VIN, a start and end date, and an invoice number.
 * No validation is declared, so each field may stay null, and every setter returns this instance
 * so criteria can be chained in one expression.
 */
package com.velmerix.parts;

import com.yworks.util.annotation.Obfuscation;

import lombok.Data;
import lombok.experimental.Accessors;

import java.time.LocalDate;

@Data
@Obfuscation
@Accessors(chain = true)
public class InvoiceSearchRequest {
	private String vin;
	private LocalDate startDate;
	private LocalDate endDate;
	private Long invoiceNumber;
	public String getVin() {
		return vin;
	}
	public LocalDate getStartDate() {
		return startDate;
	}
	public LocalDate getEndDate() {
		return endDate;
	}
	public Long getInvoiceNumber() {
		return invoiceNumber;
	}
	/**
	 * The setter returns the same object so a caller can write new
	 * InvoiceSearchRequest().setVin(v).setEndDate(d).
	 */
	public InvoiceSearchRequest setVin(String vin) {
		this.vin = vin;
		return this;
	}
	public InvoiceSearchRequest setStartDate(LocalDate startDate) {
		this.startDate = startDate;
		return this;
	}
	public InvoiceSearchRequest setEndDate(LocalDate endDate) {
		this.endDate = endDate;
		return this;
	}
	public InvoiceSearchRequest setInvoiceNumber(Long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
		return this;
	}
}
