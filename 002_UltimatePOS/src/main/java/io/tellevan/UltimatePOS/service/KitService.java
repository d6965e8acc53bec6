/*
 * Kit persistence over CRUD, plus listing the kits tied to a given Presentation.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.Kit;
import io.tellevan.UltimatePOS.domain.Presentation;

public interface KitService extends CrudService<Kit, String> {
    public Kit save(Kit kit);
    public Iterable<Kit> getAllForkit(Presentation presentation);
}
