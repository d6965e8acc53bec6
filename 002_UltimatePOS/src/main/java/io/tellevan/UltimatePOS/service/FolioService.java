/*
 * Declares folio handling per Place and TypeFolio: fetching, consuming a folio code as a String,
 * consuming one stamped with a date or scoped to an enterprise, resetting, and checking whether a
 * code exists.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Folio;
import io.tellevan.UltimatePOS.domain.TypeFolio;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;

import java.time.LocalDateTime;

public interface FolioService extends MessageSupportService<Folio, String>{
	public Folio save(Folio t);
	public Folio getFolio(Place place, TypeFolio typeFolio);
	public String consumeFolio(Place place, TypeFolio typeFolio);
	public void delete(String id);
	public Boolean reset(Place place, TypeFolio typeFolio);
	public Iterable<Folio> getAll();
	/**
	 * Overloads getAll to restrict the folios to one place.
	 */
	public Iterable<Folio> getAll(Place place);
	public Folio update(Folio folio);
	public String consumeFolioStamp(Place place, TypeFolio typeFolio, LocalDateTime date);
	public boolean existByCode(String folioCode);
	public String consumeFolioWith(Enterprise enterprise, TypeFolio typeFolio);
    
}
