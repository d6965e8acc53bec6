/*
 * Quartz job that, for every tenant with an available connection, takes at most one message per
 * available channel from the queue and replays the batch of messages inside it. retriveMessage
 * loads the queued message, saves it as CREATED without its body, deletes it from the queue and
 * returns it with the body restored. proccessBackendMessage then splits the body into a MessageBag
 * and, for each inner message, hydrates and persists its object, fans it out to other channels
 * when running with CLOUD origin, and saves it as PROCESED. A failing inner message is saved as
 * ERRONEUS and its bag contents are appended to an error file. TenantContext is switched per
 * tenant and cleared once after all tenants.
 */
package io.tellevan.UltimatePOS.message.daemon.jobs;

import io.tellevan.UltimatePOS.catalog.domain.ClientsCatalog;
import io.tellevan.UltimatePOS.catalog.domain.TaxpayerCodeCatalog;
import io.tellevan.UltimatePOS.config.OriginConfig;
import io.tellevan.UltimatePOS.domain.Client;
import io.tellevan.UltimatePOS.domain.SerializedEntity;
import io.tellevan.UltimatePOS.domain.SystemOrigin;
import io.tellevan.UltimatePOS.domain.TaxPayerCode;
import io.tellevan.UltimatePOS.domain.TransferOrder;
import io.tellevan.UltimatePOS.messages.domain.BackendMessage;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.domain.MessageBag;
import io.tellevan.UltimatePOS.messages.domain.MessageOrigin;
import io.tellevan.UltimatePOS.messages.domain.MessageStatus;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.messages.service.MessageQueueService;
import io.tellevan.UltimatePOS.messages.service.MessageService;
import io.tellevan.UltimatePOS.messages.util.SerializerAwareMessage;
import io.tellevan.UltimatePOS.messages.util.SerializerFactory;
import io.tellevan.UltimatePOS.multitenant.entity.Tenant;
import io.tellevan.UltimatePOS.multitenant.schema.TenantContext;
import io.tellevan.UltimatePOS.multitenant.service.TenantService;
import io.tellevan.UltimatePOS.service.ConfigService;
import io.tellevan.UltimatePOS.user.domain.Channel;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.service.ChannelService;
import io.tellevan.UltimatePOS.user.service.EnterpriseService;
import io.tellevan.UltimatePOS.user.service.ManyToManyRelationshipService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.transaction.annotation.Transactional;

public class RetrieveBackendMessagesJob extends QuartzJobBean {

	private static Logger logger = LoggerFactory.getLogger(RetrieveBackendMessagesJob.class);
	
	/**
	 * Static, so the count spans every instance of this job in the JVM; it grows by one for each
	 * channel visited.
	 */
	static Long jobCount = 0L;

	private SerializerFactory serializerFactory;

	private MessageQueueService messageQueueService;
	
	private MessageService messageService;

	/**
	 * An ObjectFactory gives a fresh lookup for each inner message instead of one shared
	 * SerializerAwareMessage.
	 */
	private ObjectFactory<SerializerAwareMessage> serializerAwareMessageFactory;

	private TenantService tenantService;
	
	private ChannelService channelService;	
	
	private ConfigService configService;
	
	private EnterpriseService enterpriseService;
	
	private MessageCreatorService messageCreatorService;
	
	private ManyToManyRelationshipService manyToManyRelationshipService;

	/**
	 * Directory for the .err.msg files written by saveMessageWithError; unlike enableRetrieve,
	 * this placeholder has no default.
	 */
	@Value("${io.tellevan.ultimatepos.messagerepository}")
	private String messagesRepositoryPath;

	/**
	 * Bound to the same property that QuartzConfiguration reads; when false the trigger still
	 * fires but the run returns at once.
	 */
	@Value("${io.tellevan.ultimatepos.enableRetrieve:true}")
	private boolean enableRetrieveMessages;
	
	/** 
	 * @param serializerFactory
	 *            the serializerFactory to set
	 */
	@Autowired
	public void setSerializerFactory(SerializerFactory serializerFactory) {
		this.serializerFactory = serializerFactory;
	}
	
