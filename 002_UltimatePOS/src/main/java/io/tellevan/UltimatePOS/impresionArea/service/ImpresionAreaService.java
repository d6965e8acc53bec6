package io.tellevan.UltimatePOS.impresionArea.service;

import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.impresionArea.ImpresionArea;
import io.tellevan.UltimatePOS.domain.impresionArea.ImpresionAreaConfig;
import io.tellevan.UltimatePOS.service.CRUDCatalogService;
import io.tellevan.UltimatePOS.service.MessageSupportService;
import io.tellevan.UltimatePOS.service.PageableEnterpriseService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.dto.UserDTO;
import io.tellevan.UltimatePOS.util.PagePos;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Enterprise-scoped lookups and pages include only areas with an ImpressionAreaCatalog row for
 * that enterprise, while getAreaByName does not filter by enterprise. getAllArea returns UserDTO
 * objects whose userName holds the area name, and getAreaByPresentations fills only the result
 * list of its page.
 */
public interface ImpresionAreaService extends MessageSupportService<ImpresionArea, String>, CRUDCatalogService<ImpresionArea, String>, PageableEnterpriseService<ImpresionArea, String>{
	
	/**
	 * Busca un area de impresion dado el nombre.
	 * @param name el nombre del area.
	 * @return el area de impresion si existe; opcional vacio el caso contrario.
	 */
	Optional<ImpresionArea> getAreaByName(String name);
	
	/**
	 * Busca el area para un producto con una presentacion que por defecto esta 
	 * configurado para un lugar en especifico.
	 * @param presentation la presentacion del producto.
	 * @param place, el lugar en el cual se puede localizar default [{@link ImpresionAreaConfig}].
	 * @return el area y la configuracon default del producto.
	 */
	PagePos<ImpresionAreaConfig> getAreaByPresentations(Set<Presentation> presentation, Place place);
	
	
	/**
	 * Obtiene todas las áreas de impresion de la empresa paginadas.
	 * 
	 * @param filters    Filtros de busqueda.
	 * @param pageSize   Cantidad de resultados por pagina.
	 * @param pageNumber Pagina mostrada.
	 * @param enterprise La empresa por la cual se filtra el resultado.
	 * @return las areas de impresion paginadas.
	 */
	PagePos<UserDTO> getAllArea(Map<String, Object> filters, int pageSize, int pageNumber, Enterprise enterprise);

}
