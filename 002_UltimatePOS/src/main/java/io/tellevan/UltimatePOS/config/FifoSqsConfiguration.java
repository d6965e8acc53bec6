package io.tellevan.UltimatePOS.config;

public class FifoSqsConfiguration {
}
