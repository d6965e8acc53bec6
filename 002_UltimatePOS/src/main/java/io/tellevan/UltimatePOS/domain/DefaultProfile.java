/*
 * A persisted Profile subtype that adds no fields or behavior of its own.
 */
package io.tellevan.UltimatePOS.domain;

import javax.persistence.Entity;

@Entity
public class DefaultProfile extends Profile{}
