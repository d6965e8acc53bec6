/*
 * A table-service check stored as an Operation subtype: it lazily links the waiter and the dining
 * table and records the service type, while its name and number of persons reuse the inherited
 * generic varCar32 and varLong1 fields. toCredit turns the check into a separate Credit under a
 * fresh UUID, and the two waiter checks compare waiters by UUID.
 */
package io.tellevan.UltimatePOS.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.tellevan.UltimatePOS.user.domain.User;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.apache.commons.beanutils.BeanUtils;

@Entity
public class Account extends Operation{ 
	
	private static final long serialVersionUID = 1L;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "waiter_uuid")
	private User waiter;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "dinning_table_uuid")
	@JsonIgnoreProperties(value = "dinningTableArea", allowSetters = true)
	private DinningTable dinningTable;
	
	@Enumerated(EnumType.STRING)
	@Column(name = "var_car_16")
	private CheckTypeOfService typeOfservice;

	public Account() {
	}
	
	public Account(Operation opToClone) {
		this.setUuid(null);
	}

	public User getWaiter() {
		return waiter;
	}

	public void setWaiter(User waiter) {
		this.waiter = waiter;
	}

	public DinningTable getDinningTable() {
		return dinningTable;
	}

	public void setDinningTable(DinningTable dinningTable) {
		this.dinningTable = dinningTable;
	}
	
	public String getNameAccount() {
		return this.getVarCar32();
	}
	
	public void setNameAccount(String nameAccount) {
		this.setVarCar32(nameAccount);
	}
	
	public Long getNumPersons() {
		return this.getVarLong1();
	}
	
	public void setNumPersons(Long numPersons) {
		this.setVarLong1(numPersons); 
	}
	
	public Credit toCredit() {
		Credit credit = new Credit();
		try {
			// BeanUtils copies same-named readable properties from this account onto the credit,
			// destination first; a failure is only printed, so the credit may come back partly
			// filled.
			BeanUtils.copyProperties(credit, this);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// Every item and payment description the credit now holds is re-pointed at the credit, so
		// they reference it rather than this account.
		for(OperationItem op : credit.getItems()) {
			op.setOperation(credit);
		}
		for(PaymentMethodsDescription pm : credit.getPaymentMethodsDescriptions()) {
			pm.setOperation(credit);
		}
		// A new random UUID keeps the credit from sharing this account's identity.
		credit.setUuid(UUID.randomUUID());
		return credit;
	}

	public CheckTypeOfService getTypeOfservice() {
		return typeOfservice;
	}

	public void setTypeOfservice(CheckTypeOfService typeOfservice) {
		this.typeOfservice = typeOfservice;
	} 
	
	/**
	 * Both this account and the argument need a non-null waiter with a UUID; otherwise a
	 * NullPointerException is thrown.
	 */
	public boolean hasSameWaiter(Account account) {
		return getWaiter().getUuid().equals(account.getWaiter().getUuid()); 
	} 
	
	public boolean isSameWaiter(User user) {
		return getWaiter().getUuid().equals(user.getUuid());
	}
}
