package io.tellevan.UltimatePOS.impresionArea.repository;

import io.tellevan.UltimatePOS.domain.Presentation;
import io.tellevan.UltimatePOS.domain.impresionArea.ImpresionAreaConfig;
import io.tellevan.UltimatePOS.domain.impresionArea.PlacePresentation;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.util.List;
import java.util.UUID;

import org.springframework.data.repository.CrudRepository;

/**
 * Spring Data derives each query from the method name, so renaming a method changes its query. The
 * delete methods return how many rows were removed, 0 when none matched, and need an active
 * transaction, which the service layer supplies.
 */
public interface ImpresionAreaConfigRepository extends CrudRepository<ImpresionAreaConfig, UUID> {
	
	/**
	 * Busca los registro de configuracion de un producto para un lugar.
	 * @param presentation la configuracion del producto.
	 * @return un listado con la configuracion del producto en el lugar.
	 */
	List<ImpresionAreaConfig> findByPlacePresentationIn(List<PlacePresentation> presentation);
	
	/**
	 * Elimina las configuraciones de area de impresion de un producto.
	 * @param presentation el producto a eliminar.
	 * @return numero de registros eliminados.
	 */
	long deleteByPlacePresentationPresentation(Presentation presentation);
	
	/**
	 * Elimina las configuraciones de area de impresion de un producto en los lugares de una empresa.
	 * @param presentation el producto a eliminar.
	 * @param enterprise la empresa a la cual pertenece el lugar.
	 * @return numero de registros eliminados.
	 */
	long deleteByPlacePresentationPresentationAndPlacePresentation_Place_Enterprise(Presentation presentation, Enterprise enterprise);

}
