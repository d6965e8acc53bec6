/*
 * Carries two lists of discount-item identifiers as text, one for parents and one for children,
 * and converts them to and from UUID lists. Call canBeProcessed before either UUID getter: both
 * getters stream the stored list directly, so a null list fails with a NullPointerException, and a
 * malformed entry makes UUID.fromString throw IllegalArgumentException.
 */
package io.tellevan.UltimatePOS.discount.dto;

import io.tellevan.UltimatePOS.domain.SerializedEntity;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class DeleteDiscounItemDTO implements SerializedEntity {
	
	
	
	private List<String> childs;
	private List<String> parents;
	
	public List<String> getChilds() {
		return childs;
	}
	public void setChilds(List<String> childs) {
		this.childs = childs;
	}
	public List<String> getParents() {
		return parents;
	}
	public void setParents(List<String> parents) {
		this.parents = parents;
	}
	
	/**
	 * Returns true only when both lists are present and each has at least one entry; one empty
	 * side is enough to reject the request.
	 */
	public boolean canBeProcessed(){
		if(this.getParents() == null || this.getChilds() == null) return false;
		if(this.getParents().isEmpty() || this.getChilds().isEmpty()) return false;
		return true;
	}
	
	public List<UUID> getPatertsUUID(){
		return this.getParents().stream().map(UUID::fromString)
		        .collect(Collectors.toList());
	}
	
	public List<UUID> getChildsUUID(){
		return this.getChilds().stream().map(UUID::fromString)
		        .collect(Collectors.toList());
	}
	
	/**
	 * Replaces the stored parent strings with the UUIDs' canonical text form, so the matching
	 * getter reads back equal UUIDs.
	 */
	public void setPatertsUUID(List<UUID> parents){
		setParents(parents.stream().map(UUID::toString)
		        .collect(Collectors.toList()));
	}
	
	public void setChildsUUID(List<UUID> childs){
		setChilds(childs.stream().map(UUID::toString)
		        .collect(Collectors.toList()));
	}
	
	
	
	

}
