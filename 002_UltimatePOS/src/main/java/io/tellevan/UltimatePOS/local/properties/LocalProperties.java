/*
 * Holds the enterprise and place identifier strings that Spring Boot binds to this bean.
 * inconsistenceValue reports whether either value is absent or not a UUID.
 */
package io.tellevan.UltimatePOS.local.properties;

import java.util.UUID;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from io.tellevan.pos.enterpriseuuid and io.tellevan.pos.placeuuid.
 */
@Component
@ConfigurationProperties("io.tellevan.pos")
public class LocalProperties {
	private String enterpriseuuid;
	private String placeuuid;
	
	
	public String getEnterpriseuuid() {
		return enterpriseuuid;
	}


	public void setEnterpriseuuid(String enterpriseuuid) {
		this.enterpriseuuid = enterpriseuuid;
	}


	public String getPlaceuuid() {
		return placeuuid;
	}


	public void setPlaceuuid(String placeuuid) {
		this.placeuuid = placeuuid;
	}


	/**
	 * Returns true when the configuration is unusable, meaning either value is null or either
	 * fails to parse; it returns false only when both parse as UUIDs.
	 */
	public boolean inconsistenceValue() {
		//check the required values are present
		
		if(!hasRequieredFiles()) {
			return true;
		}
		
		//check the values are valid UUIDs
		return !areUuid();		
	}
	
	
	
	private boolean areUuid() {
	
		// Any exception from parsing, such as IllegalArgumentException for a malformed string,
		// counts as invalid.
		try {
			UUID.fromString(getEnterpriseuuid());
			UUID.fromString(getPlaceuuid());
			
			return true;
		}catch(Exception e) {
			return false;
		}
	}
	
	
	private boolean hasRequieredFiles() {
		return getEnterpriseuuid() != null && getPlaceuuid() != null;
	}
}
