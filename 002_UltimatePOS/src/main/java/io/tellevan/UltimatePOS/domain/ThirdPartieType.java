/*
 * Three third-party roles as plain constants: client, provider and commission agent.
 */
package io.tellevan.UltimatePOS.domain;

public enum ThirdPartieType {
	CLIENT,PROVIDER,COMMISSION_AGENT
}
