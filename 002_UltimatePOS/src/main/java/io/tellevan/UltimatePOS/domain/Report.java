package io.tellevan.UltimatePOS.domain;

import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A printable report of an enterprise; an enterprise has at most one report of each type.
 */
@Entity
@Table(name = "pos_report", indexes = { @Index(columnList = "usr_enterprise_uuid_enterprise") })
public class Report implements Serializable {

	@Id
	@Column(name = "report_uuid_uuid")
	private UUID uuid;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "usr_enterprise_uuid_enterprise")
	private Enterprise enterprise;

	// Stored by constant name.
	@Enumerated(EnumType.STRING)
	@Column(name = "report_enum_type", length = 40)
	private ReportType type;
}
