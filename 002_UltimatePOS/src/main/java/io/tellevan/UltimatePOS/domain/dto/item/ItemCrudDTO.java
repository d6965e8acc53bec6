/*
 * Gathers an item's data in one mutable object: its UUID, text keys, color and image, a list of
 * PresentationCrudDTO, an ItemType, two TaxDTO values, a category, a provider list, and delete and
 * taxesIncluded markers. Every field starts null because none has an initializer, and each setter
 * stores its argument as given.
 */
package io.tellevan.UltimatePOS.domain.dto.item;

import io.tellevan.UltimatePOS.domain.ItemType;
import io.tellevan.UltimatePOS.domain.dto.ProviderDTO;
import io.tellevan.UltimatePOS.domain.dto.TaxDTO;
import io.tellevan.UltimatePOS.domain.dto.itemCategory.ItemCategoryDTO;
import io.tellevan.UltimatePOS.domain.dto.presentation.PresentationCrudDTO;

import java.util.List;
import java.util.UUID;

public class ItemCrudDTO {

    /**
     * uuid has no default, so a newly built object has no identity until setUuid runs.
     */
    private UUID uuid;
    private String description;
    private String satKey;
    private String accountingKey;
    private String color;
    private String image;
    private List<PresentationCrudDTO> presentations;
    private ItemType type;
    /**
     * iva and ieps share the TaxDTO type but are separate fields, so each must be set on its own;
     * either may stay null.
     */
    private TaxDTO iva;
    private TaxDTO ieps;
    /**
     * These Booleans have three states: true, false and null. SearchItemDTO's flags start at
     * false, but these start null, and unboxing a null throws NullPointerException.
     */
    private Boolean delete;
    private Boolean taxesIncluded;
    private ItemCategoryDTO category;

    private List<ProviderDTO> providers;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSatKey() {
		return satKey;
	}

	public void setSatKey(String satKey) {
		this.satKey = satKey;
	}

	public String getAccountingKey() {
		return accountingKey;
	}

	public void setAccountingKey(String accountingKey) {
		this.accountingKey = accountingKey;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public List<PresentationCrudDTO> getPresentations() {
		return presentations;
	}

	/**
	 * Lists are kept by reference, so editing the passed list after this call also changes this
	 * object's presentations; the same holds for setProviders.
	 */
	public void setPresentations(List<PresentationCrudDTO> presentations) {
		this.presentations = presentations;
	}

	public ItemType getType() {
		return type;
	}

	public void setType(ItemType type) {
		this.type = type;
	}

	public TaxDTO getIva() {
		return iva;
	}

	public void setIva(TaxDTO iva) {
		this.iva = iva;
	}

	public TaxDTO getIeps() {
		return ieps;
	}

	public void setIeps(TaxDTO ieps) {
		this.ieps = ieps;
	}

	public Boolean getDelete() {
		return delete;
	}

	public void setDelete(Boolean delete) {
		this.delete = delete;
	}

	public Boolean getTaxesIncluded() {
		return taxesIncluded;
	}

	public void setTaxesIncluded(Boolean taxesIncluded) {
		this.taxesIncluded = taxesIncluded;
	}

	public ItemCategoryDTO getCategory() {
		return category;
	}

	public void setCategory(ItemCategoryDTO category) {
		this.category = category;
	}

	public List<ProviderDTO> getProviders() {
		return providers;
	}

	public void setProviders(List<ProviderDTO> providers) {
		this.providers = providers;
	}
    
    

}
