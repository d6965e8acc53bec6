/*
 * Closes the operation carried by a CLOSE_OPERATION backend message, and ignores every other
 * action. On each call a SerializerAwareMessage is taken from the injected ObjectFactory, given
 * the message and hydrated into an Operation. That Operation is reloaded through OperationService,
 * closed and saved. Both collaborators arrive by setter injection.
 */
package io.tellevan.UltimatePOS.integration;

import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.messages.domain.BackendMessage;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.util.SerializerAwareMessage;
import io.tellevan.UltimatePOS.service.OperationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OperationMesssageService {

    private static final Logger LOGGER = LoggerFactory.getLogger(OperationMesssageService.class.getName());


    private OperationService operationService;
    ObjectFactory<SerializerAwareMessage> serializerAwareMessageFactory;

    @Autowired
    public void setSerializerAwareMessageFactory(ObjectFactory<SerializerAwareMessage> serializerAwareMessageFactory) {
        this.serializerAwareMessageFactory = serializerAwareMessageFactory;
    }
    @Autowired
    public void setOperationService(OperationService operationService) {
        this.operationService = operationService;
    }

    public void updateOperation(BackendMessage message) {

        if(message.getMessageAction() == MessageAction.CLOSE_OPERATION) {
            //Get Operation and close it

            SerializerAwareMessage sam = serializerAwareMessageFactory.getObject();
            sam.setMessageObj(message);
            sam.hidrateObject();
            Operation operation = (Operation)sam.getTheObject();

            // The deserialized object is replaced by the one the service returns, so close() and
            // save() act on the reloaded instance.
            operation = operationService.getOperationHidrated(operation);
            operation.close();

            operationService.save(operation);
        }
    }



}
