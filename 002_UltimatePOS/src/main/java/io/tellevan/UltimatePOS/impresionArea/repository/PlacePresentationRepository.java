package io.tellevan.UltimatePOS.impresionArea.repository;

import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.impresionArea.PlacePresentation;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.List;
import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

public interface PlacePresentationRepository extends CrudRepository<PlacePresentation, UUID> {
	
	/**
	 * Busca los registros de configuracion de un producto en un lugar.
	 * @param presentation el producto con presentacion a buscar.
	 * @param enterprise la empresa que posee el producto.
	 * @return una lista con las presentaciones del producto en un lugar.
	 */
	List<PlacePresentation> findByPresentationAndPlace_Enterprise(Presentation presentation, Enterprise enterprise);
	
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
	long deleteByPresentationAndPlace_Enterprise(Presentation presentation, Enterprise enterprise);

}
