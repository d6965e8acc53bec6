/*
 * Startup check that Spring Boot runs once the context is ready. It validates the system origin
 * and, for a local origin, the local properties and the tenant count, then throws to abort startup
 * if any check failed. Each failing check overwrites msgError, so only the last failure is logged
 * and thrown. It also logs a banner naming the origin as LOCAL or CLOUD.
 */
package io.tellevan.UltimatePOS.runner;

import io.tellevan.UltimatePOS.config.OriginConfig;
import io.tellevan.UltimatePOS.domain.SystemOrigin;
import io.tellevan.UltimatePOS.local.properties.LocalProperties;
import io.tellevan.UltimatePOS.multitenant.service.TenantService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
public class VariablesApplicationRunner implements ApplicationRunner {

    Logger logger = LoggerFactory.getLogger(VariablesApplicationRunner.class);

    @Autowired
    private LocalProperties localProperties;

    @Autowired
    private TenantService tenantService;

    @Override
    public void run(ApplicationArguments args) throws Exception {

        this.logger.info("Initilize variables validations");
        boolean exit = false;
        String msgError = "";

        if (OriginConfig.ORIGIN == null) {
            msgError = "Not exist SystemOrigin variable. The system can't continue";
            exit = true;
        }

        // Calling equals on the constant means a null ORIGIN counts as not LOCAL here instead of
        // throwing.
        if (SystemOrigin.LOCAL.equals(OriginConfig.ORIGIN) && this.localProperties.inconsistenceValue()) {
            msgError = "The file application.properties is't correct configured. Values are missing Place and Enterprise.";
            exit = true;
        }

        if (SystemOrigin.LOCAL.equals(OriginConfig.ORIGIN)) {
            // A local origin allows at most one tenant, so a count of 0 or 1 passes.
            if (this.tenantService.countTenant() > 1L) {
                msgError = "Only one schema local";
                exit = true;
            }
            this.logger.info("############################# SYSTEM ORIGIN LOCAL ###################################");
        } else {
            this.logger.info("############################# SYSTEM ORIGIN CLOUD ###################################");
        }


        if (exit) {
            this.logger.error(msgError);
            throw new Exception(msgError);
        }
    }
}