	/**
	 * Selects the MessageQueueService bean qualified as withAws.
	 */
	@Autowired
	@Qualifier("withAws")
	public void setMessageQueueService(MessageQueueService messageQueueService) {
		this.messageQueueService = messageQueueService;
	}
	
	@Autowired
	public void setMessageService(MessageService messageService) {
		this.messageService = messageService;
	}
		
	/** 
	 * @param serializerAwareMessageFactory the serializerAwareMessageFactory to set
	 */
	@Autowired
	public void setSerializerAwareMessageFactory(ObjectFactory<SerializerAwareMessage> serializerAwareMessageFactory) {
		this.serializerAwareMessageFactory = serializerAwareMessageFactory;
	}
	
	
	@Autowired
	public void setTenantService(TenantService tenantService) {
		this.tenantService = tenantService;
	}
	
	/**
	 * @param channelService the channelService to set
	 */
	@Autowired
	public void setChannelService(ChannelService channelService) {
		this.channelService = channelService;
	}
	
	/**
	 * @param configService the configService to set
	 */
	@Autowired
	public void setConfigService(ConfigService configService) {
		this.configService = configService;
	}
	
	/**
	 * @param enterpriseService the enterpriseService to set
	 */
	@Autowired
	public void setEnterpriseService(EnterpriseService enterpriseService) {
		this.enterpriseService = enterpriseService;
	}
	
	/**
	 * @param messageCreatorService the messageCreatorService to set
	 */
	@Autowired
	public void setMessageCreatorService(MessageCreatorService messageCreatorService) {
		this.messageCreatorService = messageCreatorService;
	}
	
	/**
	 * @param manyToManyRelationshipService the manyToManyRelationshipService to set
	 */
	@Autowired
	public void setManyToManyRelationshipService(ManyToManyRelationshipService manyToManyRelationshipService) {
		this.manyToManyRelationshipService = manyToManyRelationshipService;
	}

	/**
	 * The job runs at the interval configured for the retrieve trigger.
	 * 
	 * <p>
	 * For every tenant, this retrieves one message per available channel from
	 * the queue.
	 * 
	 * <p>
	 * Saves the message with status CREATED and processes the messages of its
	 * message bag.
	 * 
	 */
	@Override
	@Transactional
	public void executeInternal(JobExecutionContext context) throws JobExecutionException {

		if (!enableRetrieveMessages) {
			return;
		}

		// Ends the run before any tenant is touched when no SerializerFactory was injected.
		if (serializerFactory == null) {
			logger.error("The serializeFactory is null");
			return;
		}

		logger.info("Retrieving messages from the Queue");

		List<Tenant> tenants = tenantService.getTenantsWithConnectionAvalable();

		if (tenants == null) {
			logger.info("the list of tenants is null");
			return;
		}
		logger.warn("RETRIEVE size -> {}", tenants.size());
		// The outer finally clears the tenant context once, after the last tenant or when an
		// exception escapes the loop.
		try {
		for (Tenant tenant : tenants) {
			String tenantId = tenant.getSchema();
			logger.warn("RETRIEVE tenantId {}", tenantId);
			// Not cleared per tenant; the next iteration overwrites it with the next tenant's
			// schema.
			TenantContext.setCurrentTenant(tenantId);
			// A RuntimeException in one tenant is logged and the loop continues with the next
			// tenant.
			try {

			Iterable<Channel> channels = channelService.getAllAvailable(OriginConfig.ORIGIN);
			
			if(channels == null) {
				continue;
			}
			
			for(Channel channel : channels) {
				
				// Post-increment logs the value before the increase, so the first channel ever
				// visited logs 0.
				logger.warn("Retrieving messages from queue {}, job count {} ", channel.getQueueName(), jobCount++);
				
				// Only one message per channel per run: with 3 channels holding 10 queued messages
				// each, a run handles 3 of them.
				final BackendMessage incommingMessage = retriveMessage(channel.getQueueName());
				
				if(incommingMessage == null) {
					continue;
				}
				
				proccessBackendMessage(incommingMessage, channel);
			}
			} catch (RuntimeException e) {
				logger.error("RETRIEVE failed for tenantId {}", tenantId, e);
			}
		}
		
		} finally {
			TenantContext.clear();
		}
	}

