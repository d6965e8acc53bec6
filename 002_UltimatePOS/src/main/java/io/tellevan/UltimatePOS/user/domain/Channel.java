/*
 * JPA entity mapped to the usr_channel table. Each channel row holds a queue name, an AWS region
 * and access values, an availability flag, and links to one enterprise and one place. As a
 * SerializedEntityDestination it names its place as the only destination.
 */
package io.tellevan.UltimatePOS.user.domain;

import io.tellevan.UltimatePOS.domain.SerializedEntityDestination;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Channel class holds the AWS queue settings of a place
 *
 */
@Entity
@Table(name = "usr_channel")
public class Channel implements Serializable, SerializedEntityDestination {

	/**
	 * The id has no generator, so it must be set, through the constructor or setUuid, before the
	 * entity is persisted.
	 */
	@Id
	@Column(name = "channel_uuid_id" )
	private UUID uuid;

	@Column(name = "channel_str_queue_name" )
	private String queueName;

	@Column(name = "channel_str_aws_region" )
	private String awsRegion;

	@Column(name = "channel_str_aws_pwd" )
	private String awsPassword;

	@Column(name = "channel_str_aws_id" )
	private String awsId;

	/**
	 * A primitive boolean, so a new Channel is unavailable (false) until it is set.
	 */
	@Column(name = "channel_str_is_available" )
	private boolean available;

	/**
	 * Many channels can point to the same enterprise, and to the same place below.
	 */
	@ManyToOne
	@JoinColumn(name = "enterprise_uuid_id" )
	private Enterprise enterprise;

	@ManyToOne
	@JoinColumn(name = "place_uuid_id")
	private Place place;
	
	/**
	 * No-argument constructor that JPA needs to build instances.
	 */
	public Channel() {}

	public Channel(UUID uuid) {
		this.uuid = uuid;
	}
	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	public String getAwsRegion() {
		return awsRegion;
	}

	public void setAwsRegion(String awsRegion) {
		this.awsRegion = awsRegion;
	}

	public String getAwsPassword() {
		return awsPassword;
	}

	public void setAwsPassword(String awsPassword) {
		this.awsPassword = awsPassword;
	}

	public String getAwsId() {
		return awsId;
	}

	public void setAwsId(String awsId) {
		this.awsId = awsId;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public Enterprise getEnterprise() {
		return enterprise;
	}

	public void setEnterprise(Enterprise enterprise) {
		this.enterprise = enterprise;
	}

	public Place getPlace() {
		return place;
	}

	public void setPlace(Place place) {
		this.place = place;
	}

	@Override
	public List<Place> goingTo() {
		return Arrays.asList(getPlace());
	}
}
