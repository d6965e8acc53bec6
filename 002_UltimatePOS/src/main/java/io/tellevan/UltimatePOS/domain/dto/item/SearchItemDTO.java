/*
 * Collects item-search criteria: text filters, a presentation type, a category, a zone, provider,
 * category and unit lists, type lists, boolean filter flags and paging. The initializers give a
 * request that omits these fields page 0, size 20 and every flag false. The strings, the lists and
 * excludeZone stay null.
 */
package io.tellevan.UltimatePOS.domain.dto.item;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.domain.PresentationType;

import java.util.List;

/**
 * Jackson drops itemsChecked when writing JSON, and because allowSetters is false it also drops it
 * when reading. A request body therefore cannot fill this field; only Java code calling
 * setItemsChecked can.
 */
@JsonIgnoreProperties(
    value = {"itemsChecked"},
    allowSetters = false
)
public class SearchItemDTO {

    private String clave;

    private String parentPresentation;

    private String description;

    private PresentationType type;

    private String category;

    // Jackson builds the object with the no-argument constructor, so these initializers run first
    // and only properties present in the JSON replace them. For example, a body of {"pageSize":
    // 50} yields pageNumber 0 and pageSize 50. An explicit null in the JSON reaches the setter and
    // replaces the default with null.
    private Integer pageNumber = 0;

    private Integer pageSize = 20;

    // These flags are boxed Booleans defaulting to false. Nothing here checks combinations, so
    // presentation, service and kit may all be true at once.
    private Boolean presentation = false;

    private Boolean service = false;

    private Boolean kit = false;

    private String zone;

    // providers, categoryList and measureUnitList default to null rather than to an empty list, so
    // an absent list and an empty one stay distinguishable.
    private List<String> providers;

    private List<String> categoryList;

    private List<String> measureUnitList;

    private Boolean supply = false;

    private Boolean elaboratedSupply = false;

    private Boolean saleProduct = false;

    private List<String> itemsChecked;

    private List<String> itemsTypes ;

    private List<String> presentationTypes;

    // Unlike the other flags, excludeZone has no initializer and is null when not supplied.
    private Boolean excludeZone;

    private Boolean includedPrice = false;

    private Boolean recipe = false;

    public List<String> getMeasureUnitList() {
        return measureUnitList;
    }

    public void setMeasureUnitList(List<String> measureUnitList) {
        this.measureUnitList = measureUnitList;
    }

    public List<String> getItemsChecked() {
        return itemsChecked;
    }

    public void setItemsChecked(List<String> itemsChecked) {
        this.itemsChecked = itemsChecked;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getParentPresentation() {
        return parentPresentation;
    }

    public void setParentPresentation(String parentPresentation) {
        this.parentPresentation = parentPresentation;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public PresentationType getType() {
        return type;
    }

    public void setType(PresentationType type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Boolean getPresentation() {
        return presentation;
    }

    public void setPresentation(Boolean presentation) {
        this.presentation = presentation;
    }

    public Boolean getService() {
        return service;
    }

    public void setService(Boolean service) {
        this.service = service;
    }

    public Boolean getKit() {
        return kit;
    }

    public void setKit(Boolean kit) {
        this.kit = kit;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public List<String> getProviders() {
        return providers;
    }

    // The parameter is named providerUuid, yet the whole list is stored as given into providers.
    public void setProviders(List<String> providerUuid) {
        this.providers = providerUuid;
    }

    public List<String> getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(List<String> categoryList) {
        this.categoryList = categoryList;
    }

    public Boolean getRecipe() {
        return recipe;
    }

    public void setRecipe(Boolean recipe) {
        this.recipe = recipe;
    }

    public Boolean getSupply() {
        return supply;
    }

    public void setSupply(Boolean supply) {
        this.supply = supply;
    }

    public Boolean getElaboratedSupply() {
        return elaboratedSupply;
    }

    public void setElaboratedSupply(Boolean elaboratedSupply) {
        this.elaboratedSupply = elaboratedSupply;
    }

    public Boolean getSaleProduct() {
        return saleProduct;
    }

    public void setSaleProduct(Boolean saleProduct) {
        this.saleProduct = saleProduct;
    }

    public Boolean getExcludeZone() {
        return excludeZone;
    }

    public void setExcludeZone(Boolean excludeZone) {
        this.excludeZone = excludeZone;
    }

    public List<String> getItemsTypes() {
        return itemsTypes;
    }

    // Stored by reference like every list here, so later edits to the caller's list change this
    // object's itemsTypes.
    public void setItemsTypes(List<String> itemsTypes) {
        this.itemsTypes = itemsTypes;
    }

    public Boolean getIncludedPrice() {
        return includedPrice;
    }

    public void setIncludedPrice(Boolean includedPrice) {
        this.includedPrice = includedPrice;
    }

    public List<String> getPresentationTypes() {
        return presentationTypes;
    }

    // As with itemsTypes, the list is stored as given and stays null until this setter runs with a
    // list.
    public void setPresentationTypes(List<String> presentationTypes) {
        this.presentationTypes = presentationTypes;
    }
}
