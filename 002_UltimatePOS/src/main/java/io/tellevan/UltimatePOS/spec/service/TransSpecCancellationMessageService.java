/*
 * Message support for processed special-cancellation records keyed by UUID, with every member
 * inherited from MessageSupportService.
 */
package io.tellevan.UltimatePOS.spec.service;

import io.tellevan.UltimatePOS.service.MessageSupportService;
import io.tellevan.UltimatePOS.spec.domain.TransSpecCancellationProcessed;

import java.util.UUID;

public interface TransSpecCancellationMessageService extends MessageSupportService<TransSpecCancellationProcessed, UUID> {

}
