/*
 * Reads configuration entries by key at register, place or enterprise level, along with email,
 * printer and area settings and enterprise-wide lists. It also reads flags for stock verification,
 * inventory control, supply taxes on production, enterprises as third parties, system origin and
 * the shared catalog. It carries the paginated contract for Config too.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Config;
import io.tellevan.UltimatePOS.domain.SystemOrigin;
import io.tellevan.UltimatePOS.domain.config.PrinterConfig;
import io.tellevan.UltimatePOS.domain.config.PrinterConfigDTO;
import io.tellevan.UltimatePOS.domain.dto.ConfigDTO;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Register;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.List;
import java.util.UUID;

public interface ConfigService extends PaginableService<Config, String> {
    /**
     * The three getConfiguration overloads differ only in scope: register, place or enterprise.
     * getValueOfConfig takes the same register and key but returns a String.
     */
    public Config getConfiguration(final Register register, final String key);
    public Config getConfiguration(final Place place, final String key);
    public Config getConfiguration(final Enterprise enterprise, final String key);
    public String getValueOfConfig(final Register register, final String key);

    List<ConfigDTO> getEmailConfiguration(UUID placeId);

    PagePos<PrinterConfigDTO> getPrinterConfig(Register register);

    PagePos<PrinterConfig> getAreasConfig(Place place);
    public List<ConfigDTO> getEnterpriseConfiguration(final UUID enterpriseId);

    Config getEnterpriseConfigurationAndCode(Enterprise enterprise, String expectedValue);
    public Boolean getAllowEnterpriseAsThirdPartie();

    Boolean getVerifyStockConfiguration(Place place);

    String getEnterpriceInvetoryControll(UUID enterpriseId);

    Boolean getApplySupplyTaxesOnProduction(UUID enterpriseId);
    public SystemOrigin getSystemOrigin();

    boolean getSharedCatalog();
}
