/*
 * Message support for PresentationModifier keyed by String, with no extra methods.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.PresentationModifier;

public interface PresentationModifierService extends MessageSupportService<PresentationModifier, String> {}
