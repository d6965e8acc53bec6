/*
 * Quartz job that, on each firing, pushes locally queued messages to the backend for every tenant
 * whose connection is available. For each tenant it points TenantContext at the tenant's schema,
 * lists the message channels, builds one MessageBag per channel and hands each non-empty bag to
 * BackendMessageService. A runtime failure in one tenant is logged and the loop goes on to the
 * next tenant, and the tenant context is cleared after every tenant.
 */
package io.tellevan.UltimatePOS.message.daemon.jobs;

import io.tellevan.UltimatePOS.integration.BackendMessageService;
import io.tellevan.UltimatePOS.local.properties.LocalProperties;
import io.tellevan.UltimatePOS.messages.domain.MessageBag;
import io.tellevan.UltimatePOS.messages.service.MessageService;
import io.tellevan.UltimatePOS.multitenant.entity.Tenant;
import io.tellevan.UltimatePOS.multitenant.schema.TenantContext;
import io.tellevan.UltimatePOS.multitenant.service.TenantService;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class PostBackendMessagesJob extends QuartzJobBean {

	private Logger logger = LoggerFactory.getLogger(PostBackendMessagesJob.class);
		
	private MessageService messageService;
	

	
	
	@Value("${io.tellevan.pos.sendmessages:true}")
	private boolean sendMessages;
	
	@Autowired
	private LocalProperties localProperties;
	
	@Autowired
	private BackendMessageService backendMessageService;

	@Autowired
	private TenantService tenantService;

	/**
	 * @param messageService the messageService to set
	 */
	@Autowired
	public void setMessageService(MessageService messageService) {
		this.messageService = messageService;
	}

	/* (non-Javadoc)
	 * @see org.springframework.scheduling.quartz.QuartzJobBean#executeInternal(org.quartz.JobExecutionContext)
	 */
	@Override
	protected void executeInternal(JobExecutionContext jec) throws JobExecutionException {
		
		logger.info("Post Place Messages Job");
		
		// With io.tellevan.pos.sendmessages=false the job still fires on schedule but returns at
		// once.
		if (!sendMessages) {
			return;
		}

		// A null list ends this run; an empty list lets the loop below do nothing.
		List<Tenant> tenants = tenantService.getTenantsWithConnectionAvalable();

		if (tenants == null) {
			logger.info("the list of tenants is null");
			return;
		}

		logger.info("POST size -> {}", tenants.size());
		for (Tenant tenant : tenants) {
			String tenantId = tenant.getSchema();
			logger.info("POST tenantId {}", tenantId);
			// Selects this tenant's schema for every service call below. It stays set until the
			// clear at the end of this tenant's pass.
			TenantContext.setCurrentTenant(tenantId);
			try {

			List<String> channels = messageService.getChanels();
			// A null or empty channel list skips the tenant; the continue still runs the finally
			// block, so the context is cleared.
			if (!verify(channels)) {
				continue;
			}

			for (String chanel : channels) {

				logger.info("Post message from queue: {}", chanel);
				// A null or empty bag means nothing is pending on that channel, so no backend call
				// is made for it.
				MessageBag messageBag = messageService.createMessageBag(chanel);

				if (messageBag == null || messageBag.getMessages().isEmpty()) {
					logger.info("The message bag is null or empty");
					continue;
				}
				backendMessageService.sendMessageBackend(messageBag);
			}
			} catch (RuntimeException e) {
				logger.error("POST failed for tenantId {}", tenantId, e);
			} finally {
				TenantContext.clear();
			}
		}
		
		TenantContext.clear();
	}

	/**
	 * Returns true only for a non-null, non-empty list.
	 */
	private boolean verify(List<String> channels) {	
		if(channels == null) {
			return false;
		}
		else if(channels.isEmpty()) {
			return false;
		}
		return true;
	}

}
