package io.tellevan.UltimatePOS.impresionArea.repository;

import io.tellevan.UltimatePOS.domain.impresionArea.ImpresionArea;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.repository.PagingAndSortingRepository;

/**
 * findByName searches every area regardless of enterprise. Enterprise scoping is applied only in
 * the service queries.
 */
public interface ImpresionAreaRepository extends PagingAndSortingRepository<ImpresionArea, UUID> {

	/**
	 * Busca un area de impresion dado el nombre.
	 * @param name el nombre del area.
	 * @return el area de impresion si existe; opcional vacio el caso contrario.
	 */
	Optional<ImpresionArea> findByName(String name);
}
