/*
 * Shared helpers that resolve the acting user, the owning account and the configured enterprise.
 * getUser and getOwner read the Spring Security context and fall back to the user whose id is in
 * defaultUser when nobody is authenticated or the principal is a plain String. Users are reloaded
 * through MyUserDetailsService, and getCurrentEnterprise loads the enterprise whose id comes from
 * configuration.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.user.domain.UserType;
import io.tellevan.UltimatePOS.user.service.EnterpriseService;
import io.tellevan.UltimatePOS.user.service.MyUserDetailsService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

public class BaseServiceImpl {

  private static final Logger LOGGER = LoggerFactory.getLogger(BaseServiceImpl.class);

  /**
   * Both ids come from configuration with built-in defaults; an empty defaultUser turns off the
   * fallback in getUser and getOwner.
   */
  @Value("${io.tellevan.pos.defaultuseruuid:738f0c1d-2fbf-468e-93d2-6354db79d7ec}")
  private String defaultUser;
  
  @Value("${io.tellevan.pos.enterpriseuuid:05cb12f8-6511-11e8-b071-d3aff3b2a420}")
  private String currentEnterprise;

  protected MyUserDetailsService userService;
  
  private EnterpriseService enterpriseService;

  @Autowired
  public void setUserService(MyUserDetailsService userService) {
    this.userService = userService;
  }
  
  @Autowired
  public void setEnterpriseService(EnterpriseService enterpriseService) {
    this.enterpriseService = enterpriseService;
  }

  public void setDefaultUser(String defaultUser) {
    this.defaultUser = defaultUser;
  }

  @Transactional
  public User getUser() {
    // With no authentication, the default user is loaded if one is configured; otherwise a warning
    // is logged and null is returned.
    if (SecurityContextHolder.getContext().getAuthentication() == null
        && StringUtils.isNotEmpty(defaultUser)) {
      User user = userService.getByIdHidrated(defaultUser);
      return user;
    }
    if (SecurityContextHolder.getContext().getAuthentication() == null) {
      LOGGER.warn("No hay un usuario Loggeado");
      return null;
    }
    // A String principal, such as Spring Security's anonymous user, also falls back to the default
    // user. Any other principal is cast to User, so a String principal with an empty defaultUser,
    // or a different principal type, throws ClassCastException.
    if (SecurityContextHolder.getContext().getAuthentication()
        .getPrincipal() instanceof String
        && StringUtils.isNotEmpty(defaultUser)) {
      User user = userService.getByIdHidrated(defaultUser);
      return user;
    }
    User userP = (User) SecurityContextHolder.getContext().getAuthentication()
        .getPrincipal();
    // The principal is reloaded by uuid through getByIdHidrated rather than returned as is.
    User user = userService.getByIdHidrated(userP.getUuid().toString());
    return user;
  }

  @Transactional
  public User getOwner() {
    User owner = new User();
    if (SecurityContextHolder.getContext().getAuthentication() == null
        && StringUtils.isNotEmpty(defaultUser)) {
      User userHidrated = userService.getByIdHidrated(defaultUser);
      return userHidrated;
    }
    if (SecurityContextHolder.getContext().getAuthentication() == null) {
      LOGGER.warn("No hay un usuario Loggeado");
      return null;
    }
    if (SecurityContextHolder.getContext().getAuthentication()
        .getPrincipal() instanceof String
        && StringUtils.isNotEmpty(defaultUser)) {
      User user = userService.getByIdHidrated(defaultUser);
      return user;
    }
    User userLoggin = (User) SecurityContextHolder.getContext()
        .getAuthentication().getPrincipal();
    User userHidrated = userService
        .getByIdHidrated(userLoggin.getUuid().toString());
    // A SUPERUSER is its own owner and an EMPLOYEE maps to its owner; any other type returns the
    // empty User created at the start. The default-user fallbacks above return that user without
    // this mapping.
    if (UserType.SUPERUSER == userHidrated.getType()) {
      owner = userHidrated;
    } else if (UserType.EMPLOYEE == userHidrated.getType()) {
      owner = userHidrated.getOwner();
    }
    return owner;
  }
  
  @Transactional
  public Enterprise getCurrentEnterprise() {
    if (StringUtils.isNotEmpty(currentEnterprise)) {
      // Optional.get throws NoSuchElementException when the configured id matches no enterprise.
      Enterprise enterprise = enterpriseService.get(currentEnterprise).get();
      return enterprise;
    }
    return null;
  }
}
