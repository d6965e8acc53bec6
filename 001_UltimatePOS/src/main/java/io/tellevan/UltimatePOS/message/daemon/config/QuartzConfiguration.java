/*
 * Wires two Quartz jobs into a Spring-managed scheduler: one pulls messages from the backend queue
 * and the other posts pending messages to it. Each job is a durable JobDetail paired with a simple
 * trigger that repeats forever at an interval in seconds taken from configuration, 10 when the
 * property is unset. The scheduler bean reads quartz.properties from the classpath, registers both
 * job details and both triggers, and creates job instances through a job factory that is handed
 * the application context.
 */
package io.tellevan.UltimatePOS.message.daemon.config;

import io.tellevan.UltimatePOS.message.daemon.jobs.PostBackendMessagesJob;
import io.tellevan.UltimatePOS.message.daemon.jobs.RetrieveBackendMessagesJob;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.spi.AutowiringSpringBeanJobFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;

/**
 * Configures the Quartz jobs for retrieving messages from the backend and
 * posting messages to it.
 */
@Configuration
public class QuartzConfiguration {

	private Logger logger = LoggerFactory.getLogger(QuartzConfiguration.class.getName());
	
	private ApplicationContext applicationContext;
	
	/**
	 * Interval in seconds between retrieve runs; a value of 10 means the retrieve job fires every
	 * 10 seconds.
	 */
	@Value("${io.tellevan.ultimatepos.retrievetimeout:10}")
	private Integer retrieveTimeout;
	
	@Value("${io.tellevan.ultimatepos.publishtimeout:10}")
	private Integer publishTimeout;
	
	@Value("${io.tellevan.ultimatepos.enableRetrieve:true}")
	private Boolean enableRetrieveMessages;

	/**
	 * Stores the context that springBeanJobFactory later passes to the job factory.
	 */
	@Autowired
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}
	
	@Bean
	public JobDetail retrieveMessages() {
		
		// storeDurably keeps the job registered even while no trigger points at it.
		return JobBuilder.newJob(RetrieveBackendMessagesJob.class)
				.withIdentity("retrieveMessagesJob")
				.storeDurably()
				.build();
	}
	
	@Bean
	public JobDetail postMessages() {
		
		return JobBuilder.newJob(PostBackendMessagesJob.class)
				.withIdentity("postMessagesJob")
				.storeDurably()
				.build();
	}
	
	@Bean
	public Trigger retrieveJobTrigger() {
		
		// With no startAt, the trigger fires at scheduler start and then every retrieveTimeout
		// seconds with no end.
		SimpleScheduleBuilder scheduleBuilder =  SimpleScheduleBuilder.simpleSchedule()
				.withIntervalInSeconds(retrieveTimeout)
				.repeatForever();
		
		// Inside a @Configuration class this call returns the same singleton JobDetail bean, so
		// the trigger targets the job that is registered with the scheduler.
		JobDetail retrieveJOB = retrieveMessages(); 
		
		logger.info("Retrieve Job Trigger {}, by {} time", retrieveJOB, retrieveTimeout);
		
		return TriggerBuilder.newTrigger()
				.forJob(retrieveJOB)
				.withIdentity("retrieveMessagesTrigger")
				.withSchedule(scheduleBuilder)
				.build();
	}
	
	@Bean
	public Trigger postJobTrigger() {
		
		// Posting has its own interval, so posting and retrieving can run at different rates.
		SimpleScheduleBuilder scheduleBuilder = SimpleScheduleBuilder.simpleSchedule()
				.withIntervalInSeconds(publishTimeout)
				.repeatForever();
		
		JobDetail postJOB = postMessages();
		
		logger.info("Post Job Trigger {}, by {} time", postJOB, publishTimeout);
		
		return TriggerBuilder.newTrigger()
				.forJob(postJOB)
				.withIdentity("postMessagesTrigger")
				.withSchedule(scheduleBuilder)
				.build();
	}
	
	@Bean
	public SchedulerFactoryBean scheduler() {
		SchedulerFactoryBean schedulerFactory = new SchedulerFactoryBean();

		schedulerFactory.setConfigLocation(new ClassPathResource("quartz.properties"));
		schedulerFactory.setJobFactory(springBeanJobFactory());
		
		// Both job details are registered along with the triggers, and each trigger names its job
		// through forJob.
		schedulerFactory.setJobDetails(postMessages(), retrieveMessages());
		
		schedulerFactory.setTriggers(postJobTrigger(), retrieveJobTrigger());

		return schedulerFactory;
	}
	
	@Bean
	public SpringBeanJobFactory springBeanJobFactory() {
		AutowiringSpringBeanJobFactory jobFactory = new AutowiringSpringBeanJobFactory();
		// The job factory gets the context captured by the @Autowired setter above.
		jobFactory.setApplicationContext(applicationContext);
		return jobFactory;
	}
	
}
