package io.tellevan.UltimatePOS.messages.domain;

/**
 * Stored by name in BackendMessage.status, so spelling matters. New messages start as CREATED.
 */
public enum MessageStatus {
    CREATED, // cuando es creado en este back -end
    SENDED, //cuando es enviado
    ERRONEUS,
    RECEIVED,// cuando es recibido
    PROCESED,// cuando es procesado
    FAKE_SENDEND,

    
}
