/*
 * A persisted configuration entity; all of its state comes from AbstractConfig.
 */
package io.tellevan.UltimatePOS.domain;

import javax.persistence.Entity;

@Entity
public class Config extends AbstractConfig {
    private static final long serialVersionUID = 819215476225747593L;
    
	
}
