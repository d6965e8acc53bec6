/*
 * Loads, checks and lists application users for Spring Security and the service layer, mostly
 * through Hibernate Criteria queries on the Session unwrapped from the injected EntityManager.
 * Login finds a non-deleted user by name and stamps it with the current tenant, while PIN and
 * password checks compare a plain secret with the stored hash. Permission checks start at a user
 * and climb its parent chain; the first AssignedRole that matches a role name or endpoint decides,
 * through its create/read/update/delete flags. Paged listings first run a row-count projection,
 * then reuse the same Criteria with a field projection into DTOs. Collaborators arrive through
 * setter injection, so they stay null until Spring has wired the bean.
 */
package io.tellevan.UltimatePOS.user.service;

import io.tellevan.UltimatePOS.multitenant.schema.TenantContext;
import io.tellevan.UltimatePOS.service.CrudService;
import io.tellevan.UltimatePOS.service.impl.BaseServiceImpl;
import io.tellevan.UltimatePOS.user.domain.AssignedRole;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Role;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.domain.UserPlaces;
import io.tellevan.UltimatePOS.user.domain.UserType;
import io.tellevan.UltimatePOS.user.domain.UserViewDTO;
import io.tellevan.UltimatePOS.user.domain.dto.PrivilegeDTO;
import io.tellevan.UltimatePOS.user.domain.dto.UserDTO;
import io.tellevan.UltimatePOS.user.repository.UserRepository;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.NativeQuery;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Serves as the UserDetailsService used at authentication and as the CrudService for User, whose
 * string ids are parsed as UUIDs by the id-based methods.
 */
