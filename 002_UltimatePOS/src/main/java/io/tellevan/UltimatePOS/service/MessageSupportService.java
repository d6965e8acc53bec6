/*
 * Adds saveObjectFromMessage to the CrudService contract, returning the saved T.
 */
package io.tellevan.UltimatePOS.service;

public interface MessageSupportService<T,ID> extends CrudService<T,ID>{
    public T saveObjectFromMessage(T obj);
}
