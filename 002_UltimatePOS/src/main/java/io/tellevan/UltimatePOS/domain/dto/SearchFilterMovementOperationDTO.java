/*
 * Mutable bean that carries a request-order search: paging, a view selector, place and folio
 * filters, a status and a date range. It only stores these values. The two page ints default to 0,
 * every object field defaults to null, and lists are kept by reference, not copied.
 */
package io.tellevan.UltimatePOS.domain.dto;

import io.tellevan.UltimatePOS.domain.dto.Operation.StatusDTO;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Filters and page of a request order search. Places are UUID strings; only the first folio and
 * the first description are used.
 */
public class SearchFilterMovementOperationDTO {

	/**
	 * Zero-based.
	 */
	private int pageNumber;

	/**
	 * Reads 0 when unset. With pageNumber 3 and pageSize 10, the zero-based page covers items 30
	 * to 39.
	 */
	private int pageSize;

	/**
	 * "request" for the requesting side; any other value searches from the other place.
	 */
	private String typeView;

	/**
	 * Both place lists hold UUID strings as given; nothing here parses or checks them.
	 */
	private List<String> places;

	private List<String> placesOrigin;

	private StatusDTO status;

	/**
	 * Lists are kept exactly as passed, so an empty list and null stay distinct values.
	 */
	private List<String> folios;

	private List<String> descriptions;

	/**
	 * Inclusive.
	 */
	private LocalDateTime startDate;

	/**
	 * Exclusive.
	 */
	private LocalDateTime endDate;

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getTypeView() {
		return typeView;
	}

	public void setTypeView(String typeView) {
		this.typeView = typeView;
	}

	public List<String> getPlaces() {
		return places;
	}

	public void setPlaces(List<String> places) {
		this.places = places;
	}

	public List<String> getPlacesOrigin() {
		return placesOrigin;
	}

	public void setPlacesOrigin(List<String> placesOrigin) {
		this.placesOrigin = placesOrigin;
	}

	public StatusDTO getStatus() {
		return status;
	}

	public void setStatus(StatusDTO status) {
		this.status = status;
	}

	public List<String> getFolios() {
		return folios;
	}

	public void setFolios(List<String> folios) {
		this.folios = folios;
	}

	public List<String> getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(List<String> descriptions) {
		this.descriptions = descriptions;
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

}
