package io.tellevan.UltimatePOS.messages.service.impl;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 *  Scans this package for the message queue service components.
 */
@Configuration
@ComponentScan
public class ServiceConfiguration {

}
