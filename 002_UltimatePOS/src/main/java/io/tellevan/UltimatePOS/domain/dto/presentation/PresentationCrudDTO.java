/*
 * Carries one presentation of the item create, update and delete payload, with no logic of its
 * own. Scalar properties describe the presentation, measureUnit nests a MeasureUnitDTO, and
 * kitComponents nests the parts that make up a kit. The wrapper types let every property be null,
 * so code that processes this DTO must decide what null means for each one.
 */
package io.tellevan.UltimatePOS.domain.dto.presentation;

import io.tellevan.UltimatePOS.domain.PresentationType;
import io.tellevan.UltimatePOS.domain.dto.MeasureUnitDTO;
import io.tellevan.UltimatePOS.domain.dto.kit.KitComponentCrudDTO;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/**
 * Presentation part of the item create, update and delete payload.
 */
public class PresentationCrudDTO {

	private UUID uuid;

	private String clave;

	private String color;

	private String image;

	private String description;

	/**
	 * quantity, unitPrice, minimum and maximum are exact BigDecimal values; this class enforces
	 * neither a range nor minimum at most maximum.
	 */
	private BigDecimal quantity;

	private String message;

	private BigDecimal unitPrice;

	private BigDecimal minimum;

	private BigDecimal maximum;

	/**
	 * A wrapper Boolean, so besides true and false it can be null, and unboxing a null throws
	 * NullPointerException; reading code must handle null explicitly.
	 */
	private Boolean delete;

	private PresentationType presentationType;

	/**
	 * A nested object here, while the listing and search DTOs carry the measure unit only as a
	 * name String.
	 */
	private MeasureUnitDTO measureUnit;

	/**
	 * Nothing in this class ties this list to presentationType, so a payload can send components
	 * whatever the type is.
	 */
	private List<KitComponentCrudDTO> kitComponents;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getClave() {
		return clave;
	}

	public void setClave(String clave) {
		this.clave = clave;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public BigDecimal getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(BigDecimal unitPrice) {
		this.unitPrice = unitPrice;
	}

	public BigDecimal getMinimum() {
		return minimum;
	}

	public void setMinimum(BigDecimal minimum) {
		this.minimum = minimum;
	}

	public BigDecimal getMaximum() {
		return maximum;
	}

	public void setMaximum(BigDecimal maximum) {
		this.maximum = maximum;
	}

	public Boolean getDelete() {
		return delete;
	}

	public void setDelete(Boolean delete) {
		this.delete = delete;
	}

	public PresentationType getPresentationType() {
		return presentationType;
	}

	public void setPresentationType(PresentationType presentationType) {
		this.presentationType = presentationType;
	}

	public MeasureUnitDTO getMeasureUnit() {
		return measureUnit;
	}

	public void setMeasureUnit(MeasureUnitDTO measureUnit) {
		this.measureUnit = measureUnit;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made through the returned list change
	 * this DTO.
	 */
	public List<KitComponentCrudDTO> getKitComponents() {
		return kitComponents;
	}

	public void setKitComponents(List<KitComponentCrudDTO> kitComponents) {
		this.kitComponents = kitComponents;
	}

}
