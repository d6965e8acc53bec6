/*
 * Spring service that, once its dependencies are injected, takes the Quartz Scheduler from the
 * injected SchedulerFactoryBean and keeps it in a field; the configuration bean arrives by setter
 * injection.
 */
package io.tellevan.UltimatePOS.message.daemon.message.service;

import io.tellevan.UltimatePOS.message.daemon.config.QuartzConfiguration;

import javax.annotation.PostConstruct;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.stereotype.Service;

@Service
public class SchedulerService {

    @Autowired
    private SchedulerFactoryBean schedulerFactory;

    private Scheduler scheduler;

    private QuartzConfiguration quartzConfiguration;

    @Autowired
    public void setQuartzConfiguration(QuartzConfiguration quartzConfiguration) {
        this.quartzConfiguration = quartzConfiguration;
    }

    /**
     * Runs after field and setter injection, so schedulerFactory is already set when the scheduler
     * is fetched.
     */
    @PostConstruct
    public void startJob() throws SchedulerException {

        scheduler = schedulerFactory.getScheduler();

    }
}
