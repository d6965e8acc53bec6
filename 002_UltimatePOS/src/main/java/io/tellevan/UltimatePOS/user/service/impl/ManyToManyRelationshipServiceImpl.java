/*
 * Stores and queries ManyToManyRelationship link records through one repository: save and
 * saveObjectFromMessage both hand the entity to the repository's save. The two
 * updateManyToManyRelationship methods replace every link of a type for one entity by first
 * deleting the links found and then saving the new list. The exist and existAll checks ask the
 * repository whether matching links are present. String ids are parsed with UUID.fromString, which
 * throws IllegalArgumentException on a malformed string.
 */
package io.tellevan.UltimatePOS.user.service.impl;

import io.tellevan.UltimatePOS.catalog.domain.ItemsCatalog;
import io.tellevan.UltimatePOS.catalog.domain.ManyToManyRelationship;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.repository.ManyToManyRelationshipRepository;
import io.tellevan.UltimatePOS.user.service.ManyToManyRelationshipService;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ManyToManyRelationshipServiceImpl implements ManyToManyRelationshipService {

  @Autowired private ManyToManyRelationshipRepository manyToManyRelationshipRepository;

  @Override
  public ManyToManyRelationship saveObjectFromMessage(ManyToManyRelationship entity) {
    return manyToManyRelationshipRepository.save(entity);
  }

  @Override
  public Optional<ManyToManyRelationship> get(String id) {
    // Returns an empty Optional when no link has this UUID.
    return manyToManyRelationshipRepository.findById(UUID.fromString(id));
  }

  @Override
  public Iterable<ManyToManyRelationship> getAll() {
    return null;
  }

  @Override
  public void delete(String id) {
    manyToManyRelationshipRepository.deleteById(UUID.fromString(id));
  }

  @Override
  public ManyToManyRelationship save(ManyToManyRelationship entity) {
    return manyToManyRelationshipRepository.save(entity);
  }

  @Override
  public void updateManyToManyRelationship(List<ItemsCatalog> catalog, UUID entity) {
    // The links of this entity are removed before the new list is saved, so any link left out of
    // catalog is gone afterwards. A null or empty result skips the deletion. An empty catalog
    // leaves the entity with no links.
    List<ItemsCatalog> last =
        (List<ItemsCatalog>) manyToManyRelationshipRepository.findById(ItemsCatalog.class, entity);
    if (last != null && !last.isEmpty()) {
      for (ItemsCatalog itemsCatalog : last) {
        manyToManyRelationshipRepository.delete(itemsCatalog);
      }
    }
    for (ItemsCatalog itemsCatalog : catalog) {
      if (itemsCatalog.getEnterprise() != null) {
      }
      manyToManyRelationshipRepository.save(itemsCatalog);
    }
  }

  @Override
  public <T extends ManyToManyRelationship> void updateManyToManyRelationship(
      Class<T> type, List<T> catalog, UUID entity) {
    // This is the generic form of the method above. The type argument selects which subtype's
    // links are loaded and removed before each item of catalog is saved.
    List<T> last = (List<T>) (List) manyToManyRelationshipRepository.findById(type, entity);
    if (last != null && !last.isEmpty()) {
      for (T clientsCatalog : last) {
        manyToManyRelationshipRepository.delete(clientsCatalog);
      }
    }
    for (T clientsCatalog : catalog) {
      if (clientsCatalog.getEnterprise() != null) {
      }
      manyToManyRelationshipRepository.save(clientsCatalog);
    }
  }

  @Override
  public boolean exist(
      Class<? extends ManyToManyRelationship> dtype, Enterprise enterprise, UUID entity) {
    Optional<? extends ManyToManyRelationship> value =
        manyToManyRelationshipRepository.findByEntityAndEnterprise(dtype, entity, enterprise);
    // True only when a link of dtype ties this entity to this enterprise.
    return value.isPresent();
  }

  @Override
  public boolean exist(
       Class<? extends ManyToManyRelationship> dtype, UUID entity) {
    List<? extends ManyToManyRelationship> list =
        manyToManyRelationshipRepository.findByEntity(dtype, entity);
    // Unlike the overload above, this matches links of dtype for the entity in any enterprise.
    return !list.isEmpty();
  }


  @Override
  public boolean existAll(Class<? extends ManyToManyRelationship> dtype, Enterprise enterprise, List<UUID> entitys, Class entity) {
    // The arguments are passed on in a different order: the UUID list comes before the enterprise.
    return manyToManyRelationshipRepository.existAll(dtype, entitys, enterprise, entity);
  }


}
