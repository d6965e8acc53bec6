/*
 * Declares the builder and query side of special-cancellation processing. It creates the processed
 * record from a request, lists processed records and their items from an HODataQuery, fetches the
 * items of one record by UUID, and reports disabled days for a place and item.
 */
package io.tellevan.UltimatePOS.spec.service;

import io.tellevan.UltimatePOS.spec.domain.DisabledDaysDTO;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationDTO;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessed;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessedItem;
import io.tellevan.UltimatePOS.util.HODataQuery;

import java.util.List;
import java.util.UUID;

import org.apache.olingo.server.api.ODataApplicationException;

public interface TransSpecCancellationProcessedBuilderService {

    //Processed spec cancellation service section

    TransSpecCancellationProcessed createTransSpecCancellationProcessed(TransSpecCancellationDTO transSpecCancellationBody);


    /**
     * Both list queries may fail with Olingo's ODataApplicationException.
     */
    List<TransSpecCancellationProcessed> getAllSpecCancellationProcessedOptions(HODataQuery hoDataQuery) throws ODataApplicationException;

    List<TransSpecCancellationProcessedItem> getAllSpecCancellationProcessedItemOptions(HODataQuery hoDataQuery) throws ODataApplicationException;

    List<TransSpecCancellationProcessedItem> getRelatedProcessedItem(UUID transSpecCancellationProcessedUuid);

    DisabledDaysDTO getDisabledDays(UUID place, UUID item);

}
