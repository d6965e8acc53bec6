/*
 * Registers one in-memory cache manager, backed by concurrent maps, with five named caches.
 * Because the names are fixed at construction, it does not create other caches on demand.
 */
package io.tellevan.UltimatePOS.config;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCaching
public class CachingConfig {
	
	 @Bean
	 public CacheManager cacheManager() {
		 ConcurrentMapCacheManager cacheMan= new ConcurrentMapCacheManager("discounts","parentCategories", "rfcs",
				 "cashOutMaster", "paymentMethod");
		 return cacheMan;
	}

}