	/**
	 * Returns null both when the queue is empty and when any step throws, so the caller just skips
	 * the channel. If deleteMessage throws, the saved CREATED record remains, the caller gets null
	 * and the message stays on the queue.
	 */
	private BackendMessage retriveMessage(String channel) {
		try {
			
			BackendMessage incommingMessage = messageQueueService.loadMessage(channel);

			if (incommingMessage == null) {
				logger.info("Incomming message NULL");
				return incommingMessage;
			}
			
			incommingMessage.setOrigin(MessageOrigin.INCOMING);
			logger.info("Retrieving messageID {}: ", incommingMessage.getMessageId());
			incommingMessage.setStatus(MessageStatus.CREATED);
			incommingMessage.setMessageAction(MessageAction.MESSAGE_BAG);
			
			String messageContents = incommingMessage.getMessage();
			// The body is removed before saving, so the stored record holds only the metadata.
			incommingMessage.setMessage(null);
			incommingMessage = messageService.save(incommingMessage);
			
			// Deletion comes after the save, so a message leaves the queue only once its record
			// exists.
			messageQueueService.deleteMessage(channel, incommingMessage);
			
			// The body is put back on the saved object because proccessBackendMessage parses it.
			incommingMessage.setMessage(messageContents);

			return incommingMessage;
		} catch (Exception e) {
			logger.error("Could not connect to Queue service for messages", e);
		}
		
		return null;
	}

	/**
	 * Each inner message of the bag is handled on its own: an exception in one is recorded by
	 * saveMessageWithError and the loop moves on to the next.
	 */
	private void proccessBackendMessage(final BackendMessage incommingMessage, Channel channel) {
		String messageContents = incommingMessage.getMessage();
		MessageBag incommingMessagesBag = new MessageBag(messageContents);

		for (BackendMessage m : incommingMessagesBag.getMessages()) {
			SerializerAwareMessage sam = serializerAwareMessageFactory.getObject();
			try {
				sam.setMessageObj(m);
				// Hydrating must precede persisting, and both must precede afterReceiveMessage,
				// which reads the persisted object through getTheObject.
				sam.hidrateObject();
				sam.persitTheObject();
				
				// Fan-out to other channels happens only when this process runs with CLOUD origin.
				if(SystemOrigin.CLOUD.equals(OriginConfig.ORIGIN)) {
					afterReceiveMessage(m, sam, channel);
				}
				
				sam.getMessageObj().setOrigin(MessageOrigin.INCOMING);
				sam.getMessageObj().setStatus(MessageStatus.PROCESED);
				// Every inner record is stamped with the outer message's id and sequence number,
				// so all messages of one bag share them.
				sam.getMessageObj().setMessageId(incommingMessage.getMessageId());
				sam.getMessageObj().setSequenceNumber(incommingMessage.getSequenceNumber());
				
				messageService.save(sam.getMessageObj());

			} catch (Exception exp) {
				saveMessageWithError(incommingMessage, messageContents, sam, exp);
			}

		}
	}
	
	/**
	 * Runs after the inner message's object is persisted; a message whose action no handler
	 * accepts is left without fan-out.
	 */
	private void afterReceiveMessage(BackendMessage m, SerializerAwareMessage sam, Channel channel) {
		// Only the first handler that accepts the message action runs
		if (catalog(m, sam, channel) 		//message TAX PAYER and CLIENTS
				|| broadcast(m, sam) 			//message Client
				|| propagation(m, sam)) {		//message transfers
			return;
		}
	}

