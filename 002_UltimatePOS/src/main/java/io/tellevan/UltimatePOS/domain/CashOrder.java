/*
 * A cash order entity: an Operation subtype that adds no fields or behavior.
 */
package io.tellevan.UltimatePOS.domain;

import javax.persistence.Entity;

@Entity
public class CashOrder extends Operation {
    
}
