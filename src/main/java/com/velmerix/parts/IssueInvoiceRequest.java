/*
 * Carries what is needed to invoice one inventory item against a vehicle's VIN: quantity, price,
 * cost, taxes, an invoice preference, and flags for inventory handling. Jakarta Bean Validation
 * annotations mark required fields and ranges. The @Valid fields cascade validation into each Tax
 * and into the InvoicePreference. The constraints act only when a validator is run on the object.
 * Setters return this so a request can be built in one chained expression.
 */
package com.velmerix.parts;

import com.velmerix.client.Tax;
import com.yworks.util.annotation.Obfuscation;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.experimental.Accessors;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

@Data
@Obfuscation
@Accessors(chain = true)
public class IssueInvoiceRequest {
	@NotBlank(message = "VIN is required")
	private String vin;
	
	@NotBlank(message = "EMS file name is required")
	private String emsFileName;
	
	@NotNull(message = "Invoice number is required")
	private Long invoiceNumber;
	
	@NotNull(message = "Description is required")
	private String description;
	
	@NotNull(message = "Invoice date is required")
	private LocalDateTime invoiceDate;
	
	@NotNull(message = "Inventory ID is required")
	@Min(value = 1, message = "Inventory ID is required")
	private Long inventoryId;
	
	@NotNull(message = "Quantity is required")
	@Min(value = 1, message = "Quantity is required")
	private Integer qty;
	
	@Min(value = 0, message = "Price is required")
	private Double price;
	
	@Min(value = 0, message = "Cost is required")
	private Double cost;
	
	@Valid
	private List<Tax> taxes =  new ArrayList<>();
	
	@NotNull(message = "Invoice preference is required")
	@Valid
	private InvoicePreference invoicePreference;
	
	/**
	 * This flag reads true unless a caller explicitly sets it to false.
	 */
	private boolean reduceInventory = true;
	
	private String supplierTaxId;
	
	/**
	 * The accessors are isVendorInventory() and setVendorInventory(), so JavaBeans-style binders
	 * see a property named vendorInventory, not isVendorInventory.
	 */
	private boolean isVendorInventory = false;

	public String getVin() {
		return vin;
	}

	public String getEmsFileName() {
		return emsFileName;
	}

	public Long getInvoiceNumber() {
		return invoiceNumber;
	}

	public String getDescription() {
		return description;
	}

	public LocalDateTime getInvoiceDate() {
		return invoiceDate;
	}

	public Long getInventoryId() {
		return inventoryId;
	}

	public Integer getQty() {
		return qty;
	}

	public Double getPrice() {
		return price;
	}

	public Double getCost() {
		return cost;
	}

	public List<Tax> getTaxes() {
		return taxes;
	}

	public InvoicePreference getInvoicePreference() {
		return invoicePreference;
	}

	public boolean isReduceInventory() {
		return reduceInventory;
	}

	public String getSupplierTaxId() {
		return supplierTaxId;
	}

	public boolean isVendorInventory() {
		return isVendorInventory;
	}

	public IssueInvoiceRequest setVin(String vin) {
		this.vin = vin;
		return this;
	}

	public IssueInvoiceRequest setEmsFileName(String emsFileName) {
		this.emsFileName = emsFileName;
		return this;
	}

	public IssueInvoiceRequest setInvoiceNumber(Long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
		return this;
	}

	public IssueInvoiceRequest setDescription(String description) {
		this.description = description;
		return this;
	}

	public IssueInvoiceRequest setInvoiceDate(LocalDateTime invoiceDate) {
		this.invoiceDate = invoiceDate;
		return this;
	}

	public IssueInvoiceRequest setInventoryId(Long inventoryId) {
		this.inventoryId = inventoryId;
		return this;
	}

	public IssueInvoiceRequest setQty(Integer qty) {
		this.qty = qty;
		return this;
	}

	public IssueInvoiceRequest setPrice(Double price) {
		this.price = price;
		return this;
	}

	public IssueInvoiceRequest setCost(Double cost) {
		this.cost = cost;
		return this;
	}

	/**
	 * The caller's list is stored by reference, so later changes to that list show through this
	 * request.
	 */
	public IssueInvoiceRequest setTaxes(List<Tax> taxes) {
		this.taxes = taxes;
		return this;
	}

	public IssueInvoiceRequest setInvoicePreference(InvoicePreference invoicePreference) {
		this.invoicePreference = invoicePreference;
		return this;
	}

	public IssueInvoiceRequest setReduceInventory(boolean reduceInventory) {
		this.reduceInventory = reduceInventory;
		return this;
	}

	public IssueInvoiceRequest setSupplierTaxId(String supplierTaxId) {
		this.supplierTaxId = supplierTaxId;
		return this;
	}

	public IssueInvoiceRequest setVendorInventory(boolean isVendorInventory) {
		this.isVendorInventory = isVendorInventory;
		return this;
	}
}
