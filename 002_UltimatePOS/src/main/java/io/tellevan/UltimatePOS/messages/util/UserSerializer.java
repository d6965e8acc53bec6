/*
 * Converts user accounts to and from message maps and saves rebuilt users. intermediateMessage
 * writes the scalar fields, the owner and parent as ids, each assigned role with its four
 * permission flags, and the enterprises and places as lists of maps holding only a uuid.
 * deserializeMessage reads the same keys back, resolving the owner, parent, role holders and roles
 * through the inherited softHydrateObject and looking enterprises and places up directly through
 * their services. saveDeserializedObject hands the result to the inherited userService.
 */
package io.tellevan.UltimatePOS.messages.util;

import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.user.domain.AssignedRole;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Role;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.domain.UserType;
import io.tellevan.UltimatePOS.user.service.EnterpriseService;
import io.tellevan.UltimatePOS.user.service.PlaceService;
import io.tellevan.UltimatePOS.user.service.RoleService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Unlike the third-party serializer it keeps no per-call state, and its type name is fixed to
 * User.
 */
@Component
public class UserSerializer extends BaseSerializer<User> implements DomainObjectSerializer<User> {

    private RoleService roleService;
    private EnterpriseService enterpriseService;
    private PlaceService placeService;

    @Autowired
    public void setRoleService(RoleService roleService) {
        this.roleService = roleService;
    }

    @Autowired
    public void setEnterpriseService(EnterpriseService enterpriseService) {
        this.enterpriseService = enterpriseService;
    }

    @Autowired
    public void setPlaceService(PlaceService placeService) {
        this.placeService = placeService;
    }

    /**
     * Needs "uuid", a valid "typeOf" name and the "roles", "enterprises" and "places" lists:
     * UUID.fromString and UserType.valueOf throw on missing or bad values, and the lists are
     * iterated without null checks, though empty lists are fine.
     */
    @Override
    public User deserializeMessage(Map<String, Object> deserializedMessage) {
        User user = new User();
        user.setUuid(UUID.fromString((String) deserializedMessage.get("uuid")));
        user.setName((String) deserializedMessage.get("name"));
        user.setUserName((String) deserializedMessage.get("userName"));
        user.setPassword((String) deserializedMessage.get("password"));
        user.setOwner((User) softHydrateObject("owner", userService, deserializedMessage, User.class));
        // typeOf holds the enum constant name written by intermediateMessage; there is no
        // empty-string guard, so an empty value throws.
        user.setType(UserType.valueOf((String) deserializedMessage.get("typeOf")));

        // Roles are collected in a HashSet, so entries that AssignedRole treats as equal collapse
        // into one, and the set replaces the user's roles as a whole.
        Set<AssignedRole> roles = new HashSet<>();

        List<Map<String, Object>> assignedRoles = (List<Map<String, Object>>) deserializedMessage.get("roles");

        for (Map<String, Object> roleMessage : assignedRoles) {

            AssignedRole assignedRole = new AssignedRole();
            assignedRole.setUuid(UUID.fromString((String) roleMessage.get("uuid")));
            assignedRole.setUser((User) softHydrateObject("user", userService, roleMessage, User.class));
            assignedRole.setRole((Role) softHydrateObject("role", roleService, roleMessage, Role.class));
            assignedRole.setCreatePermission((Boolean) roleMessage.get("createPermission"));
            assignedRole.setReadPermission((Boolean) roleMessage.get("readPermission"));
            assignedRole.setUpdatePermission((Boolean) roleMessage.get("updatePermission"));
            assignedRole.setDeletePermission((Boolean) roleMessage.get("deletePermission"));
            roles.add(assignedRole);

        }

        user.setRoles(roles);

        // Enterprises and places are looked up by id; an id with no match is skipped silently
        // rather than failing, so the rebuilt user can hold fewer links than the message listed.
        List<Map<String, Object>> enterprises = (List<Map<String, Object>>) deserializedMessage.get("enterprises");

        for (Map<String, Object> enterpriseMessage : enterprises) {
            Enterprise enterprise = null;
            String uuidEnterprise = (String) enterpriseMessage.get("uuid");
            enterprise = enterpriseService.get(uuidEnterprise).orElse(null);

            if (enterprise != null) {
                user.addEnterprise(enterprise);
            }

        }

        List<Map<String, Object>> places = (List<Map<String, Object>>) deserializedMessage.get("places");

        for (Map<String, Object> placeMessage : places) {
            Place place = null;
            String uuidPlace = (String) placeMessage.get("uuid");
            place = placeService.get(uuidPlace).orElse(null);

            if (place != null) {
                user.addPlace(place);
            }

        }

        user.setPin((String) deserializedMessage.get("pin"));
        user.setParent((User) softHydrateObject("parent", userService, deserializedMessage, User.class));
        user.setAudit(getAuditObject(deserializedMessage));
        user.setColor((String) deserializedMessage.get("color"));
        user.setImage((String) deserializedMessage.get("image"));
        user.setDelete((Boolean) deserializedMessage.get("delete"));

        return user;

    }

