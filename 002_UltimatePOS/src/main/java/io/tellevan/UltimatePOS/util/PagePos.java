/*
 * Carries one page of results, the total item and page counts, and lists of filter options keyed
 * by name. The list and filter map start empty, while both totals stay null until set.
 */
package io.tellevan.UltimatePOS.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PagePos<E> {
	private List<E> request = new ArrayList<>();
	private Long totalPages;
	private Long totalItems;
	private Map<String, List<Map<String, Object>>> filters = new HashMap<>();

	/**
	 * The items of the current page only, despite the field's name.
	 */
	public List<E> getRequest() {
		return request;
	}
	
	public void setRequest(List<E> request) {
		this.request = request;
	}
	
	public Long getTotalItems() {
		return totalItems;
	}
	
	public void setTotalItems(Long totalItems) {
		this.totalItems = totalItems;
	}
	
	public Long getTotalPages() {
		return totalPages;
	}
	
	public void setTotalPages(Long totalPages) {
		this.totalPages = totalPages;
	}

	public Map<String, List<Map<String, Object>>> getFilters() {
		return filters;
	}

	public void setFilters(Map<String, List<Map<String, Object>>> filters) {
		this.filters = filters;
	}
	
}
