/*
 * JPA entity that adds nothing to Operation, so all its state is inherited.
 */
package io.tellevan.UltimatePOS.domain;

import javax.persistence.Entity;

@Entity
public class TransferOrder extends Operation{

}
