package io.tellevan.UltimatePOS.user.domain;

import java.io.Serializable;
import java.util.Arrays;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * One row of tbl_user_place, the join table of User.places, mapped as an entity so Criteria can
 * start from the link (e.g. the waiters of a place). Read only: the links are written through
 * User.places. The pair of references is the identifier.
 */
@Entity
@Immutable
@Table(name = "tbl_user_place")
public class UserPlaces implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@ManyToOne
	@JoinColumn(name = "user_uuid")
	private User user;

	@Id
	@ManyToOne
	@JoinColumn(name = "place_uuid")
	private Place places;

	/**
	 * Hibernate keys the row by the instance itself, so two rows are equal when they link the same
	 * user and place ids.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof UserPlaces && Arrays.equals(key(), ((UserPlaces) obj).key());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(key());
	}

	private Object[] key() {
		return new Object[] {user != null ? user.getUuid() : null, places != null ? places.getUuid() : null};
	}

}
