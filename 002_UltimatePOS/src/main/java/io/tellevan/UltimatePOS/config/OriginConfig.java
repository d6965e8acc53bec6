/*
 * Loads the system origin once at startup and publishes it in a static field. If no origin is
 * stored, the constructor throws and application startup fails.
 */
package io.tellevan.UltimatePOS.config;

import io.tellevan.UltimatePOS.domain.SystemOrigin;
import io.tellevan.UltimatePOS.service.ConfigService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy(false)
public class OriginConfig {
	/**
	 * Only the constructor writes this field, so it reads as null until this bean has been built.
	 */
	public static SystemOrigin ORIGIN;
	
	@Autowired
	public OriginConfig(ConfigService configService) {
		ORIGIN = configService.getSystemOrigin();
		if(ORIGIN == null) 
			throw new IllegalArgumentException("Not find Origin in database");
	}

}
