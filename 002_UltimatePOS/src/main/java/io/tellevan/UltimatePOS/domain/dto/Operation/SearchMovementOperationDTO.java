/*
 * Mutable bean holding the search filters and the page request for the operation lists. It only
 * stores values and applies none of them itself. Object fields default to null, meaning the filter
 * was not given, while the two int page fields default to 0, so a missing value cannot be told
 * apart from a real zero. List fields keep the caller's list instance, not a copy.
 */
package io.tellevan.UltimatePOS.domain.dto.Operation;

import io.tellevan.UltimatePOS.domain.BuyType;
import io.tellevan.UltimatePOS.domain.InvoiceKind;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Filters for the paged lists of operations (buy orders, transfers, requests, productions,
 * quotations and invoices). Every filter may stay null; each list service applies only the filters
 * it knows and skips the null ones. Ids in the lists are UUID strings.
 */
public class SearchMovementOperationDTO {

	private StatusDTO status;
	/**
	 * The plural lists can hold several values for each filter (folios, descriptions, places,
	 * origin places, providers, charges). Each entry is kept as given, with no parsing.
	 */
	private List<String> foliosList;
	private List<String> descriptionsList;
	private List<String> placeList;
	private List<String> placeOriginList;
	private List<String> providerList;
	private List<String> chargesList;
	/**
	 * tipoCargo holds free Strings, while invoiceKinds holds enum values, so only the latter are
	 * limited to known constants.
	 */
	private List<String> tipoCargo;
	private List<InvoiceKind> invoiceKinds;
	/**
	 * Two date ranges are held, startDate/endDate and dueStartDate/dueEndDate. Either bound of
	 * each may be null on its own, since nothing here ties the bounds together or checks that
	 * start comes before end.
	 */
	private LocalDateTime startDate;
	private LocalDateTime endDate;
	private LocalDateTime dueStartDate;
	private LocalDateTime dueEndDate;
	/**
	 * A single point in time, separate from both ranges.
	 */
	private LocalDateTime date;
	private BuyType buyType;
	/**
	 * The boxed Booleans have three states (null for not given, true and false), which a primitive
	 * boolean could not hold.
	 */
	private Boolean advancedPayment;
	private Boolean isPaid;
	/**
	 * Which side of a transfer or request is listed: "send", "receive", "request",
	 * "requisition", "buy" or "paid".
	 */
	private String typeView;
	/**
	 * UUID string of the place the list is seen from.
	 */
	private String place;
	/**
	 * A single folio held next to foliosList; the two fields are independent of each other.
	 */
	private String folio;
	/**
	 * Page size and zero-based page number, used by the transfer and request lists.
	 */
	private int pageSize;
	/**
	 * Primitive int, so an unset page number reads as 0, the first page in a zero-based scheme.
	 * For example, pageNumber 2 with pageSize 20 names the third page, items 40 to 59. An unset
	 * pageSize also reads as 0.
	 */
	private int pageNumber;

	public StatusDTO getStatus() {
		return status;
	}

	public void setStatus(StatusDTO status) {
		this.status = status;
	}

	public List<String> getFoliosList() {
		return foliosList;
	}

	public void setFoliosList(List<String> foliosList) {
		this.foliosList = foliosList;
	}

	public List<String> getDescriptionsList() {
		return descriptionsList;
	}

	public void setDescriptionsList(List<String> descriptionsList) {
		this.descriptionsList = descriptionsList;
	}

	public List<String> getPlaceList() {
		return placeList;
	}

	public void setPlaceList(List<String> placeList) {
		this.placeList = placeList;
	}

	public List<String> getPlaceOriginList() {
		return placeOriginList;
	}

	public void setPlaceOriginList(List<String> placeOriginList) {
		this.placeOriginList = placeOriginList;
	}

	public List<String> getProviderList() {
		return providerList;
	}

	public void setProviderList(List<String> providerList) {
		this.providerList = providerList;
	}

	public List<String> getChargesList() {
		return chargesList;
	}

	public void setChargesList(List<String> chargesList) {
		this.chargesList = chargesList;
	}

	public List<String> getTipoCargo() {
		return tipoCargo;
	}

	public void setTipoCargo(List<String> tipoCargo) {
		this.tipoCargo = tipoCargo;
	}

	public List<InvoiceKind> getInvoiceKinds() {
		return invoiceKinds;
	}

	public void setInvoiceKinds(List<InvoiceKind> invoiceKinds) {
		this.invoiceKinds = invoiceKinds;
	}

	public LocalDateTime getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDateTime startDate) {
		this.startDate = startDate;
	}

	public LocalDateTime getEndDate() {
		return endDate;
	}

	public void setEndDate(LocalDateTime endDate) {
		this.endDate = endDate;
	}

	public LocalDateTime getDueStartDate() {
		return dueStartDate;
	}

	public void setDueStartDate(LocalDateTime dueStartDate) {
		this.dueStartDate = dueStartDate;
	}

	public LocalDateTime getDueEndDate() {
		return dueEndDate;
	}

	public void setDueEndDate(LocalDateTime dueEndDate) {
		this.dueEndDate = dueEndDate;
	}

	public LocalDateTime getDate() {
		return date;
	}

	public void setDate(LocalDateTime date) {
		this.date = date;
	}

	public BuyType getBuyType() {
		return buyType;
	}

	public void setBuyType(BuyType buyType) {
		this.buyType = buyType;
	}

	public Boolean getAdvancedPayment() {
		return advancedPayment;
	}

	public void setAdvancedPayment(Boolean advancedPayment) {
		this.advancedPayment = advancedPayment;
	}

	public Boolean getIsPaid() {
		return isPaid;
	}

	public void setIsPaid(Boolean isPaid) {
		this.isPaid = isPaid;
	}

	public String getTypeView() {
		return typeView;
	}

	public void setTypeView(String typeView) {
		this.typeView = typeView;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getFolio() {
		return folio;
	}

	public void setFolio(String folio) {
		this.folio = folio;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
}
