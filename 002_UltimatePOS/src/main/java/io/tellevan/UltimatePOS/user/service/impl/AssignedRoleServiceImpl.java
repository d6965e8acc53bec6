/*
 * Implements assigned-role storage over a Spring Data repository and answers permission checks
 * with a Hibernate Criteria query. get, save and delete go straight to the repository, turning
 * string ids into UUIDs first. saveObjectFromMessage and getAll throw
 * UnsupportedOperationException.
 */
package io.tellevan.UltimatePOS.user.service.impl;

import io.tellevan.UltimatePOS.repository.AssignedRoleRepository;
import io.tellevan.UltimatePOS.service.impl.BaseServiceImpl;
import io.tellevan.UltimatePOS.user.domain.AssignedRole;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.service.AssignedRoleService;

import java.util.Optional;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AssignedRoleServiceImpl extends BaseServiceImpl implements AssignedRoleService {
    
    @Autowired
    private EntityManager entityManager;

    private AssignedRoleRepository assignedRoleRepository;

    /**
     * The repository arrives by setter injection, whereas the EntityManager is injected into its
     * field.
     */
    @Autowired
    public void setAssignedRoleRepository(AssignedRoleRepository ar) {
        this.assignedRoleRepository = ar;
    }
    

    @Override
    public AssignedRole saveObjectFromMessage(AssignedRole entity) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Optional<AssignedRole> get(String id) {
        // UUID.fromString throws IllegalArgumentException for a string that is not a UUID, before
        // the repository is reached, and delete behaves the same way.
        return assignedRoleRepository.findById(UUID.fromString(id));
    }

    @Override
    public Iterable<AssignedRole> getAll() {
        throw new UnsupportedOperationException("This method could not be invoked.");
    }

    @Override
    public void delete(String id) {
        assignedRoleRepository.deleteById(UUID.fromString(id));
    }

    @Override
    public AssignedRole save(AssignedRole entity) {
        return assignedRoleRepository.save(entity);
    }

    @Override
    public boolean checkPermission(String name, User user) {

        // Unwraps the JPA EntityManager to the Hibernate Session because the Criteria API used
        // below belongs to Hibernate.
        Session session = entityManager.unwrap(Session.class);

        Criteria criteria = session.createCriteria(AssignedRole.class);

        // Matches an assigned role whose user equals the given user and whose role name equals the
        // given name. setMaxResults(1) keeps uniqueResult from failing when several rows match,
        // such as a duplicated assignment.
        criteria.createAlias("user", "user", JoinType.LEFT_OUTER_JOIN)
                .createAlias("role", "role", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("user", user))
                .add(Restrictions.eq("role.name", name))
                .setMaxResults(1);

        AssignedRole assignedRole = (AssignedRole) criteria.uniqueResult();

        // Any match yields true, and no row gives null and so false.
        return assignedRole != null;

    }
    
}
