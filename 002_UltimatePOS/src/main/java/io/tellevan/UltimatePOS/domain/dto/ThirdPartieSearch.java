/*
 * Mutable bean carrying a provider search request; it stores the filters and the paging but
 * applies neither.
 */
package io.tellevan.UltimatePOS.domain.dto;

import io.tellevan.UltimatePOS.domain.ProviderType;

/**
 * Name and type filters plus the page of a provider search.
 */
public class ThirdPartieSearch {

	private String name;

	/**
	 * Null means no provider type was set.
	 */
	private ProviderType providerType;

	/**
	 * Zero-based.
	 */
	private int pageNumber;

	/**
	 * Primitive int, so an unset page size reads as 0 rather than null.
	 */
	private int pageSize;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ProviderType getProviderType() {
		return providerType;
	}

	public void setProviderType(ProviderType providerType) {
		this.providerType = providerType;
	}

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

}