	/**
	 * Returns false for any action outside the four catalog actions; otherwise it always returns
	 * true. If the object is not of the type the action implies, the cast throws and the inner
	 * message is saved as ERRONEUS.
	 */
	private boolean catalog(BackendMessage m, SerializerAwareMessage sam, Channel channel) {
		//Create all messages object sends
		List<MessageAction> broadcastMessages = new ArrayList<>();
		broadcastMessages.add(MessageAction.CREATE_TAX_PAYER_CODE);
		broadcastMessages.add(MessageAction.UPDATE_TAX_PAYER_CODE);
		broadcastMessages.add(MessageAction.CREATE_CLIENT);
		broadcastMessages.add(MessageAction.UPDATE_CLIENT);
		if(!broadcastMessages.contains(m.getMessageAction())) {
			return false;
		}
		
		Enterprise enterprise = channel.getEnterprise();
		
		List<Enterprise> enterprises = new ArrayList<>();

		// With a shared catalog the links go to every available enterprise; otherwise only to the
		// enterprise that owns the receiving channel.
		boolean shared = configService.getSharedCatalog();
		if(shared) {
			enterprises.addAll(enterpriseService.getAllAvailable());
		}
		else {
			enterprises.add(enterprise);
		}
		
		
		if(m.getMessageAction().equals(MessageAction.CREATE_TAX_PAYER_CODE) || m.getMessageAction().equals(MessageAction.UPDATE_TAX_PAYER_CODE)) {

			TaxPayerCode taxPayerCode = (TaxPayerCode) sam.getTheObject();
			
			// Link rows are created only when none exist for this UUID; with a shared catalog and
			// 3 enterprises, a new tax payer code gets 3 TaxpayerCodeCatalog rows, each with a
			// random UUID.
			if(!manyToManyRelationshipService.exist(TaxpayerCodeCatalog.class, taxPayerCode.getUuid())) {
			
				List<TaxpayerCodeCatalog> catalog = new ArrayList<>();
				
				for(Enterprise _enterprise : enterprises) {
					TaxpayerCodeCatalog taxpayerCatalog = new TaxpayerCodeCatalog();
					taxpayerCatalog.setUuid(UUID.randomUUID());
					taxpayerCatalog.setTaxpayerCode(taxPayerCode);
					taxpayerCatalog.setEnterprise(_enterprise);

					catalog.add(taxpayerCatalog);
				} 
				
				for(TaxpayerCodeCatalog taxpayerCodeCatalog : catalog) {
					taxpayerCodeCatalog = (TaxpayerCodeCatalog) manyToManyRelationshipService.save(taxpayerCodeCatalog);
				}
				
				taxPayerCode.setCatalog(catalog);
			}

			// Catalog messages for the enterprises are created even when the link rows already
			// existed, as for an update.
			messageCreatorService.createBackendMessageCatalog(taxPayerCode, m.getMessageAction(), enterprises);
		}
		else if(m.getMessageAction().equals(MessageAction.CREATE_CLIENT) || m.getMessageAction().equals(MessageAction.UPDATE_CLIENT)) {
			Client client = (Client) sam.getTheObject();

			// The same rule as for tax payer codes: one ClientsCatalog row per target enterprise,
			// created only when none exist for the client's UUID.
			if(!manyToManyRelationshipService.exist(ClientsCatalog.class, client.getUuid())) {
	
				List<ClientsCatalog> catalog = new ArrayList<>();
				
				for(Enterprise _enterprise : enterprises) {
					ClientsCatalog clientCatalog = new ClientsCatalog();
					clientCatalog.setUuid(UUID.randomUUID());
					clientCatalog.setClient(client);
					clientCatalog.setEnterprise(_enterprise);
					
					catalog.add(clientCatalog);
				} 
				
				for(ClientsCatalog clientCatalog : catalog) {
					clientCatalog = (ClientsCatalog) manyToManyRelationshipService.save(clientCatalog);
				}
				
				client.setCatalog(catalog);
			}
			
			messageCreatorService.createBackendMessageCatalog(client, m.getMessageAction(), enterprises);
		}
	
		return true;
	}

