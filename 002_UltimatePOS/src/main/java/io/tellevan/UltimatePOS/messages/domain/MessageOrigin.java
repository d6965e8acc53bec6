/*
 * Which side a message came from; BackendMessage stores it by name.
 */
package io.tellevan.UltimatePOS.messages.domain;

public enum MessageOrigin {
    INCOMING,
     OUTGOING,
}
