/*
 * Joins one item to one provider as its own entity row, with an owner user. Each of the three
 * links is lazy and has its own index, so rows can be looked up by item, by provider or by owner.
 * Its only behaviour is plain getters and setters.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.user.domain.User;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Links an item to a provider that supplies it. Item.providerItems is the inverse side.
 */
@Entity
@Table(name = "pos_provider_item", indexes = {
		@Index(columnList = "pos_item_uuid_item"),
		@Index(columnList = "pos_third_partie_uuid_provider"),
		@Index(columnList = "usr_user_uuid_owner")
})
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class ProviderItem implements Serializable, SerializedEntity {

	// Assigned by the caller; no generator is declared.
	@Id
	@Column(name = "provider_item_uuid_uuid")
	private UUID uuid;

	// Skipping providerItems on the item stops JSON output from walking back into the list this
	// row belongs to.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pos_item_uuid_item")
	@JsonIgnoreProperties(value = {"providerItems", "presentations", "owner", "audit"}, allowSetters = true)
	private Item item;

	// Provider details such as contacts and the tax payer code are omitted from output, leaving
	// mainly its identity and name.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pos_third_partie_uuid_provider")
	@JsonIgnoreProperties(value = {"owner", "enterprise", "directions", "contacts", "taxPayerCode", "audit"}, allowSetters = true)
	private Provider provider;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "usr_user_uuid_owner")
	private User owner;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	public Provider getProvider() {
		return provider;
	}

	public void setProvider(Provider provider) {
		this.provider = provider;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}
}
