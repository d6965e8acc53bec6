/*
 * Service for CFDI use records, passing CRUD and lookups by name or SAT code to UseCfdiRepository.
 * It also builds a paged list of selection options through a Hibernate Criteria query on a Session
 * unwrapped from the EntityManager.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.repository.UseCfdiRepository;
import io.tellevan.UltimatePOS.sat.domain.UseCfdi;
import io.tellevan.UltimatePOS.sat.jaxb.CUsoCFDI;
import io.tellevan.UltimatePOS.service.UseCfdiService;
import io.tellevan.UltimatePOS.user.domain.dto.SelectDTO;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UseCfdiServiceImpl extends BaseServiceImpl implements UseCfdiService {

  private UseCfdiRepository useCfdiRepository;
  @Autowired private EntityManager entityManager;

  @Autowired
  public void setUseCfdiRepository(UseCfdiRepository useCfdiRepository) {
    this.useCfdiRepository = useCfdiRepository;
  }

  @Override
  public UseCfdi save(UseCfdi useCfdi) {
    return useCfdiRepository.save(useCfdi);
  }

  @Override
  public void delete(String id) {
    useCfdiRepository.deleteById(UUID.fromString(id));
  }

  @Override
  public UseCfdi update(UseCfdi useCfdi) {
    return useCfdiRepository.save(useCfdi);
  }

  @Override
  public Optional<UseCfdi> get(String id) {
    return useCfdiRepository.findById(UUID.fromString(id));
  }

  @Override
  public List<UseCfdi> getAll() {
    // The cast assumes the repository's findAll returns a List.
    return (List<UseCfdi>) useCfdiRepository.findAll();
  }

  @Override
  public Iterable<UseCfdi> findAll() {
    return useCfdiRepository.findAll();
  }

  @Override
  public UseCfdi getByName(String name) {
    return useCfdiRepository.findByName(name);
  }

  @Override
  public UseCfdi getBySatCode(CUsoCFDI cUsoCFDI) {
    return useCfdiRepository.findBySatCode(cUsoCFDI);
  }

  @Override
  @Transactional
  public PagePos<SelectDTO> getPaginated(int pageSize, int pageNumber) {
    Session session = entityManager.unwrap(Session.class);
    ProjectionList list =
        Projections.projectionList()
            .add(Projections.property("uuid").as("uuid"))
            .add(Projections.property("name").as("text"));

    Criteria criteria = session.createCriteria(UseCfdi.class);

    Long numPages;
    // The row count runs first on the same criteria, and pages round up: 7 rows with pageSize 5
    // gives 2 pages.
    Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();

    if ((count % pageSize) == 0) {
      numPages = count / pageSize;
    } else {
      numPages = (count / pageSize) + 1;
    }

    int initPage = pageNumber * pageSize;

    // The count projection is cleared before the real query is set up; otherwise the list would
    // return the count instead of rows.
    criteria.setProjection(null);
    criteria.setResultTransformer(Criteria.ROOT_ENTITY);

    criteria.addOrder(Order.desc("name"));
    // Each row becomes a SelectDTO whose uuid holds the id and whose text holds the name, ordered
    // by name descending.
    criteria.setProjection(list);
    criteria.setResultTransformer(new AliasToBeanResultTransformer(SelectDTO.class));

    criteria.setFirstResult(initPage);
    criteria.setMaxResults(pageSize);

    // With zero rows the query is skipped, and an empty page with 0 total pages is returned.
    if (count != 0) {
      PagePos<SelectDTO> page = new PagePos<>();

      List<SelectDTO> results = criteria.list();
      page.setRequest(results);
      page.setTotalItems(count);
      page.setTotalPages(numPages);
      return page;
    } else {
      PagePos<SelectDTO> page = new PagePos<>();
      page.setRequest(new ArrayList<>(0));
      page.setTotalItems(count);
      page.setTotalPages(numPages);
      return page;
    }
  }
}
