/*
 * Builds invoice XML, sends it through a REST client for stamping, emailing, PDF download,
 * cancellation and status checks, and turns each reply into a message plus a stored Invoice
 * record. Single invoices belong to an Operation, and their files are keyed by the operation UUID
 * and creation date. Global invoices belong to a CashOut, and their files are keyed by the
 * cash-out UUID and start date. Every reply handler reads the "response" entry as a
 * FactureResponse and falls back to the client's "msg" entry when it is null. Constructors fill
 * different sets of dependencies, so XML generation needs a FolioService constructor and the
 * global save paths need a CashOutService constructor.
 */
package io.tellevan.UltimatePOS.invoice;

import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.Contact;
import io.tellevan.UltimatePOS.domain.Invoice;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.dto.OperationDTO;
import io.tellevan.UltimatePOS.domain.dto.PaymentMethodDTO;
import io.tellevan.UltimatePOS.domain.dto.TransferredTaxDTO;
import io.tellevan.UltimatePOS.invoice.domain.FactureResponse;
import io.tellevan.UltimatePOS.invoice.domain.InvoiceRestImpl;
import io.tellevan.UltimatePOS.invoice.domain.ItemResult;
import io.tellevan.UltimatePOS.sat.jaxb.XMLGenerator;
import io.tellevan.UltimatePOS.service.CashOutService;
import io.tellevan.UltimatePOS.service.FolioService;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvoiceService {

	/**
	 * Every constructor creates this client, so the send and PDF methods work with any
	 * constructor.
	 */
	private InvoiceRestImpl factureClient;

	/**
	 * Only the constructors that take a FolioService set this; the generateInvoices methods need
	 * it.
	 */
	private XMLGenerator generator;

	private static final Logger LOGGER = LoggerFactory.getLogger(InvoiceService.class.getName());

	/**
	 * Left null by the no-arg constructor, yet every stamp, cancel and verify path saves through
	 * it.
	 */
	private OperationService operationService;

	/**
	 * Only the three-argument constructor and the (OperationService, CashOutService) constructor
	 * set this; global stamping and global cancel or verify save through it.
	 */
	private CashOutService cashOutService;

	/**
	 * With only the client set, only sendInvoice and getInvoice can run, because savePdf and
	 * getMsg touch no service.
	 */
	public InvoiceService() {
		this.factureClient = new InvoiceRestImpl();
	}

	public InvoiceService(FolioService folioService, OperationService operationService) {
		this.generator = new XMLGenerator(folioService);
		this.factureClient = new InvoiceRestImpl();
		this.operationService = operationService;
	}

	public InvoiceService(FolioService folioService, OperationService operationService,
			CashOutService cashOutService) {
		this.generator = new XMLGenerator(folioService);
		this.factureClient = new InvoiceRestImpl();
		this.operationService = operationService;
		this.cashOutService = cashOutService;
	}

	public InvoiceService(OperationService operationService) {
		this.factureClient = new InvoiceRestImpl();
		this.operationService = operationService;
	}

	public InvoiceService(OperationService operationService, CashOutService cashOutService) {
		this.factureClient = new InvoiceRestImpl();
		this.operationService = operationService;
		this.cashOutService = cashOutService;
	}

	/**
	 * Writes the XML for one operation under path, which stampXml later reads back by the
	 * operation UUID and creation date.
	 */
	public void generateInvoices(Operation operation, String path) {
		generator.buildXml(operation, path);
	}
	
	/**
	 * Builds one global XML from many operations, their transferred taxes, a payment method and
	 * the cash-out it covers.
	 */
	public void generateInvoices(List<OperationDTO> operations,
			Operation operation,
			List<TransferredTaxDTO> conceptTaxes,
			PaymentMethodDTO payment,
			CashOut cashOut, String path) {

		generator.buildGlobalXml(operations,operation,conceptTaxes,payment,cashOut, path);
				
	}

	/**
	 * Calls the client only when the enterprise has both an access token and a sucursal; otherwise
	 * it returns null and nothing is saved.
	 */
	public Map<String, Object> stampXml(Operation operation, String path) {
		Map<String, String> map = new HashMap<>();
		Enterprise enterprise = operation.getEnterprise();
		Map<String, Object> response;
		if(enterprise.getAccess_token() != null
			&& enterprise.getSucursal() != null) {
			map.put("access_token", enterprise.getAccess_token());
			map.put("sucursal", enterprise.getSucursal());
			// The operation UUID together with its creation date lets the client find the XML
			// under path.
			map.put("invoiceUuid", operation.getUuid().toString());
			
			response = factureClient.getStampedInvoice(map, operation.getAudit().getCreatedOn(),path);
			
			return saveSingleInvoice(response, operation, path);
		}
		return null;
	}

	/**
	 * Global variant: the cash-out UUID and start date take the place of the operation's, and the
	 * reply is saved against the cash-out.
	 */
	public Map<String, Object> stampXml(Operation operation, CashOut cashOut, String path) {
		Map<String, String> map = new HashMap<>();
		Enterprise enterprise = operation.getEnterprise();
		Map<String, Object> response;
		if(enterprise.getAccess_token() != null
			&& enterprise.getSucursal() != null) {
			map.put("access_token", enterprise.getAccess_token());
			map.put("sucursal", enterprise.getSucursal());
			map.put("invoiceUuid", cashOut.getUuid().toString());
			
			 response = factureClient.getStampedInvoice(map, cashOut.getStartDate(),path);
			
			 return saveGlobalInvoice(response,cashOut, path);
		}
		return null;
	}

	/**
	 * The global send goes through the operation and its contacts; only the reply message is
	 * returned and nothing is saved.
	 */
	public String sendInvoice(Operation operation, 
		String uuid, List<Contact> contacts) {

		Map<String, Object> response = factureClient.sendGlobalInvoice(operation, uuid, contacts);

		return getMsg(response);
	}

	/**
	 * Sends a single invoice to plain addresses using the caller's token, and returns the message
	 * derived by getMsg.
	 */
	public String sendInvoice(List<String> emails, String uuid, String accessTocken) {

		Map<String, Object> response = factureClient.sendSingleInvoice(emails, uuid, accessTocken);

		return getMsg(response);
	}

	/**
	 * Downloads the PDF and stores it under the operation UUID and creation date; the return value
	 * is savePdf's status text.
	 */
	public String getInvoice(Operation operation, String fiscalFolio, String path) {

		Map<String, Object> response = factureClient.getInvoice(operation, fiscalFolio, path);

		return savePdf(response, operation.getUuid().toString(), operation.getAudit().getCreatedOn(), path);
	}
	
	/**
	 * Same download, but the file is stored under the cash-out UUID and start date so it sits
	 * beside the global XML.
	 */
	public String getInvoice(Operation operation, String fiscalFolio, String path, CashOut cashOUt) {

		Map<String, Object> response = factureClient.getInvoice(operation, fiscalFolio, path);

		return savePdf(response, cashOUt.getUuid().toString(), cashOUt.getStartDate(), path);
	}

	public Map<String, Object> cancelInvoice(Operation operation, 
		String fiscalFolio,
		String xmlPath,
		String pdfPath) {
			
	
		Map<String, Object> response = factureClient.cancelInvoice(operation, fiscalFolio);
		
		return saveCancelSingleInvoice(response,operation, xmlPath, pdfPath);
	}
	
	/**
	 * Verification shares the cancel handlers, so a status check reporting prior cancellation is
	 * recorded exactly like a cancellation.
	 */
	public Map<String, Object> verifyInvoice(Operation operation, String fiscalFolio, String xmlPath, CashOut cashOut,
			String pdfPath) {
		Map<String, Object> response = factureClient.verifyInvoice(operation, fiscalFolio);
		
		return saveCancelGlobalInvoice(response,operation, xmlPath, cashOut,pdfPath);
	}

	public Map<String, Object> verifyInvoice(Operation operation, String fiscalFolio, String xmlPath, String pdfPath) {
		Map<String, Object> response = factureClient.verifyInvoice(operation, fiscalFolio);
		
		return saveCancelSingleInvoice(response,operation, xmlPath, pdfPath);
	}
	
	public Map<String, Object> cancelInvoice(Operation operation,
		String fiscalFolio,
		String xmlPath,
		CashOut cashOut,
		String pdfPath) {
		Map<String, Object> response = factureClient.cancelInvoice(operation, fiscalFolio);
		
		return saveCancelGlobalInvoice(response,operation, xmlPath, cashOut, pdfPath);
	}

	/**
	 * Each item overwrites msg and the invoice and operation status, so with several items the
	 * last one decides the result. On any failure, the unstamped XML for the operation is deleted.
	 */
	private Map<String, Object> saveSingleInvoice(Map<String, Object> map, Operation operation, String path) {
		Map<String, Object> result = new HashMap<>();
		FactureResponse response = (FactureResponse) map.get("response");
		Invoice invoice = new Invoice();
		String msg = null;
		if (response != null) {
			if (response.isSucceed()) {
				for (ItemResult ir : response.getResult().getItems()) {
					if (ir.isSucceed()) {
						if (ir.getError() != null && !ir.getError().isEmpty()) {
							msg = ir.getError();
							invoice.setStatus(OperationStatus.STAMPED_ERROR);
							invoice.setError(msg);
							// An operation already STAMPED is not downgraded by a failed retry: a
							// STAMPED operation stays STAMPED, and any other status becomes
							// STAMPED_ERROR.
							operation.setStatus(operation.getStatus().equals(OperationStatus.STAMPED) ? 
									OperationStatus.STAMPED : OperationStatus.STAMPED_ERROR);
							InvoiceFiles.deleteInvoiceFile(operation.getUuid().toString(), path, operation.getAudit().getCreatedOn(), Extension.XML);
							LOGGER.error("Response error: " + msg);
						} else {
							// The item payload is Base64; the decoded bytes become a String in the
							// platform default charset.
							String xmldecode = new String(new Base64XML().decodeBase64(ir.getEncode()));

							// The stamped file is named by the item's request UUID, not by the
							// operation UUID.
							InvoiceFiles.saveStampedInvoice(xmldecode, ir.getRequestUuid(), path,
									Extension.STAMPED_XML, operation.getAudit().getCreatedOn());

							invoice.setFiscalFolio(ir.getUuid());
							invoice.setStatus(OperationStatus.STAMPED);
							operation.setStatus(OperationStatus.STAMPED);
							msg = ir.getMessage();

							LOGGER.info("Response Item message: " + msg);
						}
					} else {
						msg = ir.getError();
						invoice.setStatus(OperationStatus.STAMPED_ERROR);
						invoice.setError(msg);
						operation.setStatus(operation.getStatus().equals(OperationStatus.STAMPED) ? 
								OperationStatus.STAMPED : OperationStatus.STAMPED_ERROR);
						InvoiceFiles.deleteInvoiceFile(operation.getUuid().toString(), path, operation.getAudit().getCreatedOn(), Extension.XML);
						LOGGER.error("Response error: " + msg);
					}
				}
			} else {
				msg = response.getMessage();
				invoice.setStatus(OperationStatus.STAMPED_ERROR);
				invoice.setError(msg);
				operation.setStatus(operation.getStatus().equals(OperationStatus.STAMPED) ? 
						OperationStatus.STAMPED : OperationStatus.STAMPED_ERROR);
				InvoiceFiles.deleteInvoiceFile(operation.getUuid().toString(), path, operation.getAudit().getCreatedOn(), Extension.XML);
				
				LOGGER.error("Response error: " + msg);
			}
		} else {
			// With no parsed response, the client's own message is recorded as the error.
			msg = (String) map.get("msg");
			invoice.setStatus(OperationStatus.STAMPED_ERROR);
			invoice.setError(msg);
			operation.setStatus(operation.getStatus().equals(OperationStatus.STAMPED) ? 
					OperationStatus.STAMPED : OperationStatus.STAMPED_ERROR);
			InvoiceFiles.deleteInvoiceFile(operation.getUuid().toString(), path,operation.getAudit().getCreatedOn(), Extension.XML);
			LOGGER.error("Response error: " + msg);
		}
		
		// From here on, every outcome attaches a new Invoice with its own random UUID to the
		// operation, so failed attempts are kept as records too.
		invoice.setOwner(operation.getOwner());

		invoice.setUuid(UUID.randomUUID());

		operation.addRelatedOperation(invoice);

		// update receives the instance returned by save, not the one passed in.
		operation = operationService.save(operation);

		operationService.update(operation);

		result.put("msg", msg);

		result.put("invoice", invoice);

		return result;
	}
	
	/**
	 * Uses the same branching as saveSingleInvoice, but touches no operation status and deletes no
	 * files on failure.
	 */
	private Map<String, Object> saveGlobalInvoice(Map<String, Object> map,CashOut cashOut, String path) {
		Map<String, Object> result = new HashMap<>();
		FactureResponse response = (FactureResponse) map.get("response");
		Invoice invoice = new Invoice();
		String msg = null;
		if (response != null) {
			if (response.isSucceed()) {
				for (ItemResult ir : response.getResult().getItems()) {
					if (ir.isSucceed()) {
						if (ir.getError() != null && !ir.getError().isEmpty()) {
							msg = ir.getError();
							invoice.setStatus(OperationStatus.STAMPED_ERROR);
							invoice.setError(msg);
							LOGGER.error(msg);
						} else {
							String xmldecode = new String(new Base64XML().decodeBase64(ir.getEncode()));

							// The stamped XML is dated by the cash-out start date, which matches
							// the date stampXml passed to the client.
							InvoiceFiles.saveStampedInvoice(xmldecode, ir.getRequestUuid(), path, Extension.STAMPED_XML,
									cashOut.getStartDate());

							invoice.setFiscalFolio(ir.getUuid());
							invoice.setStatus(OperationStatus.STAMPED);
							msg = ir.getMessage();

							LOGGER.info("Response Item message: " + msg);
						}
					} else {
						msg = ir.getError();
						invoice.setStatus(OperationStatus.STAMPED_ERROR);
						invoice.setError(msg);
						LOGGER.error(msg);
					}
				}
			} else {
				msg = response.getMessage();
				invoice.setStatus(OperationStatus.STAMPED_ERROR);
				invoice.setError(msg);
				LOGGER.error("Response error: " + msg);
			}
		} else {
			msg = (String) map.get("msg");
			invoice.setStatus(OperationStatus.STAMPED_ERROR);
			invoice.setError(msg);
			LOGGER.error("Response error: " + msg);
		}
		
		invoice.setOwner(cashOut.getOwner());

		invoice.setGlobalCashout(cashOut);
		

		// The invoice is saved first, then added to the cash-out, which is saved after it.
		operationService.save(invoice);
		
		cashOut.addInvoice(invoice);
		
		cashOutService.save(cashOut);

		result.put("invoice", invoice);
		
		result.put("msg", msg);
		
		return result;
	}

	/**
	 * Walks the items of a cancel or verify reply. An item that succeeds with no error text sets
	 * no status, so the invoice keeps its default.
	 */
	private Map<String, Object> saveCancelSingleInvoice(Map<String, Object> map, Operation operation, String xmlPath, String pdfPath) {
		Map<String, Object> result = new HashMap<>();
		FactureResponse response = (FactureResponse) map.get("response");
		Invoice invoice = new Invoice();
		String msg = null;
		if(response != null) {
			if(response.isSucceed()) {
				for(ItemResult ir : response.getResult().getItems()) {
					if(ir.isSucceed()) {
						if(ir.getError() != null && !ir.getError().isEmpty()) {
							msg = ir.getError();
							// This Spanish phrase in an item error means the invoice was already
							// cancelled, so it is treated as a completed cancellation.
							if(msg.contains("ya se encuentra previamente cancelado")) {
								invoice.setFiscalFolio(ir.getUuid());
								invoice.setStatus(OperationStatus.STAMPED_CANCEL);
								// CLOSE is set only on this branch; the other error branches leave
								// the operation status as it was.
								operation.setStatus(OperationStatus.CLOSE);
								msg = ir.getMessage();

								// Removes the plain XML, the stamped XML and the PDF of the
								// operation, taking the XML files from xmlPath and the PDF from
								// pdfPath.
								InvoiceFiles.deleteInvoiceFile(operation.getUuid().toString(), xmlPath, operation.getAudit().getCreatedOn(), Extension.XML);
								InvoiceFiles.deleteInvoiceFile(operation.getUuid().toString(), xmlPath, operation.getAudit().getCreatedOn(), Extension.STAMPED_XML);
								InvoiceFiles.deleteInvoiceFile(operation.getUuid().toString(), pdfPath, operation.getAudit().getCreatedOn(), Extension.PDF);
								
								LOGGER.info("Response Item message: " + msg);
							} else {
								// Any other item error counts as a cancellation still being
								// processed, for both the invoice and the operation.
								invoice.setStatus(OperationStatus.STAMPED_CANCEL_PROCESS);
								operation.setStatus(OperationStatus.STAMPED_CANCEL_PROCESS);
								
							}
							// On the already-cancelled branch this stores the item message, not
							// the error text, because msg was replaced above.
							invoice.setError(msg);
							LOGGER.warn("Error:" + msg);
						}
					} else {
						// Cancel errors here carry the "Response error: " prefix inside the stored
						// message, unlike the stamping handlers.
						msg = "Response error: " + ir.getError();
						invoice.setStatus(OperationStatus.STAMPED_CANCEL_ERROR);
						invoice.setError(msg);
						
						LOGGER.error(msg);
					}
				}
			} else {
				msg = "Response error: " + response.getMessage();
				invoice.setStatus(OperationStatus.STAMPED_CANCEL_ERROR);
				invoice.setError(msg);
				
				
				LOGGER.error(msg);
			}
		} else {
			msg = "Response error: " + (String) map.get("msg");
			invoice.setStatus(OperationStatus.STAMPED_CANCEL_ERROR);
			invoice.setError(msg);
			
			LOGGER.error(msg);
		}

		invoice.setOwner(operation.getOwner());

		invoice.setUuid(UUID.randomUUID());

		operation.addRelatedOperation(invoice);

		// Only save is called here, with no update as in saveSingleInvoice.
		operationService.save(operation);
		
		result.put("msg", msg);
		
		result.put("invoice", invoice);
		
		return result;
	}
	
	/**
	 * Mirrors saveCancelSingleInvoice for the cash-out. Files are keyed by the cash-out, and no
	 * operation status is changed.
	 */
	private Map<String, Object> saveCancelGlobalInvoice(Map<String, Object> map, Operation operation, String xmlPath, CashOut cashOut, String pdfPath) {
		Map<String, Object> result = new HashMap<>();
		FactureResponse response = (FactureResponse) map.get("response");
		Invoice invoice = new Invoice();
		String msg = null;
		if(response != null) {
			if(response.isSucceed()) {
				for(ItemResult ir : response.getResult().getItems()) {
					if(ir.isSucceed()) {
						if(ir.getError() != null && !ir.getError().isEmpty()) {
							msg = ir.getError();
							if(msg.contains("ya se encuentra previamente cancelado")) {
								invoice.setFiscalFolio(ir.getUuid());
								invoice.setStatus(OperationStatus.STAMPED_CANCEL);
								msg = ir.getMessage();

								
								// Deletes the cash-out's plain XML, stamped XML and PDF, keyed by
								// its UUID and start date.
								InvoiceFiles.deleteInvoiceFile(cashOut.getUuid().toString(), xmlPath, cashOut.getStartDate(), Extension.XML);
								InvoiceFiles.deleteInvoiceFile(cashOut.getUuid().toString(), xmlPath, cashOut.getStartDate(), Extension.STAMPED_XML);
								InvoiceFiles.deleteInvoiceFile(cashOut.getUuid().toString(), pdfPath, cashOut.getStartDate(), Extension.PDF);
								
								LOGGER.info("Response Item message: " + msg);
							} else {
								invoice.setStatus(OperationStatus.STAMPED_CANCEL_PROCESS);
							}
							invoice.setError(msg);
							LOGGER.warn("Error:" + msg);
						}
					} else {
						// Unlike the single handler, the message is stored without the "Response
						// error: " prefix.
						msg = ir.getError();
						invoice.setStatus(OperationStatus.STAMPED_CANCEL_ERROR);
						invoice.setError(msg);
						
						LOGGER.warn("Error:" + msg);
					}
				}
			} else {
				msg = response.getMessage();
				invoice.setStatus(OperationStatus.STAMPED_CANCEL_ERROR);
				invoice.setError(msg);
				
				
				LOGGER.error("Response error: " + msg);
			}
		} else {
			msg = (String) map.get("msg");
			invoice.setStatus(OperationStatus.STAMPED_CANCEL_ERROR);
			invoice.setError(msg);
			
			LOGGER.error("Response error: " + msg);
		}

		invoice.setOwner(cashOut.getOwner());

		invoice.setUuid(UUID.randomUUID());

		invoice.setGlobalCashout(cashOut);

		
		// The invoice is saved on its own before the cash-out that now lists it is saved.
		operationService.save(invoice);
		
		
		
		cashOut.addInvoice(invoice);
		
		cashOutService.save(cashOut);
		
		result.put("msg", msg);
		
		result.put("invoice", invoice);
		
		return result;
	}

	/**
	 * Returns "" when a succeeded response has no items; otherwise the last item's outcome decides
	 * the message.
	 */
	private String savePdf(Map<String, Object> map, String uuid, LocalDateTime localDateTime, String path) {
		String msg = "";
		FactureResponse response = (FactureResponse) map.get("response");
		if (response != null) {
			if (response.isSucceed()) {
				for (ItemResult ir : response.getResult().getItems()) {
					if (ir.isSucceed()) {
						if (ir.getError() != null && !ir.getError().isEmpty()) {
							LOGGER.warn(ir.getError());
							msg = "error: " + ir.getError();
						} else {
							try {
								// The PDF content comes from the item and is written under uuid,
								// localDateTime and path.
								InvoiceFiles.saveInvoicePDF(uuid, localDateTime, path, ir);

								msg = "PDF guardado";
							} catch (IOException e) {
								LOGGER.error("Error al guardar PDF");
								msg = "Error al guardar el PDF";
							}
						}
					} else {
						LOGGER.warn(ir.getError());
						msg = "error: " + ir.getError();
					}
				}
			} else {
				msg = response.getMessage();
			}
		} else {
			msg = (String) map.get("msg");
		}
		return msg;
	}

	/**
	 * Returns null when a succeeded response has no items. Item errors come back prefixed "error:
	 * ", and with several items the last message wins.
	 */
	private String getMsg(Map<String, Object> map) {
		FactureResponse response = (FactureResponse) map.get("response");
		String msg = null;
		if (response != null) {
			if (response.isSucceed()) {
				for (ItemResult ir : response.getResult().getItems()) {
					if (ir.isSucceed()) {
						if (ir.getError() != null && !ir.getError().isEmpty()) {
							msg = "error: " + ir.getError();
							LOGGER.warn(msg);
						} else {
							msg = ir.getMessage();
							LOGGER.info(msg);
						}
					} else {
						msg = "error: " + ir.getError();
						LOGGER.warn(msg);
					}
				}
			} else {
				msg = response.getMessage();
				LOGGER.warn(msg);
			}
		} else {
			msg = (String) map.get("msg");
			LOGGER.warn(msg);
		}
		return msg;
	}

}