	/**
	 * Sends client messages to all broadcast local channels.
	 * 
	 * @param m
	 * @param sam
	 */
	private boolean broadcast(BackendMessage m, SerializerAwareMessage sam) {

		//Create all messages object sends
		List<MessageAction> broadcastMessages = new ArrayList<>();
		broadcastMessages.add(MessageAction.CREATE_CLIENT);
		broadcastMessages.add(MessageAction.UPDATE_CLIENT);
		if(!broadcastMessages.contains(m.getMessageAction())) {
			return false;
		}
		
		//Send to all local channels
		List<Channel> channels = channelService.getAllBroadcastLocalChannels();
		messageCreatorService.createBackendMessage((SerializedEntity) sam.getTheObject(), m.getMessageAction(), channels);
		
		return true;
	}

	/**
	 * SENT and CANCEL transfer orders go to the channel of the order's aux place, and RECEIVED
	 * goes to the channel of its place; other actions return false.
	 */
	private boolean propagation(BackendMessage m, SerializerAwareMessage sam) {

		//Create all messages object sends
		List<MessageAction> propagationMessages = new ArrayList<>();
		propagationMessages.add(MessageAction.SENT_TRANSFER_ORDER);
		propagationMessages.add(MessageAction.CANCEL_TRANSFER_ORDER);
		propagationMessages.add(MessageAction.RECEIVED_TRANSFER_ORDER);
		if(!propagationMessages.contains(m.getMessageAction())) {
			return false;
		}
		
		if(m.getMessageAction().equals(MessageAction.SENT_TRANSFER_ORDER) || m.getMessageAction().equals(MessageAction.CANCEL_TRANSFER_ORDER)) {
			TransferOrder transfer = (TransferOrder) sam.getTheObject();
			Place place = transfer.getAuxPlace();
			propagate(m, sam, place);
		}
		else if(m.getMessageAction().equals(MessageAction.RECEIVED_TRANSFER_ORDER)) {
			TransferOrder transfer = (TransferOrder) sam.getTheObject();
			Place place = transfer.getPlace();
			propagate(m, sam, place);
		}
		
		return true;
	}
	
	/**
	 * Creates no message when no channel is found for the place.
	 */
	private void propagate(BackendMessage m, SerializerAwareMessage sam, Place place ) {
		//Send to the channel of the place
		Optional<Channel> channelContainer = channelService.getChannelByPlace(place);
		
		if(channelContainer.isPresent()) {
			Channel channel = channelContainer.get();
			messageCreatorService.createBackendMessage((SerializedEntity) sam.getTheObject(), m.getMessageAction(), Arrays.asList(channel));
		}
	}

	/**
	 * The status is saved before the file is written; if that save throws, the exception leaves
	 * proccessBackendMessage and no file is written.
	 */
	private void saveMessageWithError(BackendMessage incommingMessage, String messageContents,
			SerializerAwareMessage sam, Exception exp) {
		logger.error("RetrieveBackendMessagesJob", exp);
		
		sam.getMessageObj().setStatus(MessageStatus.ERRONEUS);
		sam.getMessageObj().setOrigin(MessageOrigin.INCOMING);
		sam.getMessageObj()
		.setMessageDescription(exp.getLocalizedMessage());
		messageService.save(sam.getMessageObj());
		
		// The file holds the whole bag contents and is named after the outer message id, so
		// message id 42 gives 42.err.msg; each failing inner message of the same bag appends the
		// contents once more.
		Path outputMessagePathErr = Paths.get(messagesRepositoryPath,
				String.format("%s.err.msg", incommingMessage.getMessageId()));
		writeMessageFileSystem(messageContents, outputMessagePathErr);
	}

	/**
	 * @param message
	 */
	private void writeMessageFileSystem(String message, Path file) {
		
		

		// CREATE with APPEND creates the file when it is missing and otherwise adds to its end;
		// write errors, including a null message, are only logged.
		try {
			// Saving the unprocesable messages to a file
			Files.write(file, message.getBytes("utf-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (Exception ex) {
			logger.error(null, ex);
		}
	}
}
