/*
 * Holds one independent boolean flag per status name, eighteen in all, each false until its setter
 * runs. Setters only assign, so no flag clears another, and any mix can be set at once, such as
 * both OPEN and CLOSED. Callers test whichever flags they need. The fields are primitive, so the
 * getters never return null.
 */
package io.tellevan.UltimatePOS.domain.dto.Operation;

public class StatusDTO {

	/**
	 * Accessor names copy each field's casing, so upper-case fields give isCOMPLETED and
	 * setCOMPLETED while camel-case ones give names like isStampedError.
	 */
	private boolean COMPLETED = false;
	private boolean CREATE = false;
	private boolean CANCEL = false;

	private boolean SENT = false;
	private boolean RECEIVED = false;

	private boolean PROCESSED = false;
	private boolean PAID = false;

	/**
	 * CLOSE and CLOSED are two separate flags with their own accessors; setting one leaves the
	 * other unchanged.
	 */
	private boolean OPEN = false;
	private boolean CLOSE = false;
	private boolean CLOSED = false;

	/**
	 * The stamped-related flags have no link to STAMPED: setting stampedCancel to true neither
	 * sets STAMPED nor clears stampedError.
	 */
	private boolean STAMPED = false;
	private boolean stampedCancelProcess = false;
	private boolean stampedError = false;
	private boolean cancelRequest = false;
	private boolean TRANSIT = false;
	private boolean stampedCancel = false;

	/**
	 * PROCESSING and PROCESSED are distinct fields, as are CANCEL, cancelRequest and
	 * stampedCancel, so each must be set by its own name.
	 */
	private boolean PROCESSING = false;
	private boolean AUTHORIZED = false;

	public boolean isTRANSIT() {
		return TRANSIT;
	}

	public void setTRANSIT(boolean tRANSIT) {
		TRANSIT = tRANSIT;
	}

	public boolean isCOMPLETED() {
		return COMPLETED;
	}

	public void setCOMPLETED(boolean cOMPLETED) {
		COMPLETED = cOMPLETED;
	}

	public boolean isCLOSED() {
		return CLOSED;
	}

	public void setCLOSED(boolean cLOSED) {
		CLOSED = cLOSED;
	}

	public boolean isSTAMPED() {
		return STAMPED;
	}

	public void setSTAMPED(boolean sTAMPED) {
		STAMPED = sTAMPED;
	}

	public boolean isStampedCancelProcess() {
		return stampedCancelProcess;
	}

	public void setStampedCancelProcess(boolean sTAMPED_CANCEL_PROCESS) {
		this.stampedCancelProcess = sTAMPED_CANCEL_PROCESS;
	}

	public boolean isStampedError() {
		return stampedError;
	}

	public void setStampedError(boolean sTAMPED_ERROR) {
		this.stampedError = sTAMPED_ERROR;
	}

	public boolean isOPEN() {
		return OPEN;
	}

	public void setOPEN(boolean oPEN) {
		OPEN = oPEN;
	}

	public boolean isCLOSE() {
		return CLOSE;
	}

	public void setCLOSE(boolean cLOSE) {
		CLOSE = cLOSE;
	}

	public boolean isCREATE() {
		return CREATE;
	}

	public void setCREATE(boolean cREATE) {
		CREATE = cREATE;
	}

	public boolean isCANCEL() {
		return CANCEL;
	}

	public void setCANCEL(boolean cANCEL) {
		CANCEL = cANCEL;
	}

	public boolean isSENT() {
		return SENT;
	}

	public void setSENT(boolean sENT) {
		SENT = sENT;
	}

	public boolean isRECEIVED() {
		return RECEIVED;
	}

	public void setRECEIVED(boolean rECEIVED) {
		RECEIVED = rECEIVED;
	}

	public boolean isPROCESSED() {
		return PROCESSED;
	}

	public void setPROCESSED(boolean pROCESSED) {
		PROCESSED = pROCESSED;
	}

	public boolean isPAID() {
		return PAID;
	}

	public void setPAID(boolean pAID) {
		PAID = pAID;
	}

	/**
	 * @return the stampedCancel
	 */
	public boolean isStampedCancel() {
		return stampedCancel;
	}

	/**
	 * Method to set stampedCancel value
	 */
	public void setStampedCancel(boolean sTAMPED_CANCEL) {
		this.stampedCancel = sTAMPED_CANCEL;
	}

	/**
	 * @return the PROCESSING
	 */
	public boolean isPROCESSING() {
		return PROCESSING;
	}

	/**
	 * Method to set PROCESSING
	 */
	public void setPROCESSING(boolean pROCESSING) {
		this.PROCESSING = pROCESSING;
	}

	/**
	 * @return the AUTHORIZED
	 */
	public boolean isAUTHORIZED() {
		return AUTHORIZED;
	}

	/**
	 * Method to set AUTHORIZED
	 */
	public void setAUTHORIZED(boolean aUTHORIZED) {
		this.AUTHORIZED = aUTHORIZED;
	}

	public boolean isCancelRequest() {
		return cancelRequest;
	}

	public void setCancelRequest(boolean cancelRequest) {
		this.cancelRequest = cancelRequest;
	}

}
