package io.tellevan.UltimatePOS.impresionArea.service;

import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.impresionArea.PlacePresentation;
import io.tellevan.UltimatePOS.service.MessageSupportService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.List;

/**
 * The overload without an enterprise removes the presentation's place records in every place. The
 * overload with an enterprise limits removal to places of that enterprise. Both return the number
 * of rows deleted, so 0 means nothing matched.
 */
public interface PlacePresentationService  extends MessageSupportService<PlacePresentation, String>{
	
	/**
	 * Busca los registros de configuracion de un producto en un lugar.
	 * @param presentation el producto con presentacion a buscar.
	 * @param enterprise la empresa que posee el producto.
	 * @return una lista con las presentaciones del producto en un lugar.
	 */
	List<PlacePresentation> findByPresentation(Presentation presentation, Enterprise enterprise);
	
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
