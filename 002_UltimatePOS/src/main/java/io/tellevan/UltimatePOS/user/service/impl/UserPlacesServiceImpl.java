/*
 * Builds view DTOs for the places assigned to one user. A Hibernate Criteria query projects the
 * user's places association. AliasToBeanResultTransformer maps each row into a detached Place
 * bean. Each bean is then copied into a PlaceViewDTO, skipping empty fields.
 */
package io.tellevan.UltimatePOS.user.service.impl;

import io.tellevan.UltimatePOS.service.impl.BaseServiceImpl;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.domain.UserPlaces;
import io.tellevan.UltimatePOS.user.domain.dto.PlaceViewDTO;
import io.tellevan.UltimatePOS.user.service.PlaceService;
import io.tellevan.UltimatePOS.user.service.UserPlacesService;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserPlacesServiceImpl extends BaseServiceImpl implements UserPlacesService {
	@Autowired
	private EntityManager entityManager;
	private PlaceService placeService;

	@Autowired
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Autowired
	public void setPlaceService(PlaceService placeService) {
		this.placeService = placeService;
	}

	@Override
	public UserPlaces saveObjectFromMessage(UserPlaces entity) {
		return null;
	}

	@Override
	public Optional<UserPlaces> get(String id) {
		return null;
	}

	@Override
	public Iterable<UserPlaces> getAll() {
		return null;
	}

	@Override
	public void delete(String id) {

	}

	@Override
	public UserPlaces save(UserPlaces entity) {
		return null;
	}

	@Override
	public PagePos<?> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros) {
		return null;
	}

	@Override
	@Transactional
	public List<PlaceViewDTO> getPlaceViewDTOs(UUID uuid) {
		Session session = entityManager.unwrap(Session.class);
		// Projects only the uuid, name and direction of each joined place; the transformer fills
		// these aliases into new Place objects, not managed entities.
		ProjectionList projections = Projections.projectionList()
				.add(Projections.property("place.uuid").as("uuid"))
				.add(Projections.property("place.name").as("name"))
				.add(Projections.property("place.direction").as("direction"));
		// The left outer join keeps a user with no places as a single row whose place columns are
		// all null.
		Criteria criteria = session.createCriteria(User.class)
		.createAlias("places","place", JoinType.LEFT_OUTER_JOIN)
		.add(Restrictions.eq("uuid", uuid))
		.setProjection(projections)
		.setReadOnly(true)
		.setResultTransformer(new AliasToBeanResultTransformer(Place.class));

		List<Place> places = criteria.list();

		// No rows at all means no user has that uuid, and the method then returns null rather than
		// an empty list.
		if (places == null || places.isEmpty()) {
			return null;
		}

		List<PlaceViewDTO> response = new ArrayList<>();

		for (Place place : places) {
			PlaceViewDTO placeViewDTO = new PlaceViewDTO();

			// A row with a null uuid is the left-join row of a user without places, so it is
			// skipped; such a user gets an empty list, not null.
			if (place.getUuid() != null) {
				placeViewDTO.setUuid(place.getUuid());
			} else {
				continue;
			}
			// A blank name or direction is left unset on the DTO instead of being copied as an
			// empty string.
			if (!StringUtils.isEmpty(place.getName())) {
				placeViewDTO.setName(place.getName());
			}

			// The direction is converted with toString, so the null check has to come first.
			if (place.getDirection() != null && !StringUtils.isEmpty(place.getDirection().toString())) {
				placeViewDTO.setDirection(place.getDirection().toString());
			}
			response.add(placeViewDTO);
		}
		return response;
	}

	@Override
	public PagePos<?> findAllPaginableDTOFilter(int pageNumber, int PageSize, Map<String, Object> filtros) {
		return null;
	}
}
