/*
 * Handles credit sales, which are operations charged against a client's credit account, and
 * queries that link credits, payments and invoices. createCreditOnCloud checks that the client
 * exists, that the client has a credit account and a tax payer code, and that the account has
 * enough unused balance. It then assigns a folio, an audit time, the owner and a due date, adds
 * the total to the account's used amount, and saves both the credit and the account in one
 * transaction. Credits relate to payments and invoices through OperationReferences rows:
 * referencesTo and referencesFrom point at the operations on each side, and isValid marks the
 * active links.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.cloud.exception.ErrorExceptionRollback;
import io.tellevan.UltimatePOS.domain.Client;
import io.tellevan.UltimatePOS.domain.Credit;
import io.tellevan.UltimatePOS.domain.CreditAccount;
import io.tellevan.UltimatePOS.domain.CreditSalePayment;
import io.tellevan.UltimatePOS.domain.Invoice;
import io.tellevan.UltimatePOS.domain.Operation;
import io.tellevan.UltimatePOS.domain.OperationReferences;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.TypeFolio;
import io.tellevan.UltimatePOS.domain.dto.Operation.SaleListDTO;
import io.tellevan.UltimatePOS.listener.Audit;
import io.tellevan.UltimatePOS.repository.CreditRepository;
import io.tellevan.UltimatePOS.sat.jaxb.CTipoDeComprobante;
import io.tellevan.UltimatePOS.service.ClientService;
import io.tellevan.UltimatePOS.service.CreditAccountService;
import io.tellevan.UltimatePOS.service.CreditService;
import io.tellevan.UltimatePOS.service.FolioService;
import io.tellevan.UltimatePOS.service.OperationService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.User;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CreditServiceImpl extends BaseServiceImpl implements CreditService {
    /**
     * Keys of the result map returned by createCreditOnCloud: IS_VALID holds the outcome, and
     * MESSAGE holds the reason for a rejection.
     */
    private static final String IS_VALID = "isValid";
    private static final String MESSAGE = "message";
    private static final Boolean TRUE = Boolean.TRUE;
    private static final Boolean FALSE = Boolean.FALSE;
    private EntityManager entityManager;
    private CreditRepository creditRepository;
    private ClientService clientService;
    private CreditAccountService creditAccountService;
    private FolioService folioService;
    private OperationService operationService;

    @Autowired
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Autowired
    public void setCreditRepository(CreditRepository creditRepository) {
        this.creditRepository = creditRepository;
    }

    @Autowired
    public void setClientService(ClientService clientService) {
        this.clientService = clientService;
    }

    @Autowired
    public void setCreditAccountService(CreditAccountService creditAccountService) {
        this.creditAccountService = creditAccountService;
    }

    @Autowired
    public void setFolioService(FolioService folioService) {
        this.folioService = folioService;
    }

    @Autowired
    public void setOperationService(OperationService operationService) {
        this.operationService = operationService;
    }

    @Override
    public Credit getToReadByUuidAndEnterprise(UUID uuid, Enterprise enterprise) {
        return this.creditRepository.getToReadByUuidAndEnterprise(uuid, enterprise);
    }
    @Override
    public Credit getToUpdateByUuidAndEnterprise(UUID uuid, Enterprise enterprise) {
        return this.creditRepository.getToUpdateByUuidAndEnterprise(uuid, enterprise);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = ErrorExceptionRollback.class)
    public Map<String, Object> createCreditOnCloud( Credit credit, Enterprise enterprise)  {
        Map<String, Object> response = new HashMap<>();
        // Assumes the credit already has a receiver with a UUID; a missing one would throw before
        // any check runs.
        String clientUuid = credit.getReceiver().getUuid().toString();
        Client client = clientService.get(clientUuid,enterprise).orElse(null);
        if(client == null){
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, String.format("No se encontró cliente con el Id %s", clientUuid));
            return response;
        }
        CreditAccount creditAccount = creditAccountService.getcreditAccountForClient(client, enterprise);
        if(creditAccount == null ){
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, String.format("No se encontró ninguna cuenta de crédito para un cliente con el nombre: %s.", credit.getReceiver().getName()));
            return response;
        }
        if(client.getTaxPayerCode() == null){
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, String.format("El cliente %s, No tiene información de facturación en el sistema (RFC). Esta información es necesario para la factura", credit.getReceiver().getName()));
            return response;
        }
        // Remaining credit is amount minus amountUsed. For example, an amount of 1000 with 700
        // used leaves 300: a total of 300 passes, since compareTo returns 0 and not a negative,
        // while 300.01 is rejected.
        BigDecimal remainingAmount = creditAccount.getAmount().subtract(creditAccount.getAmountUsed());
        if((remainingAmount.compareTo(credit.getTotal())<0)){
            response.put(IS_VALID, FALSE);
            response.put(MESSAGE, String.format("El cliente %s, No cuenta con saldo suficiente!",client.getName() ));
            return response;
        }
        credit.setStatus(OperationStatus.OPEN);
        // The folio is taken only after every check has passed, from the sequence of the credit's
        // place for the CREDIT folio type.
        credit.setFolio(folioService.consumeFolio(credit.getPlace(), TypeFolio.CREDIT));
        Audit audit = new Audit();
        audit.setCreatedOn(LocalDateTime.now());
        credit.setAudit(audit);
        User owner = this.getOwner();
        credit.setOwner(owner);
        // The due date is the creation time plus validityDefault days; with validityDefault 30,
        // the credit falls due 30 days after it is created. A null validityDefault would throw
        // here.
        credit.setDueDate(credit.getAudit().getCreatedOn().plusDays(creditAccount.getValidityDefault().longValue()));
        // The balance is charged on the in-memory account before either save. Both saves run
        // inside this method's transaction, so a rollback undoes both together.
        creditAccount.setAmountUsed(creditAccount.getAmountUsed().add(credit.getTotal()));
        credit.setCreditAccount(creditAccount);
        credit = (Credit) operationService.save(credit);
        creditAccount = creditAccountService.save(creditAccount);
        response.put(IS_VALID,TRUE);
        return response;
    }

    @Override
    @Transactional
    public Credit getByParentOperationUuid(UUID parentUuid){
        Session session = this.entityManager.unwrap(Session.class);
        Criteria criteria = session.createCriteria(Credit.class)
                .createAlias("parentOperation", "parentOperation", JoinType.LEFT_OUTER_JOIN)
                .createAlias("items", "items", JoinType.LEFT_OUTER_JOIN);
        criteria.add(Restrictions.eq("parentOperation.uuid", parentUuid)).addOrder(Order.desc("audit.createdOn")).setMaxResults(1);
        return (Credit) criteria.uniqueResult();
    }

    @Override
    public List<Credit> getCreditByPayment(CreditSalePayment creditPayment) {
        Session session = this.entityManager.unwrap(Session.class);
        User owner = this.getOwner();
        List<Credit> credit = null;
        Criteria criteria = session.createCriteria(Credit.class,"credit");
        criteria.createAlias("referencesTo","referencesTo");
        criteria.createAlias("referencesTo.referencesTo","referencesT");
        criteria.add(Restrictions.eq("owner", owner));
        criteria.add(Restrictions.eq("referencesT.uuid",creditPayment.getUuid()));
        // Comparing the class property keeps only rows whose concrete type is Credit, so
        // subclasses of Credit that match the references are left out.
        criteria.add(Restrictions.eq("credit.class",Credit.class));
        criteria.addOrder(Order.desc("audit.createdOn"));
        credit = criteria.list();
        return credit;
    }


    @Override
    public List<Credit> getCreditByPayment(Operation creditPayment) {
        Session session = this.entityManager.unwrap(Session.class);
        User owner = this.getOwner();
        List<Credit> credit = null;
        Criteria criteria = session.createCriteria(Credit.class,"credit");
        criteria.createAlias("referencesTo","referencesTo");
        criteria.createAlias("referencesTo.referencesTo","referencesT");
        criteria.add(Restrictions.eq("owner", owner));
        criteria.add(Restrictions.eq("referencesT.uuid",creditPayment.getUuid()));
        criteria.add(Restrictions.eq("credit.class",Credit.class));
        criteria.addOrder(Order.desc("audit.createdOn"));
        credit = criteria.list();
        return credit;
    }

    @Override
    public List<CreditSalePayment> getPaymentsOld(Credit credit, CreditSalePayment creditPayment) {
        Session session = this.entityManager.unwrap(Session.class);
        User owner = this.getOwner();
        List<CreditSalePayment> creditSalePayment = null;
        Criteria criteria = session.createCriteria(CreditSalePayment.class);
        criteria.createAlias("referencesFrom","referencesFrom");
        criteria.add(Restrictions.eq("owner", owner));
        criteria.add(Restrictions.eq("referencesFrom.uuid",credit.getUuid()));
        criteria.add(Restrictions.gt("audit.createdOn",creditPayment.getAudit().getCreatedOn()));
        criteria.addOrder(Order.desc("audit.createdOn"));
        creditSalePayment = criteria.list();
        return creditSalePayment;
    }

    @Override
    public List<SaleListDTO> searchByFolio(Enterprise enterprise, String folio) {
        User owner = this.getOwner();
        Session session = this.entityManager.unwrap(Session.class);
        ProjectionList list = Projections.projectionList().add(Projections.property("uuid").as("uuid")).add(Projections.property("status").as("status"))
                .add(Projections.property("folio").as("folio")).add(Projections.property("audit.createdOn").as("createdOn")).add(Projections.property("place.name").as("placeName"))
                .add(Projections.property("receiver.name").as("clientName")).add(Projections.property("receiver.email").as("clientEmail"))
                .add(Projections.property("taxPayerCode.code").as("clientCode")).add(Projections.property("receiver.uuid").as("clientUuid"))
                .add(Projections.property("total").as("total"));

        Criteria criteria = session.createCriteria(Credit.class);
        // The inner join on the audit creator drops credits that have no createdBy, while place,
        // receiver and taxPayerCode use outer joins so that missing values come through as nulls.
        criteria.createAlias("audit.createdBy", "createdBy", JoinType.INNER_JOIN);
        criteria.createAlias("place", "place", JoinType.LEFT_OUTER_JOIN);
        criteria.createAlias("receiver", "receiver", JoinType.LEFT_OUTER_JOIN);
        criteria.createAlias("taxPayerCode", "taxPayerCode", JoinType.LEFT_OUTER_JOIN);
        criteria.createAlias("owner", "owner");

        criteria.add(Restrictions.ilike("folio", folio, MatchMode.ANYWHERE));
        criteria.add(Restrictions.eq("owner.uuid", owner.getUuid()));
        criteria.add(Restrictions.eq("enterprise", enterprise));
        criteria.setProjection(list);
        criteria.setResultTransformer(new AliasToBeanResultTransformer(SaleListDTO.class));
        criteria.addOrder(Order.desc("audit.createdOn"));
        criteria.setMaxResults(20);
        List<SaleListDTO> sales = criteria.list();
        if (sales != null && !sales.isEmpty()) {
            // Runs one extra query per returned sale, so up to 20 more queries, to find a valid
            // type-I invoice that references the sale.
            for (SaleListDTO op : sales) {
                criteria = session.createCriteria(Invoice.class).createAlias("referencesFrom", "referencesFroms", JoinType.LEFT_OUTER_JOIN).createAlias("referencesFroms.referencesFrom", "referencesFrom", JoinType.LEFT_OUTER_JOIN).add(Restrictions.eq("referencesFroms.isValid", true)).add(Restrictions.eq("referencesFrom.uuid", op.getUuid())).add(Restrictions.eq("receiptType", CTipoDeComprobante.I)).setProjection(Projections.projectionList().add(Projections.property("uuid").as("uuid")).add(Projections.property("status").as("status"))).setMaxResults(1).setResultTransformer(new AliasToBeanResultTransformer(Invoice.class));
                Invoice invoice = (Invoice) criteria.uniqueResult();
                if (invoice != null) {
                    op.setInvoiceStatus(invoice.getStatus());
                    op.setInvoiceUuid(invoice.getUuid());
                } else {
                    // When no such invoice exists, the DTO is marked CLOSE and its invoice UUID
                    // stays unset.
                    op.setInvoiceStatus(OperationStatus.CLOSE);
                }
            }
            return sales;
        } else {
            return new ArrayList();
        }
    }

    @Override
    public Boolean searchForPartiality(BigDecimal partiality, UUID credit){
        Session session = this.entityManager.unwrap(Session.class);
        Criteria c = session.createCriteria(OperationReferences.class)
                .createAlias("referencesFrom","from")
                .createAlias("referencesTo","to").add(Restrictions.eq("from.uuid", credit))
                .add(Restrictions.eq("to.partiality", partiality))
                .add(Restrictions.eq("isValid",true));
        List<OperationReferences> o = c.list();
        if(!o.isEmpty()){
            return true;
        }
        return false;
    }

}
