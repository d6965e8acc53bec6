package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Objects;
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
 * A preset comment offered with a presentation when it is ordered. Presentation.comments owns the
 * collection and fills the back-reference in addComment.
 */
@Entity
@Table(name = "pos_comment", indexes = { @Index(columnList = "pos_presentation_uuid_presentation") })
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Comment implements Serializable {

	@Id
	@Column(name = "comment_uuid_uuid")
	private UUID uuid;

	@Column(name = "comment_str_comment")
	private String comment;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pos_presentation_uuid_presentation")
	private Presentation presentation;

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Presentation getPresentation() {
		return presentation;
	}

	public void setPresentation(Presentation presentation) {
		this.presentation = presentation;
	}

	// A comment sent again with its presentation is the stored one: the uuid decides, so
	// Presentation.comments holds it once.
	@Override
	public int hashCode() {
		return Objects.hashCode(uuid);
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj || (obj instanceof Comment && uuid != null && uuid.equals(((Comment) obj).getUuid()));
	}
}
