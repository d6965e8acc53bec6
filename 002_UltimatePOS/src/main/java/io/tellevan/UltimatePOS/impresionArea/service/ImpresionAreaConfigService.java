package io.tellevan.UltimatePOS.impresionArea.service;

import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.impresionArea.ImpresionAreaConfig;
import io.tellevan.UltimatePOS.domain.impresionArea.PlacePresentation;
import io.tellevan.UltimatePOS.service.MessageSupportService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.List;

/**
 * The two deleteByPresentation overloads differ only in scope. Without an enterprise, they remove
 * the presentation's configurations in every place. With an enterprise, they remove only those in
 * that enterprise's places.
 */
public interface ImpresionAreaConfigService extends MessageSupportService<ImpresionAreaConfig, String> {
	
	/**
	 * Busca los registro de configuracion de un producto para un lugar.
	 * @param presentation la configuracion del producto.
	 * @return un listado con la configuracion del producto en el lugar.
	 */
	List<ImpresionAreaConfig> findByPlacePresentation(List<PlacePresentation> presentation);
	
	/**
	 * Elimina los registros de configuracion de un producto para un lugar.
	 * @param presentation el producto del a eliminar la configuracion.
	 * @return numero mayor a 0 si el registro fue eliminado.
	 */
	long deleteByPresentation(Presentation presentation);
	
	/**
	 * Elimina los registros de la configuracion de un producto en un lugar para una empresa.
	 * @param presentation el producto a eliminar.
	 * @param enterprise la empresa a la cual pertenece el lugar.
	 * @return numero mayor a 0 si el registro fue eliminado.
	 */
	long deleteByPresentation(Presentation presentation, Enterprise enterprise);

}
