/*
 * Describes one sellable or stockable form of an Item, with its measure unit, quantity, price,
 * stock limits and type, persisted as a JPA entity in pos_presentation. Kit components, comments
 * and modifiers are child rows owned through mappedBy, so the add methods set each child's
 * back-reference before putting it in its set. Cascade with orphan removal then makes saving this
 * entity insert, update or delete those children to match the sets. Print-area and place settings
 * are transient and only travel with the object in memory or JSON. The id has no generator, so it
 * must be set before saving.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.domain.impresionArea.ImpresionAreaConfig;
import io.tellevan.UltimatePOS.domain.impresionArea.PlacePresentation;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "pos_presentation", indexes = {@Index(columnList = "clave"), @Index(columnList = "item_uuid"),
		@Index(columnList = "measure_unit_uuid")})
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler", "impresionArea"})
public class Presentation implements Serializable, SerializedEntity {

	@Id
	private UUID uuid;

	private String clave;

	// Required column with up to 10 integer digits and 6 decimals, e.g. 1234.5 is stored as
	// 1234.500000.
	@Column(nullable = false, precision = 16, scale = 6)
	private BigDecimal quantity; // cantidad

	private BigDecimal unitPrice;

	@ManyToOne
	@JsonIgnoreProperties(value="owner", allowSetters = true)
	private MeasureUnit measureUnit;

	// Item's collections and back-references, including presentations, are left out of JSON output
	// so serialization does not cycle back here, while allowSetters still lets them be read from
	// input.
	@ManyToOne
	@JsonIgnoreProperties(value={"presentations", "owner", "audit", "providerItems", "category", "iva", "ieps", "providers"}, allowSetters = true)
	private Item item;

	// Kit rows whose kit field points here; with cascade ALL and orphanRemoval, adding an element
	// inserts its row and removing one deletes it on the next flush.
	@OneToMany(cascade = { CascadeType.ALL }, fetch = FetchType.LAZY, mappedBy = "kit", orphanRemoval = true)
	@JsonIgnoreProperties(value="kit", allowSetters = true)
	private Set<Kit> kitComponents = new HashSet<>();

	private String color;
	
	private String image;

	private String message;

	private BigDecimal minimum;
	private BigDecimal maximum;
	
	// Precision 8 with scale 6 leaves two integer digits, so values stay below 100, e.g. 12.5 is
	// stored as 12.500000.
	@Column(name = "pos_presentation_num_ideal_percentage",precision = 8, scale=6)
	private BigDecimal idealPercentage;

	private Boolean delete;

	@Enumerated(EnumType.STRING)
	private PresentationType presentationType;

	@OneToMany(fetch = FetchType.LAZY, mappedBy = "presentation", cascade = CascadeType.ALL, orphanRemoval = true) 
	@JsonIgnoreProperties(value="presentation", allowSetters = true)
	private Set<Comment> comments= new HashSet<>();

	@Column(name = "pos_presentation_varchar_description")
	private String description;
	@Column(name = "pos_presentation_boolean_is_default")
	private Boolean isDefault;
	
	// Loaded eagerly, unlike kit components and comments, so modifiers are available after the
	// session closes.
	@OneToMany(cascade = { CascadeType.ALL }, fetch = FetchType.EAGER, mappedBy = "presentation", orphanRemoval = true) 
	@JsonIgnoreProperties(value="presentation", allowSetters = true)
	private Set<PresentationModifier> presentationModifiers = new HashSet<>();

	@Column(name = "pos_presentation_is_affect_stock")
	private Boolean affectStock;

	@Column(name = "pos_presentation_is_in_bulk")
	private Boolean isInBulk;
	
	@Column(name = "pos_presentation_str_provider_key")
	private String providerkey;
	
	// Not persisted: filled in code and carried only in memory and JSON, as is placePresentation
	// below.
	@Transient
	private Set<ImpresionAreaConfig> impresionAreaConfig = new HashSet<>();
	
	@Transient
	private Set<PlacePresentation> placePresentation = new HashSet<>();

	public Presentation() {
	}

	public Presentation(UUID uuid) {
		this.uuid = uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public UUID getUuid() {
		return uuid;
	}

	public String getClave() {
		return clave;
	}

	public void setClave(String clave) {
		this.clave = clave;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public BigDecimal getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(BigDecimal unitPrice) {
		this.unitPrice = unitPrice;
	}

	public MeasureUnit getMeasureUnit() {
		return measureUnit;
	}

	public void setMeasureUnit(MeasureUnit measureUnit) {
		this.measureUnit = measureUnit;
	}

	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	public Set<Kit> getKitComponents() {
		return kitComponents;
	}

	public void setKitComponents(Set<Kit> kitComponents) {
		this.kitComponents = kitComponents;

	}

	// Builds a Kit with itemToAdd as a component of this Presentation and a fresh random UUID,
	// then scans the current components. If one equals the new Kit under Kit's equals, that
	// existing element is used instead. Either way the chosen Kit gets newQnty as its quantity, is
	// added to the set and returned. Whether a repeat call updates or duplicates a component
	// therefore depends on how Kit defines equality.
	public Kit addItemKit(Presentation itemToAdd, BigDecimal newQnty) {

		Kit kit = new Kit();
		kit.setPresentation(itemToAdd);
		kit.setKit(this);
		kit.setUuid(UUID.randomUUID());

		for (Kit k : getKitComponents()) {
			if (k.equals(kit)) {
				kit = k;
				break;
			}
		}

		kit.setQuantity(newQnty);
		
		getKitComponents().add(kit);
		return kit;
	}

	// The back-reference is set first because the relation is mapped by Kit.kit, and JPA writes
	// the foreign key only from that field.
	public void addItemKit(Kit kitItem) {
		kitItem.setKit(this);
		getKitComponents().add(kitItem);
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

	public PresentationType getPresentationType() {
		return presentationType;
	}

	public void setPresentationType(PresentationType presentationType) {
		this.presentationType = presentationType;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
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

	public BigDecimal getIdealPercentage() {
		return idealPercentage;
	}

	public void setIdealPercentage(BigDecimal idealPercentage) {
		this.idealPercentage = idealPercentage;
	}

	@Override
	public String toString() {
		// Reads the description through item, so item must be set before this is called.
		return String.format("Presentation uuid:%s  %s", this.uuid, this.getItem().getDescription());
	}

	public Set<Comment> getComments() {
		return comments;
	}

	public void setComments(Set<Comment> comments) {
		this.comments = comments;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}

	public Set<PresentationModifier> getPresentationModifiers() {
		return presentationModifiers;
	}

	public void setPresentationModifiers(Set<PresentationModifier> presentationModifiers) {
		this.presentationModifiers = presentationModifiers;
	}

	// The back-reference is set because PresentationModifier.presentation owns the join column. A
	// missing UUID is filled because that id has no generator and must exist before the row is
	// saved.
	public void addPresentationModifier(PresentationModifier presentationModifier) {
		
		presentationModifier.setPresentation(this);
		
		if(presentationModifier.getUuid()== null) {
			presentationModifier.setUuid(UUID.randomUUID());
		}
		
		getPresentationModifiers().add(presentationModifier);
	}
	
	// Same steps as addPresentationModifier: link the comment to this Presentation, give it a
	// random UUID if it has none, then add it to the lazily loaded comments set.
	public void addComment(Comment comment) {
		comment.setPresentation(this);
		
		if(comment.getUuid()== null) {
			comment.setUuid(UUID.randomUUID());
		}
		
		getComments().add(comment);
	}
	
	public Boolean getAffectStock() {
		return affectStock;
	}

	public void setAffectStock(Boolean affectStock) {
		this.affectStock = affectStock;
	}

	public Boolean getIsInBulk() {
		return isInBulk;
	}

	public void setIsInBulk(Boolean isInBulk) {
		this.isInBulk = isInBulk;
	}

	public Set<ImpresionAreaConfig> getImpresionAreaConfig() {
		return impresionAreaConfig;
	}

	public void setImpresionAreaConfig(Set<ImpresionAreaConfig> impresionAreaConfig) {
		this.impresionAreaConfig = impresionAreaConfig;
	}

	public Set<PlacePresentation> getPlacePresentation() {
		return placePresentation;
	}

	public void setPlacePresentation(Set<PlacePresentation> placePresentation) {
		this.placePresentation = placePresentation;
	}

	public String getProviderkey() {
		return providerkey;
	}

	public void setProviderkey(String providerkey) {
		this.providerkey = providerkey;
	}
}