    /**
     * Saves through the inherited userService's serializer-specific method and returns true
     * whenever that call returns.
     */
    @Override
    public Boolean saveDeserializedObject(User object) {

        userService.saveUserForSerializer(object);
        return true;

    }

    /**
     * Returns a fixed class name rather than the runtime class, so a subclass of User would still
     * be labelled User.
     */
    @Override
    public String getTypeName() {
        return User.class.getName();
    }

    /**
     * Builds the message map with the envelope keys first. The user's uuid and type must be
     * non-null because toString and name are called on them, and each assigned role, enterprise
     * and place needs a non-null id for the same reason.
     */
    @Override
    public Map<String, Object> intermediateMessage(User object, MessageAction messageAction, UUID uuid) {

        Map<String, Object> message = new HashMap<>();

        message.put("messageUUID", uuid.toString());
        message.put("type", getTypeName());
        message.put("messageAction", messageAction.name());

        message.put("uuid", object.getUuid().toString());
        message.put("name", object.getName());
        message.put("userName", object.getUserName());
        // The stored password value goes into the message and deserializeMessage sets it back
        // unchanged.
        message.put("password", object.getPassword());
        addIdFromObject(message, object.getOwner(), "owner", User.class);
        message.put("typeOf", object.getType().name());

        List<Map<String, Object>> assignedRoles = new ArrayList<>();

        for (AssignedRole roleObject : object.getRoles()) {

            Map<String, Object> assignedRole = new HashMap<>();
            assignedRole.put("uuid", roleObject.getUuid().toString());
            addIdFromObject(assignedRole, roleObject.getRole(), "role", Role.class);
            addIdFromObject(assignedRole, roleObject.getUser(), "user", User.class);
            assignedRole.put("createPermission", roleObject.getCreatePermission());
            assignedRole.put("readPermission", roleObject.getReadPermission());
            assignedRole.put("updatePermission", roleObject.getUpdatePermission());
            assignedRole.put("deletePermission", roleObject.getDeletePermission());

            assignedRoles.add(assignedRole);

        }

        message.put("roles", assignedRoles);

        List<Map<String, Object>> enterprises = new ArrayList<>();

        // Only ids are sent for enterprises and places, which is why deserializeMessage looks them
        // up instead of rebuilding them.
        for (Enterprise enterpriseObject : object.getEnterprises()) {

            Map<String, Object> enterprise = new HashMap<>();
            enterprise.put("uuid", enterpriseObject.getUuid().toString());

            enterprises.add(enterprise);

        }

        message.put("enterprises", enterprises);

        List<Map<String, Object>> places = new ArrayList<>();

        for (Place placeObject : object.getPlaces()) {

            Map<String, Object> place = new HashMap<>();
            place.put("uuid", placeObject.getUuid().toString());
            places.add(place);

        }

        message.put("places", places);

        message.put("pin", object.getPin());
        addIdFromObject(message, object.getParent(), "parent", User.class);

        // Audit data is written only when present, while the read side passes the whole message to
        // getAuditObject either way.
        if (object.getAudit() != null) {
            message.put("audit", object.getAudit().getMapRepresentation());
        }

        message.put("color", object.getColor());
        message.put("image", object.getImage());
        message.put("delete", object.getDelete());

        return message;

    }
}
