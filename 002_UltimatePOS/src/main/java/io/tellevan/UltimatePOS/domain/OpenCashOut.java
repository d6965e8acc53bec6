/*
 * Operation subtype mapped as its own entity, adding no fields.
 */
package io.tellevan.UltimatePOS.domain;

import javax.persistence.Entity;

@Entity
public class OpenCashOut extends Operation {

}
