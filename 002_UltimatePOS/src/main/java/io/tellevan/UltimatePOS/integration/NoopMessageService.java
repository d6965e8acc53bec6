package io.tellevan.UltimatePOS.integration;

import org.springframework.stereotype.Component;

/**
 * Placeholder component that performs no operation.
 */
@Component
public class NoopMessageService  {
}