@Service
public class MyUserDetailsService extends BaseServiceImpl
        implements UserDetailsService, CrudService<User, String> {

    private UserRepository userRepository;

    private PasswordEncoder passwordEncoder;

    private AssignedRoleService assignedRoleService;

    private UserPlacesService userPlacesService;

    private EntityManager entityManager;

    /**
     * Owner UUID used to scope PIN lookups; the literal after the colon applies only when the
     * property is absent from the configuration.
     */
    @Value("${io.tellevan.pos.defaultuseruuid:05cb12f8-6511-11e8-b071-d3aff3b2a420}")
    private String currentOwner;

    @Autowired
    public void setPasswordEncoder(final PasswordEncoder passwordEncoder) {
        this.passwordEncoder = passwordEncoder;
    }

    @Autowired
    public void setUserRepository(final UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @Autowired
    public void setUserPlacesService(final UserPlacesService userPlacesService) {
        this.userPlacesService = userPlacesService;
    }

    @Autowired
    public void setEntityManager(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Autowired
    public void setAssignedRoleService(final AssignedRoleService assignedRoleService) {
        this.assignedRoleService = assignedRoleService;
    }

    /**
     * Left-joins the assigned roles and their Role entities so the returned principal carries its
     * roles from the same query. Rows repeated by the joins for one user collapse to a single
     * result, while two distinct non-deleted users with this name make uniqueResult throw.
     */
    @Transactional
    @Override
    public UserDetails loadUserByUsername(final String username) throws UsernameNotFoundException {
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(User.class);
        criteria.createAlias("roles", "roles", JoinType.LEFT_OUTER_JOIN)
                .createAlias("roles.role", "role", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("name", username))
                .add(Restrictions.eq("delete", Boolean.FALSE));

        User user = (User) criteria.uniqueResult();
        if (user != null) {
            // Stamps the principal with the tenant active while this lookup runs, so later code
            // reading the authenticated user sees that tenant.
            user.setTenant(TenantContext.getCurrentTenant());
            return user;
        } else {
            throw new UsernameNotFoundException("Username " + username + " no found");
        }
    }

    @Override
    public User save(final User user) {
        return userRepository.save(user);
    }

    /**
     * Malformed ids throw IllegalArgumentException from UUID.fromString; an unknown id yields
     * null. This lookup does not filter out deleted users.
     */
    public User getById(final String id) {
        return userRepository.findById(UUID.fromString(id))
                .orElse(null);
    }

    /**
     * Joins the owner association and returns null when the user is missing or flagged as deleted.
     */
    @Transactional
    public User getByIdHidrated(final String id) {
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(User.class)
                .createAlias("owner", "owner", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("delete", Boolean.FALSE))
                .add(Restrictions.eq("uuid", UUID.fromString(id)));
        User user = (User) criteria.uniqueResult();
        return user;
    }

    /**
     * True only when a non-deleted user with this UUID is linked to the enterprise's UUID; the
     * left join combined with the equality on enterprises.uuid means users with no enterprises
     * never match.
     */
    @Transactional
    public boolean checkEnterprise(final User user, final Enterprise enterprise) {
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(User.class)
                .createAlias("enterprises", "enterprises", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("delete", Boolean.FALSE))
                .add(Restrictions.eq("enterprises.uuid", enterprise.getUuid()))
                .add(Restrictions.eq("uuid", user.getUuid()));
        User exist = (User) criteria.uniqueResult();
        return (exist != null);
    }

    /**
     * Same test as checkEnterprise, but against the user's places collection.
     */
    @Transactional
    public boolean checkPlace(final User user, final Place place) {
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(User.class)
                .createAlias("places", "places", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("delete", Boolean.FALSE))
                .add(Restrictions.eq("places.uuid", place.getUuid()))
                .add(Restrictions.eq("uuid", user.getUuid()));
        User exist = (User) criteria.uniqueResult();
        return (exist != null);
    }


    /**
     * Finds the single user whose stored PIN hash matches the given PIN and who either belongs to
     * currentOwner or is currentOwner, then loads that user with roles, excluding deleted ones.
     */
    @Transactional
    public User getUserByPIN(final String pin) {
        // PostgreSQL's crypt reuses the stored hash as its salt, so crypt(pin, storedHash) equals
        // storedHash only for the right PIN. The owner UUID is formatted into the SQL text; the
        // PIN is passed as the bound parameter :pin.
        String sql = String.format("SELECT uuid from usr_user where (pin = crypt(cast(:pin as text), cast(pin as text)))and (owner_uuid = '%s' or uuid = '%s');",
                currentOwner, currentOwner);
        Session session = entityManager.unwrap(Session.class);
        NativeQuery criteria = session.createSQLQuery(sql)
                .addScalar("uuid", StandardBasicTypes.UUID_CHAR);
        criteria.setParameter("pin", pin);
        List<UUID> select = criteria.getResultList();
        // A PIN shared by two users is treated the same as no match: both cases return null, so a
        // PIN identifies a user only when it is unique within the owner.
        if (select.size() == 0 || select.size() > 1) {
            return null;
        } else {
            // The uuid comes from the native query, but the delete flag is checked only here, so a
            // matching PIN on a deleted user still ends in null.
            Criteria crit = session.createCriteria(User.class)
                    .createAlias("roles", "roles", JoinType.LEFT_OUTER_JOIN)
                    .add(Restrictions.eq("uuid", select.get(0)))
                    .add(Restrictions.eq("delete", Boolean.FALSE));
            User user = (User) crit.uniqueResult();
            return user;
        }
    }

    /**
     * Replaces a stored user's roles, places and enterprises with those carried by the incoming
     * object. Existing assigned roles are deleted and collections cleared before the incoming user
     * is saved, so nothing from the old state survives except group children.
     */
    @Transactional
    public User saveUserForSerializer(User object) {
        User user = userRepository.findById(object.getUuid()).orElse(null);
        if (user != null) {
            for (AssignedRole role : user.getRoles()) {
                // Each old assignment is deleted through its own service by UUID string, rather
                // than by clearing the collection.
                assignedRoleService.delete(role.getUuid().toString());
            }
            user.getPlaces().clear();
            user.getEnterprises().clear();
            user = userService.save(user);
            // For a group, the stored children are copied onto the incoming object so saving it
            // does not replace the group's membership with whatever the payload carried.
            if (user.getType().equals(UserType.GROUP)) {
                object.setChildren(user.getChildren());
            }
        }
        // Roles are detached before the first save so the user row exists before its assignments
        // are saved; they are reattached and the user saved again afterwards. The incoming roles
        // set must be non-null because it is iterated below.
        Set<AssignedRole> roles = object.getRoles();
        object.setRoles(null);
        object = userService.save(object);
        for (AssignedRole assignedRole : roles) {
            assignedRoleService.save(assignedRole);
        }
        object.setRoles(roles);
        userService.save(object);
        return object;
    }

    public User update(final User user) {
        return userRepository.save(user);
    }

    public void delete(final User user) {
        userRepository.delete(user);
    }

    @Override
    public Iterable<User> getAll() {
        return userRepository.findAll();
    }

    /**
     * Collects the users holding a role in an enterprise. It combines employees who hold the role
     * directly with the non-deleted members, in that enterprise, of groups that hold it. Results
     * are partial User objects with only uuid, name and userName filled by aliasToBean.
     */
    @Transactional
    @Deprecated
    public Iterable<User> getUserByRole(Role role, Enterprise enterprise) {
        ProjectionList list = Projections.projectionList();
        Set<User> users = new HashSet<>();
        Criteria criteria;
        List<User> directUsers;

        list.add(Projections.property("user.uuid").as("uuid"));
        list.add(Projections.property("user.name").as("name"));
        list.add(Projections.property("user.userName").as("userName"));
        Session session = entityManager.unwrap(Session.class);

        // Starts from AssignedRole and joins to the user and the user's enterprises, so a user
        // appears once per matching assignment row before the set merges them.
        criteria = session.createCriteria(AssignedRole.class)
                .createAlias("user", "user", JoinType.LEFT_OUTER_JOIN)
                .createAlias("user.enterprises", "enterprises", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("enterprises.uuid", enterprise.getUuid()))
                .add(Restrictions.eq("role", role))
                .add(Restrictions.eq("user.type", UserType.EMPLOYEE))
                .add(Restrictions.eq("user.delete", false))
                .setProjection(list)
                .setResultTransformer(Transformers.aliasToBean(User.class));

        directUsers = criteria.list();
        if ((directUsers != null) && (!directUsers.isEmpty())) {
            users.addAll(directUsers);
        }
        // Same query as above but for GROUP users; their UUIDs become the parent filter for the
        // member query.
        criteria = session.createCriteria(AssignedRole.class)
                .createAlias("user", "user", JoinType.LEFT_OUTER_JOIN)
                .createAlias("user.enterprises", "enterprises", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("enterprises.uuid", enterprise.getUuid()))
                .add(Restrictions.eq("role", role))
                .add(Restrictions.eq("user.type", UserType.GROUP))
                .add(Restrictions.eq("user.delete", false))
                .setProjection(list)
                .setResultTransformer(Transformers.aliasToBean(User.class));

        List<User> groups = criteria.list();

        List<UUID> parents = new ArrayList<>();
        // The member query runs only when at least one group was found, which also keeps
        // Restrictions.in from receiving an empty list.
        if ((groups != null) && (!groups.isEmpty())) {
            for (User user : groups) {
                parents.add(user.getUuid());
            }

            ProjectionList groupList = Projections.projectionList();
            groupList.add(Projections.property("uuid").as("uuid"));
            groupList.add(Projections.property("name").as("name"));
            groupList.add(Projections.property("userName").as("userName"));

            criteria = session.createCriteria(User.class)
                    .createAlias("enterprises", "enterprises", JoinType.LEFT_OUTER_JOIN)
                    .add(Restrictions.eq("enterprises.uuid", enterprise.getUuid()))
                    .createAlias("parent", "parent", JoinType.LEFT_OUTER_JOIN)
                    .add(Restrictions.in("parent.uuid", parents))
                    .add(Restrictions.eq("delete", false))
                    .setProjection(groupList)
                    .setResultTransformer(Transformers.aliasToBean(User.class));

            List<User> groupMembers = criteria.list();

            if ((groupMembers != null) && (!groupMembers.isEmpty())) {
                users.addAll(groupMembers);
            }
        }

        return users;
    }

    /**
     * Matches by name within the owner returned by getOwner(), ignoring deleted users, then
     * compares the PIN against the stored hash with the PasswordEncoder. It returns null both for
     * an unknown name and for a wrong PIN, so callers cannot tell the two apart.
     */
    public User comprobed(final String name, final String pin) {
        User user = userRepository.findByNameAndOwnerAndDelete(name, getOwner(), Boolean.FALSE).orElse(null);
        if (user != null && passwordEncoder.matches(pin, user.getPin())) {
            return user;
        }
        return null;
    }

    /**
     * Same flow as comprobed, but the secret is checked against the stored password hash instead
     * of the PIN.
     */
    public User comprobedPWD(final String name, final String pwd) {
        User user = userRepository.findByNameAndOwnerAndDelete(name, getOwner(), Boolean.FALSE).orElse(null);
        if (user != null && passwordEncoder.matches(pwd, user.getPassword())) {
            return user;
        }
        return null;
    }

    @Override
    public Optional<User> get(final String id) {
        return userRepository.findById(UUID.fromString(id));
    }

    @Override
    public void delete(final String id) {
        userRepository.deleteById(UUID.fromString(id));
    }

    /**
     * Splits on "/" and reverses, so "sales/alice" becomes ["alice", "sales"]. The list comes from
     * Arrays.asList and is fixed-size: callers may read or set elements but not add or remove
     * them.
     */
    public List<String> getUserComponents(final String userName) {
        List<String> components = Arrays.asList(userName.split("/"));
        Collections.reverse(components);
        return components;
    }

    /**
     * Inner joins the Role so only assignments whose role name equals the argument match. When
     * several rows match, the first one in unspecified database order is returned; none gives
     * null.
     */
    @Transactional
    public AssignedRole loadUserRole(final User user, final String role) {
        Session session = entityManager.unwrap(Session.class);
        Criteria crit = session.createCriteria(AssignedRole.class)
                .createAlias("role", "r")
                .add(Restrictions.eq("r.name", role))
                .add(Restrictions.eq("user", user));
        List<AssignedRole> assignedRoles = crit.list();
        if (assignedRoles != null && !assignedRoles.isEmpty()) {
            return assignedRoles.get(0);
        } else {
            return null;
        }
    }

    /**
     * Same lookup as the entity overload but matches the user by name, with no delete filter and
     * no transaction of its own.
     */
    public AssignedRole loadUserRole(final String user, final String role) {
        Session session = entityManager.unwrap(Session.class);
        Criteria crit = session.createCriteria(AssignedRole.class)
                .createAlias("role", "r")
                .createAlias("user", "u")
                .add(Restrictions.eq("r.name", role))
                .add(Restrictions.eq("u.name", user));
        List<AssignedRole> assignedRoles = crit.list();
        if (assignedRoles != null && assignedRoles.size() != 0) {
            return assignedRoles.get(0);
        } else {
            return null;
        }
    }

    /**
     * Like loadUserRole by name, but matches the role's endpoint instead of its name; used by
     * checkEndpointPermission.
     */
    public AssignedRole loadUserPath(final String user, final String endpoint) {
        Session session = entityManager.unwrap(Session.class);
        Criteria crit = session.createCriteria(AssignedRole.class)
                .createAlias("role", "r")
                .createAlias("user", "u")
                .add(Restrictions.eq("r.endpoint", endpoint))
                .add(Restrictions.eq("u.name", user));
        List<AssignedRole> assignedRoles = crit.list();
        if (assignedRoles != null && assignedRoles.size() != 0) {
            return assignedRoles.get(0);
        } else {
            return null;
        }
    }

    /**
     * @param userUUID The UUID of the current user
     * @return A List with all the user privileges in the PrivilegeDTO format
     */
    public List<PrivilegeDTO> getUserPrivilegesInfo(final String userUUID) {
        Session session = entityManager.unwrap(Session.class);
        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("r.uuid").as("privilegeUUID"))
                .add(Projections.property("r.name").as("privilegeName"))
                .add(Projections.property("u.uuid").as("userUUID"))
                .add(Projections.property("u.name").as("userName"))
                .add(Projections.property("g.uuid").as("groupUUID"))
                .add(Projections.property("g.name").as("groupName"))
                .add(Projections.property("createPermission").as("create"))
                .add(Projections.property("readPermission").as("read"))
                .add(Projections.property("updatePermission").as("update"))
                .add(Projections.property("deletePermission").as("delete"));

        Criteria crit = session.createCriteria(AssignedRole.class)
                .createAlias("role", "r", JoinType.LEFT_OUTER_JOIN)
                .createAlias("user", "u", JoinType.LEFT_OUTER_JOIN)
                .createAlias("u.parent", "g", JoinType.LEFT_OUTER_JOIN)
                .setProjection(projections)
                .add(Restrictions.eq("user.uuid", UUID.fromString(userUUID)))
                .setResultTransformer(new AliasToBeanResultTransformer(PrivilegeDTO.class));

        List<PrivilegeDTO> privileges = crit.list();
        return privileges;
    }

    /**
     * Return all the user privileges in the PrivilegeDTO format
     *
     * @param userUUID The UUID of the current user
     * @return A List with all privileges of the user in the DTO format
     */
    public List<PrivilegeDTO> getPrivilegesDTO(final String userUUID) {
        Session session = entityManager.unwrap(Session.class);

        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("r.uuid").as("privilegeUUID"))
                .add(Projections.property("r.name").as("privilegeName"))
                .add(Projections.property("r.route").as("route"))
                .add(Projections.property("u.uuid").as("userUUID"))
                .add(Projections.property("u.name").as("userName"))
                .add(Projections.property("g.uuid").as("groupUUID"))
                .add(Projections.property("g.name").as("groupName"))
                .add(Projections.property("createPermission").as("create"))
                .add(Projections.property("readPermission").as("read"))
                .add(Projections.property("updatePermission").as("update"))
                .add(Projections.property("deletePermission").as("delete"));

        Criteria crit = session.createCriteria(AssignedRole.class)
                .createAlias("role", "r", JoinType.LEFT_OUTER_JOIN)
                .createAlias("user", "u", JoinType.LEFT_OUTER_JOIN)
                .createAlias("u.parent", "g", JoinType.LEFT_OUTER_JOIN)
                .setProjection(projections)
                .add(Restrictions.isNotNull("r.route"))
                .add(Restrictions.eq("user.uuid", UUID.fromString(userUUID)))
                .addOrder(Order.desc("r.uuid"))
                .setResultTransformer(new AliasToBeanResultTransformer(PrivilegeDTO.class));

        List<PrivilegeDTO> privileges = crit.list();
        return privileges;
    }

    /**
     * Return user with its group privileges once no duplicated.Its used to calculate the real set of user privileges
     *
     * @param userUUID The UUID of the current user.
     * @return A List of privileges from the user and its group but without repeated privileges.
     */
    public List<PrivilegeDTO> getUserPrivilegesDTO(final String userUUID) {
        List<PrivilegeDTO> privileges = new ArrayList<>();
        privileges = getPrivilegesDTO(userUUID);

        List<PrivilegeDTO> parentPrivileges = new ArrayList<>();

        User user = getById(userUUID);

        if (user.getParent() != null) {
            User group = user.getParent();
            parentPrivileges = getPrivilegesDTO(group.getUuid().toString());
        }

        if (!((privileges != null || privileges.size() == 0) && (parentPrivileges == null && parentPrivileges.size() == 0))) {
            // Starting from the group's list, each user privilege that the group list contains
            // under PrivilegeDTO.equals is removed and re-added, so on overlap the user's own
            // entry and flags replace the group's. The final sort by privilege name then fixes the
            // order regardless of where entries were appended.
            for (PrivilegeDTO privilegeDTO : privileges) {
                if (parentPrivileges.contains(privilegeDTO)) {
                    parentPrivileges.remove(privilegeDTO);
                    parentPrivileges.add(privilegeDTO);
                } else {
                    parentPrivileges.add(privilegeDTO);
                }
            }
        }

        return parentPrivileges.stream().sorted(Comparator.comparing(PrivilegeDTO::getPrivilegeName)).collect(Collectors.toList());
    }

    /**
     * Reloads the user, ignoring deleted ones, then walks up through getParent() until some user
     * or group holds the role. The nearest holder decides, even if an ancestor grants more. For
     * example, if a user lacks "sales" and its group grants create, read and update but not
     * delete, the result is false. Only the starting user is checked against the delete flag.
     */
    @Transactional
    public Boolean check(final User user, final String role) {
        User currentUser = userRepository.findByUuidAndDelete(user.getUuid(), Boolean.FALSE).orElse(null);
        while (currentUser != null) {
            AssignedRole grantedPermissions = loadUserRole(currentUser, role);
            if (grantedPermissions != null) {
                return checkGrantedPermission(grantedPermissions);
            } else {
                currentUser = currentUser.getParent();
            }
        }
        return false;
    }

    /**
     * Grants only when all four flags are true. The flags are unboxed by &&, so a null flag throws
     * NullPointerException.
     */
    public Boolean checkGrantedPermission(AssignedRole grantedPermissions) {
        return grantedPermissions.getCreatePermission() &&
                grantedPermissions.getReadPermission() &&
                grantedPermissions.getUpdatePermission() &&
                grantedPermissions.getDeletePermission();
    }

    /**
     * Returns the single flag for the requested operation; a null or unlisted permission yields
     * false.
     */
    public Boolean checkGrantedPermission(AssignedRole grantedPermission, UserPermission permission) {
        if (UserPermission.CREATE == permission) {
            return grantedPermission.getCreatePermission();
        } else if (UserPermission.READ == permission) {
            return grantedPermission.getReadPermission();
        } else if (UserPermission.UPDATE == permission) {
            return grantedPermission.getUpdatePermission();
        } else if (UserPermission.DELETE == permission) {
            return grantedPermission.getDeletePermission();
        }
        return false;
    }

    /**
     * Same parent-chain walk as the two-argument check, but only the one requested flag of the
     * nearest holder is consulted.
     */
    @Transactional
    public Boolean check(final User user, final String role, final UserPermission permission) {
        User currentUser = userRepository.findByUuidAndDelete(user.getUuid(), Boolean.FALSE).orElse(null);

        while (currentUser != null) {
            AssignedRole grantedPermissions = loadUserRole(currentUser, role);
            if (grantedPermissions != null) {
                return checkGrantedPermission(grantedPermissions, permission);
            } else {
                currentUser = currentUser.getParent();
            }
        }
        return false;
    }

    /**
     * Walks the parent chain like check, matching assignments by endpoint and by user name instead
     * of by entity. POST, GET, PUT and DELETE map to create, read, update and delete; any other
     * method leaves permission null, which checkGrantedPermission turns into false.
     */
    @Transactional
    public Boolean checkEndpointPermission(final User user, final String endpoint, final String requestMethod) {
        User currentUser = userRepository.findByUuidAndDelete(user.getUuid(), Boolean.FALSE).orElse(null);

        while (currentUser != null) {
            AssignedRole grantedPermissions = loadUserPath(currentUser.getName(), endpoint);
            if (grantedPermissions != null) {
                UserPermission permission = null;

                if ("POST".equals(requestMethod)) {
                    permission = UserPermission.CREATE;
                } else if ("DELETE".equals(requestMethod)) {
                    permission = UserPermission.DELETE;
                } else if ("PUT".equals(requestMethod)) {
                    permission = UserPermission.UPDATE;
                } else if ("GET".equals(requestMethod)) {
                    permission = UserPermission.READ;
                }

                return checkGrantedPermission(grantedPermissions, permission);
            }
            currentUser = currentUser.getParent();
        }

        return false;
    }

    /**
     * Walks the slash-separated name from its last component to its first, so "sales/alice" tries
     * "alice" before "sales". The first component that holds the role decides using all four
     * flags.
     */
    @Transactional
    @Deprecated
    public Boolean check(final String userName, final String role) {
        AssignedRole grantedPermissions = null;
        for (String userNamePart : getUserComponents(userName)) {
            grantedPermissions = loadUserRole(userNamePart, role);
            if (grantedPermissions != null) {
                return checkGrantedPermission(grantedPermissions);
            }
        }
        return false;
    }


    /**
     * Same component walk as the deprecated two-argument check, testing only the requested flag.
     */
    @Transactional
    @Deprecated
    public Boolean check(final String userName, final String role, final UserPermission permission) {
        AssignedRole grantedPermissions = null;

        for (String userNamePart : getUserComponents(userName)) {
            grantedPermissions = loadUserRole(userNamePart, role);

            if (grantedPermissions != null) {
                return checkGrantedPermission(grantedPermissions, permission);
            }
        }
        return false;
    }

    /**
     * Checks the name across all rows, with no owner or delete filter, so a deleted user still
     * makes the name count as taken.
     */
    public boolean existByUserName(final String name) {
        return userRepository.existsByName(name);
    }

    /**
     * Lists the WAITER users linked to a place through UserPlaces, projecting only userName and
     * uuid. An empty result is returned as null rather than as an empty list.
     */
    @Transactional
    public List<UserDTO> getWaiters(final Place place) {
        Session session = entityManager.unwrap(Session.class);
        ProjectionList projectionList = Projections.projectionList()
                .add(Projections.property("user.userName").as("userName"))
                .add(Projections.property("user.uuid").as("uuid"));
        Criteria criteria = session.createCriteria(UserPlaces.class)
                .createAlias("user", "user", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("user.type", UserType.WAITER))
                .add(Restrictions.eq("places", place))
                .setProjection(projectionList)
                .setResultTransformer(new AliasToBeanResultTransformer(UserDTO.class))
                .setReadOnly(true);
        List<UserDTO> waiters = criteria.list();
        if (waiters == null || waiters.size() == 0) {
            return null;
        } else {
            return waiters;
        }
    }

    /**
     * Loads a non-deleted user together with its assigned roles; a missing or deleted user gives
     * null.
     */
    @Transactional
    public User getUserById(String userUuid) {
        Session session = entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(User.class)
                .createAlias("roles", "roles", JoinType.LEFT_OUTER_JOIN)
                .add(Restrictions.eq("uuid", UUID.fromString(userUuid)))
                .add(Restrictions.eq("delete", Boolean.FALSE));
        User user = (User) criteria.uniqueResult();
        if (user == null) {
            return null;
        }
        return user;
    }

    /**
     * Builds one page of non-deleted users owned by getOwner(). The "name" filter is a
     * case-insensitive substring match on either name or userName. "type" must be a UserType
     * constant name, otherwise valueOf throws. "enterprise" must be a UUID string and adds an
     * inner join on enterprises.
     */
    @Transactional
    public PagePos<UserViewDTO> getUserViewDTO(int pageNumber, int pageSize, Map<String, Object> filtros) {
        Session session = entityManager.unwrap(Session.class);
        User owner = getOwner();
        Criteria criteria = session.createCriteria(User.class);
        String searchParam = (filtros.containsKey("name") && filtros.get("name") != null ? (String) filtros
                .get("name") : "");
        if (!StringUtils.isEmpty(searchParam)) {
            Criterion claveCrit = Restrictions.ilike("name", searchParam, MatchMode.ANYWHERE);
            Criterion nameCrit = Restrictions.ilike("userName", searchParam, MatchMode.ANYWHERE);
            Criterion completeCriterion = Restrictions.disjunction().add(claveCrit).add(nameCrit);
            criteria.add(completeCriterion);
        }

        // The filter values are cast to String, so a non-string value under "type" or "enterprise"
        // throws ClassCastException.
        if (!StringUtils.isEmpty((String) filtros.get("type"))) {
            criteria.add(Restrictions.eq("type", UserType.valueOf((String) filtros.get("type"))));
        }

        if (!StringUtils.isEmpty((String) filtros.get("enterprise"))) {
            criteria.createAlias("enterprises", "enterprises").add(Restrictions
                    .eq("enterprises.uuid", UUID.fromString((String) filtros.get("enterprise"))));
        }

        criteria.add(Restrictions.eq("owner", owner));
        criteria.add(Restrictions.eq("delete", Boolean.FALSE));

        // Counts first on the same Criteria so the total reflects every filter above. A pageSize
        // of zero makes the modulo below throw ArithmeticException.
        Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
        Long numPages;

        // Rounds the page count up: 25 rows at pageSize 10 gives 2 full pages plus 1, so 3.
        if (count % pageSize == 0) {
            numPages = count / pageSize;
        } else {
            numPages = (count / pageSize) + 1;
        }

        // pageNumber is zero-based: page 2 at size 10 starts at row 20.
        int intPage = pageNumber * pageSize;

        // Clears the count projection and restores entity results before the new projection is
        // installed, so the row-count setting does not leak into the page query.
        criteria.setProjection(null);
        criteria.setResultTransformer(Criteria.ROOT_ENTITY);


        ProjectionList projections = Projections.projectionList()
                .add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("userName").as("userName"))
                .add(Projections.property("name").as("name"))
                .add(Projections.property("audit.createdOn").as("createdOn"));

        // Ordering by uuid gives a stable order across pages, so offset-based paging does not
        // repeat or skip rows between requests.
        criteria.setProjection(projections)
                .setResultTransformer(new AliasToBeanResultTransformer(UserViewDTO.class))
                .addOrder(org.hibernate.criterion.Order.asc("uuid"));

        criteria.setFirstResult(intPage);
        criteria.setMaxResults(pageSize);

        PagePos<UserViewDTO> page = new PagePos<>();
        // When the count is zero, the page query is skipped and an empty list is returned.
        // Otherwise each user's places are fetched through UserPlacesService with one call per
        // row.
        if (count != 0) {
            List<UserViewDTO> users = criteria.list();
            for (UserViewDTO user : users) {
                user.setPlaces(userPlacesService.getPlaceViewDTOs(user.getUuid()));
            }
            page.setRequest(users);
        } else {
            page.setRequest(new ArrayList<>());
        }

        page.setTotalItems(count);
        page.setTotalPages(numPages);
        return page;
    }

    /**
     * Pages the non-deleted EMPLOYEE users linked both to the given place and to that place's
     * enterprise, ordered by userName descending. The place and its enterprise must be non-null.
     * Paging and page-count rules are the same as in getUserViewDTO: zero-based pageNumber, pages
     * rounded up, and pageSize must be non-zero.
     */
    @Transactional
    public PagePos<UserDTO> findUsers(final Map<String, Object> params, final int pageSize, final int pageNumber, final Place place) {
        Session session = entityManager.unwrap(Session.class);
        ProjectionList list = Projections.projectionList().add(Projections.property("uuid").as("uuid"))
                .add(Projections.property("name").as("name"))
                .add(Projections.property("userName").as("userName"));


        Criteria criteria = session.createCriteria(User.class)
                .createAlias("enterprises", "enterprises", JoinType.LEFT_OUTER_JOIN)
                .createAlias("places", "places", JoinType.LEFT_OUTER_JOIN);
        criteria.add(Restrictions.eq("enterprises.uuid", place.getEnterprise().getUuid()))
                .add(Restrictions.eq("places.uuid", place.getUuid()))
                .add(Restrictions.eq("delete", Boolean.FALSE))
                .add(Restrictions.eq("type", UserType.EMPLOYEE));
        Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
        Long numPages;

        if (count % pageSize == 0) {
            numPages = count / pageSize;
        } else {
            numPages = (count / pageSize) + 1;
        }

        int initPage = pageNumber * pageSize;

        // Resets the count projection before switching to the uuid/name/userName projection mapped
        // onto UserDTO.
        criteria.setProjection(null);
        criteria.setResultTransformer(Criteria.ROOT_ENTITY);
        criteria.addOrder(Order.desc("userName"));

        criteria.setProjection(list);
        criteria.setResultTransformer(new AliasToBeanResultTransformer(UserDTO.class));
        criteria.setFirstResult(initPage);
        criteria.setMaxResults(pageSize);

        // An empty count skips the page query but still fills totalItems and totalPages, both
        // zero.
        if (count != 0) {
            PagePos<UserDTO> page = new PagePos<>();
            List<UserDTO> results = criteria.list();
            page.setRequest(results);
            page.setTotalItems(count);
            page.setTotalPages(numPages);

            return page;
        } else {
            PagePos<UserDTO> page = new PagePos<>();
            page.setRequest(new ArrayList<>(0));
            page.setTotalItems(count);
            page.setTotalPages(numPages);
            return page;
        }
    }

    /**
     * Reloads the user so that deleted or missing users get false, then delegates the role
     * decision to AssignedRoleService.
     */
    @Transactional
    public Boolean checkPermission(User user, String role) {
        user = userRepository.findByUuidAndDelete(user.getUuid(), Boolean.FALSE).orElse(null);
        if (user != null) {
            return assignedRoleService.checkPermission(role, user);
        }
        return false;
    }

    /**
     * Native count over the user-enterprise join table. Note that the first argument is the
     * enterprise and the second the user. The cast to boolean relies on the database returning the
     * result of count(*) > 0 as a boolean value.
     */
    public boolean enterprisePertainUser(UUID enterprise, UUID user) {
        Query query = entityManager
                .createNativeQuery("select count(*) > 0 from tbl_user_enterprise where user_uuid = :userId and enterprise_uuid = :enterpriseId")
                .setParameter("userId", user)
                .setParameter("enterpriseId", enterprise);
        boolean value = (boolean) query.getSingleResult();

        return value;
    }
}
