/*
 * Message support plus filtered paging and CRUD for PricePerPlace keyed by String.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.PricePerPlace;

public interface PricePerPlaceService extends MessageSupportService<PricePerPlace, String>, PaginableService<PricePerPlace, String> {}
