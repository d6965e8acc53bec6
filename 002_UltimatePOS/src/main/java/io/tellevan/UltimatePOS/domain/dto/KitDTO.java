/*
 * Gathers what describes a kit: item description, taxes-included flag, owner and category strings,
 * accounting and satKey codes, IVA and IEPS tax strings, and creation metadata. It also holds a
 * nested KitPresentationDTO and a list of KitComponentDTO lines. Both addComponent overloads
 * append through getComponents(), so after setComponents the list passed in is the one that grows.
 */
package io.tellevan.UltimatePOS.domain.dto;

import io.tellevan.UltimatePOS.domain.SerializedEntity;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class KitDTO implements SerializedEntity {
	
	private String uuid;
	
	private String itemDescription;
	private Boolean itemTaxesIncluded;
	private String itemOwnerUUID;
	private String accountingKey;
	private String satKey;
	
	private String ivaTax;
	private String iepsTax;
	private String owner;
	private String cagetory;
	
	private LocalDateTime createdOn;
	private String createdBy;
	
	/**
	 * Both nested values start non-null, so a fresh instance can be filled in without creating
	 * them first; if a setter puts null back, the getComponents().add call in addComponent throws
	 * NullPointerException.
	 */
	private KitPresentationDTO presentation = new KitPresentationDTO();
	private List<KitComponentDTO> components = new ArrayList<>();
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getItemDescription() {
		return itemDescription;
	}
	public void setItemDescription(String kitdescription) {
		this.itemDescription = kitdescription;
	}
	public Boolean getItemTaxesIncluded() {
		return itemTaxesIncluded;
	}
	public void setItemTaxesIncluded(Boolean taxesincluded) {
		this.itemTaxesIncluded = taxesincluded;
	}
	public String getItemOwnerUUID() {
		return itemOwnerUUID;
	}
	public void setItemOwnerUUID(String itemuuid) {
		this.itemOwnerUUID = itemuuid;
	}
	public String getAccountingKey() {
		return accountingKey;
	}
	public void setAccountingKey(String kitaccountingkey) {
		this.accountingKey = kitaccountingkey;
	}
	public List<KitComponentDTO> getComponents() {
		return components;
	}
	public void setComponents(List<KitComponentDTO> components) {
		this.components = components;
	}
	
	/**
	 * Builds a component from just a clave and a quantity: the argument named uuid is stored as
	 * the presentation clave, and type stays null. Example: addComponent("A1", BigDecimal.ONE)
	 * appends a component with clave "A1" and quantity 1.
	 */
	public void addComponent(String uuid, BigDecimal quantity){
		KitComponentDTO component = new  KitComponentDTO();
		component.setPresentationClave(uuid);
		component.setQuantity(quantity);
		addComponent(component);
	}
	/**
	 * Appends the component as is with no duplicate check, so adding the same clave twice gives
	 * two lines.
	 */
	public void addComponent(KitComponentDTO createKitPresentationDTO){
		getComponents().add(createKitPresentationDTO);
	}
	public String getIvaTax() {
		return ivaTax;
	}
	public void setIvaTax(String ivaTax) {
		this.ivaTax = ivaTax;
	}
	public String getIepsTax() {
		return iepsTax;
	}
	public void setIepsTax(String ieps) {
		this.iepsTax = ieps;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public String getCagetory() {
		return cagetory;
	}
	public void setCagetory(String cagetory) {
		this.cagetory = cagetory;
	}
	public String getSatKey() {
		return satKey;
	}
	public void setSatKey(String satKey) {
		this.satKey = satKey;
	}
	public KitPresentationDTO getPresentation() {
		return presentation;
	}
	public void setPresentation(KitPresentationDTO presentation) {
		this.presentation = presentation;
	}
	public LocalDateTime getCreatedOn() {
		return createdOn;
	}
	public void setCreatedOn(LocalDateTime createdOn) {
		this.createdOn = createdOn;
	}
	public String getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	

}
