/*
 * Manages register cash-outs: per-register partial sessions that are opened, closed and reported,
 * and global day closes that gather a place's closed partials into one record. Simple create, read
 * and delete calls go through CashOutRepository. Almost every other method unwraps the
 * EntityManager to a Hibernate Session and builds Criteria queries, often reusing one Criteria
 * first for an aggregate and then for an entity or DTO list; resetCriteriaProjections makes that
 * reuse work. Opening goes through saveCashOut, which refuses a second open cash-out per register
 * and owner. Closing through closeCashOut stores totals and missing or surplus amounts, and the
 * global, corte X and PDF builders read those stored values back beside freshly summed sales,
 * credit payments and invoice folios.
 */
package io.tellevan.UltimatePOS.service.impl;

import io.tellevan.UltimatePOS.discount.domain.DiscountItem;
import io.tellevan.UltimatePOS.domain.Account;
import io.tellevan.UltimatePOS.domain.CashOrder;
import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.CashoutStatus;
import io.tellevan.UltimatePOS.domain.CashoutType;
import io.tellevan.UltimatePOS.domain.CheckTypeOfService;
import io.tellevan.UltimatePOS.domain.CloseCashOut;
import io.tellevan.UltimatePOS.domain.Config;
import io.tellevan.UltimatePOS.domain.Credit;
import io.tellevan.UltimatePOS.domain.CreditSalePayment;
import io.tellevan.UltimatePOS.domain.Deposit;
import io.tellevan.UltimatePOS.domain.Invoice;
import io.tellevan.UltimatePOS.domain.OperationItem;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.PaymentMethodsDescription;
import io.tellevan.UltimatePOS.domain.Sale;
import io.tellevan.UltimatePOS.domain.WaySaleItem;
import io.tellevan.UltimatePOS.domain.Withdrawal;
import io.tellevan.UltimatePOS.domain.dto.CashOut.CashOutDTO;
import io.tellevan.UltimatePOS.domain.dto.CashOut.CashOutPaginationDTO;
import io.tellevan.UltimatePOS.domain.dto.CashOut.CloseCahsOutShowDTO;
import io.tellevan.UltimatePOS.domain.dto.CashOut.CloseCashOutDTO;
import io.tellevan.UltimatePOS.domain.dto.CashOut.CloseCashOutPMLDTO;
import io.tellevan.UltimatePOS.domain.dto.CashOut.GlobalCashOutDTO;
import io.tellevan.UltimatePOS.domain.dto.CashOut.GlobalCashOutTotalDTO;
import io.tellevan.UltimatePOS.domain.dto.CashOut.PartialCashOutDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.CashOutMovementDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.StatusCount;
import io.tellevan.UltimatePOS.messages.domain.MessageAction;
import io.tellevan.UltimatePOS.messages.service.MessageCreatorService;
import io.tellevan.UltimatePOS.repository.CashOutRepository;
import io.tellevan.UltimatePOS.service.CashOutService;
import io.tellevan.UltimatePOS.service.ConfigService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Register;
import io.tellevan.UltimatePOS.user.domain.User;
import io.tellevan.UltimatePOS.util.PagePos;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.AliasToBeanResultTransformer;
import org.hibernate.transform.Transformers;
import org.hibernate.type.BigDecimalType;
import org.hibernate.type.DoubleType;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Extends BaseServiceImpl, which supplies getOwner() and the userService used when closing; most
 * queries here are scoped to that owner, or to a place or register taken from the arguments.
 */
@Service
public class CashOutServiceImpl extends BaseServiceImpl implements CashOutService {

	/**
	 * Logs cash-out lookups that find nothing, leftover counted payment methods in the corte X
	 * report, and progress while forwarding.
	 */
	private static Logger logger = LoggerFactory.getLogger(CashOutServiceImpl.class.getName());
	/**
	 * Injected field rather than a setter; nearly every method unwraps it to a Hibernate Session
	 * so the legacy Criteria API can run inside the current transaction's persistence context.
	 */
	@Autowired
	private EntityManager em;

	private CashOutRepository cashOutRepository;
	private ConfigService configService;
	private MessageCreatorService messageCreatorService;

	@Autowired
	public void setConfigService(ConfigService configService) {
		this.configService = configService;
	}

	@Autowired
	public void setCashOutRepository(CashOutRepository cashOutRepository) {
		this.cashOutRepository = cashOutRepository;
	}

	@Autowired
	public void setMessageCreatorService(MessageCreatorService messageCreatorService) {
		this.messageCreatorService = messageCreatorService;
	}

	/**
	 * Returns null rather than throwing when no row matches; a string that is not a valid UUID
	 * makes UUID.fromString throw IllegalArgumentException before any query runs.
	 */
	@Override
	public CashOut getCashOut(String uuid) {
		return cashOutRepository.findById(UUID.fromString(uuid)).orElse(null);
	}

	/**
	 * Opens a cash-out, and returns null instead of saving when the register already has an OPEN
	 * cash-out for the current owner. Because the open check finds the record itself, an already
	 * open cash-out can't be updated through here; saveThisCashOut and saveObjectFromMessage save
	 * without the check.
	 */
	@Override
	@Transactional
	public CashOut saveCashOut(CashOut cashOut) {

		// The UUID is assigned before saving so the reload query below can filter on it; a
		// caller-supplied UUID is kept.
		if (cashOut.getUuid() == null) {
			cashOut.setUuid(UUID.randomUUID());
		}

		// getCurrentCashOut returns null for a null register, so a cash-out without a register
		// always passes this check and is saved.
		CashOut currentCashOut = getCurrentCashOut(cashOut.getRegister());

		if (currentCashOut == null) {

			// The current owner is filled in only when the caller left it empty; an explicitly set
			// owner is kept.
			User owner = this.getOwner();

			if (cashOut.getOwner() == null) {
				cashOut.setOwner(owner);
			}

			// The repository returns the persisted instance, whose UUID is then used for the
			// reload.
			cashOut = cashOutRepository.save(cashOut);

			Session session = em.unwrap(Session.class);

			// Reloads the saved row with left outer joins on every association, so a cash-out
			// lacking a general cash-out, supervisor or cashier still yields a row instead of
			// being dropped by an inner join.
			Criteria criteria = session.createCriteria(CashOut.class)
					.createAlias("generalCashOut", "generalCashOut", JoinType.LEFT_OUTER_JOIN)
					.createAlias("register", "register", JoinType.LEFT_OUTER_JOIN)
					.createAlias("cashier", "cashier", JoinType.LEFT_OUTER_JOIN)
					.createAlias("supervisorOpen", "supervisorOpen", JoinType.LEFT_OUTER_JOIN)
					.createAlias("supervisorClose", "supervisorClose", JoinType.LEFT_OUTER_JOIN)
					.createAlias("owner", "owner", JoinType.LEFT_OUTER_JOIN).add(Restrictions.eq("uuid", cashOut.getUuid()));
			cashOut = (CashOut) criteria.uniqueResult();
			return cashOut;
		} else {
			// null tells the caller that an open cash-out already exists for this register and
			// owner, so nothing was saved.
			return null;
		}
	}

	@Override
	public void delteCashOut(String uuid) {
		// Deletes by id through the repository; a malformed UUID string throws before the delete.
		cashOutRepository.deleteById(UUID.fromString(uuid));
	}

	@Override
	public Iterable<CashOut> getAll() {
		// Lists only cash-outs of the current owner, with no status or type filter.
		User owner = this.getOwner();
		return cashOutRepository.findByOwner(owner);
	}

	/**
	 * Closes a partial cash-out. It copies end date, final amount and status from the DTO, sets
	 * the closing supervisor, recomputes sales, deposits, withdrawals and tips, and derives
	 * missing or surplus from the counted final amount against the expected one. It saves the
	 * entity, then returns a map holding a read-only DTO, per-method sale payments, vouchers, the
	 * entity, the tip sum, and per-method counted-versus-expected rows built from the counted
	 * amounts in close.
	 */
	@Override
	@Transactional
	public Map<String, Object> closeCashOut(CloseCahsOutShowDTO cashOut, CloseCashOut close) {

		Session session = em.unwrap(Session.class);

		// Loads the managed entity by UUID with the register joined; the register is needed below
		// to filter open voucher payments.
		Criteria criteria = session.createCriteria(CashOut.class)
				.createAlias("register", "register", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("uuid", cashOut.getUuid()));

		CashOut cashOutClose = (CashOut) criteria.uniqueResult();
		// An unknown UUID is logged and answered with null, before any field is changed or any
		// other query runs.
		if (cashOutClose == null) {
			logger.error("No se encontro el CashOut con uuid <" + cashOut.getUuid().toString() + ">");
			return null;
		}

			cashOutClose.setEndDate(cashOut.getEndDate());
			cashOutClose.setFinalAmount(cashOut.getFinalAmount());
			cashOutClose.setStatus(cashOut.getStatus());

			// The DTO carries the closing supervisor as a UUID; it is turned into a string and
			// resolved to a User through the inherited userService.
			User supervisor = userService.getById(cashOut.getSupervisorClose().toString());
			cashOutClose.setSupervisorClose(supervisor);

			// These four statuses define which sales count toward this close; SPEC_CANCELLATION is
			// included here, while getTotalCash and the PDF reports use only the first three.
			List<OperationStatus> statusList = new ArrayList<>();
			statusList.add(OperationStatus.CLOSE);
			statusList.add(OperationStatus.STAMPED);
			statusList.add(OperationStatus.STAMPED_ERROR);
			statusList.add(OperationStatus.SPEC_CANCELLATION);
			// Each helper runs a SQL SUM, which gives null when no rows match, so the null-to-zero
			// fallbacks below are needed before any arithmetic.
			BigDecimal totalSale = this.getTotalSales(cashOut, statusList);
			BigDecimal totalDeposit = this.getTotalDeposits(cashOut);
			BigDecimal totalWithdrawal = this.getTotalWithdrawals(cashOut);
			// Groups sales of this cash-out by payment method name and sums amount and tip per
			// method; the same projection list is reused below for the voucher query.
			ProjectionList projList = Projections.projectionList();
			projList.add(Projections.sum("paymentMethods.amount"), "amount");
			projList.add(Projections.sum("paymentMethods.tip"), "tip");
			projList.add(Projections.groupProperty("payment.name"), "name");
			criteria = session.createCriteria(Sale.class).createAlias("paymentMethodsDescriptions", "paymentMethods")
					.createAlias("paymentMethods.paymentMethod", "payment")
					.createAlias("cashOut", "cashOut")
					.setProjection(projList)
					.add(Restrictions.eq("cashOut.uuid", cashOut.getUuid()))
					.add(Restrictions.in("status", statusList))
					.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class));

			// One row per payment method name, for example EFECTIVO with amount 1200 and tip 30,
			// and TARJETA with amount 800 and tip 20.
			List<CloseCashOutPMLDTO> payments = criteria.list();

			// Reuses the same sales criteria with a new projection that puts the per-method tip
			// sum into the amount field, so the tip total can be added up from getAmount.
			ProjectionList tipList = Projections.projectionList();
			tipList.add(Projections.sum("paymentMethods.tip"), "amount");
			tipList.add(Projections.groupProperty("payment.name"), "name");
			List<CloseCashOutPMLDTO> tips =criteria
					.setProjection(tipList)
					.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class)).list();

			// Vouchers are OPEN credit sale payments whose parent operation is a CashOrder on this
			// register; there is no cash-out or date filter, so every open one on the register is
			// included.
			criteria = session.createCriteria(CreditSalePayment.class)
					.createAlias("paymentMethodsDescriptions", "paymentMethods")
					.createAlias("parentOperation", "parentOperation", JoinType.INNER_JOIN)
					.createAlias("paymentMethods.paymentMethod", "payment")
					.setProjection(projList)
					.add(Restrictions.eq("parentOperation.class", CashOrder.class))
					.add(Restrictions.eq("status", OperationStatus.OPEN))
					.add(Restrictions.eq("register", cashOutClose.getRegister()))
					.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class));

			List<CloseCashOutPMLDTO> vauchers = criteria.list();

			// Stored totals are never null after this point, which the expected-amount arithmetic
			// below relies on.
			cashOutClose.setTotalSales((totalSale != null) ? totalSale : BigDecimal.ZERO);
			cashOutClose.setTotalDeposits((totalDeposit != null) ? totalDeposit : BigDecimal.ZERO);
			cashOutClose.setTotalWithdrawals((totalWithdrawal != null) ? totalWithdrawal : BigDecimal.ZERO);

			// Hidratando las propinas
			BigDecimal tipsSum = BigDecimal.ZERO;
			// Adds up the per-method tips and skips null sums; with the example above the result
			// is 30 + 20 = 50.
			if(tips != null && !tips.isEmpty()){
				for (CloseCashOutPMLDTO closeCashOutPMLDTO : tips) {
					if(closeCashOutPMLDTO.getAmount() != null){
						tipsSum = tipsSum.add(closeCashOutPMLDTO.getAmount());
					}
				}
			}

			cashOutClose.setTips(tipsSum);

			// Expected drawer amount is initial + sales - withdrawals + deposits + tips; for
			// example 500 + 2000 - 300 + 100 + 50 = 2350.
			BigDecimal sum = cashOutClose.getInitialAmount().add(cashOutClose.getTotalSales());

			sum = sum.subtract(cashOutClose.getTotalWithdrawals());
			sum = sum.add(cashOutClose.getTotalDeposits());
			sum = sum.add(tipsSum);

			List<CloseCashOutPMLDTO> coPayments = new ArrayList<>();
			// Builds one comparison row per method that had sales: name, the counted amount from
			// close, and in the tip field the counted amount minus the expected amount for that
			// method.
			for (CloseCashOutPMLDTO closeCashOutPMLDTO : payments) {
				// Matches the counted entry by exact payment method name; a method that had sales
				// but was not counted is treated as counted 0.
				PaymentMethodsDescription payment = close.getPaymentMethodsDescriptions().stream().
						filter($ -> $.getPaymentMethod().getName().equals(closeCashOutPMLDTO.getName())).findFirst().orElse(null);

				BigDecimal forPayment = BigDecimal.ZERO;

				// Only the method named EFECTIVO also takes the opening amount and cash movements:
				// amount 1200 + tip 30 + initial 500 + deposits 100 - withdrawals 300 = 1530.
				if(closeCashOutPMLDTO.getName().toUpperCase().equals("EFECTIVO")){
					forPayment = closeCashOutPMLDTO.getAmount().add(closeCashOutPMLDTO.getTip()).add(cashOutClose.getInitialAmount())
							.add(cashOutClose.getTotalDeposits()).subtract(cashOutClose.getTotalWithdrawals());
				}else{
					forPayment = closeCashOutPMLDTO.getAmount();
					if(closeCashOutPMLDTO.getTip() != null){
						forPayment = forPayment.add(closeCashOutPMLDTO.getTip());
					}
				}

				CloseCashOutPMLDTO data = new CloseCashOutPMLDTO();
				data.setName(closeCashOutPMLDTO.getName());
				if(payment == null){
					data.setAmount(BigDecimal.ZERO);
				}else{
					data.setAmount(payment.getAmount());
				}

				// A negative value means less was counted than expected: EFECTIVO counted at 1500
				// against 1530 stores -30.
				data.setTip(data.getAmount().subtract(forPayment));
				coPayments.add(data);
			}

			// The zero-scaled starting values survive only for whichever of missing or surplus is
			// not set below, so the unused one is stored as 0.00.
			BigDecimal diff = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
			BigDecimal missing = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
			BigDecimal surplus = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);

			// Difference between counted final amount and expected sum; for example 2300 - 2350 =
			// -50.
			diff = cashOutClose.getFinalAmount().subtract(sum);

			// A zero difference takes this branch and records a surplus of 0, so missing and
			// surplus are never both non-zero.
			if (diff.compareTo(BigDecimal.ZERO) >= 0) {
				surplus = diff;
			} else {
				// Negates the shortfall so missing is stored as a positive number: -50 becomes 50.
				missing = diff.multiply(new BigDecimal(-1));
			}

			cashOutClose.setMissing(missing);
			cashOutClose.setSurplus(surplus);

			// Writes the closed state back through the Session; the entity was loaded in this
			// session, so the change is flushed with the transaction.
			session.update(cashOutClose);

			// Reads the just-closed cash-out back as a CloseCashOutDTO projection, adding cashier
			// and closing supervisor names; the outer joins keep the row when either user is
			// missing.
			ProjectionList projListHidrated = Projections.projectionList();
			projListHidrated.add(Projections.property("uuid").as("uuid"));
			projListHidrated.add(Projections.property("startDate").as("startDate"));
			projListHidrated.add(Projections.property("endDate").as("endDate"));
			projListHidrated.add(Projections.property("initialAmount").as("initialAmount"));
			projListHidrated.add(Projections.property("finalAmount").as("finalAmount"));
			projListHidrated.add(Projections.property("totalSales").as("totalSales"));
			projListHidrated.add(Projections.property("totalDeposits").as("totalDeposits"));
			projListHidrated.add(Projections.property("totalWithdrawals").as("totalWithdrawals"));
			projListHidrated.add(Projections.property("missing").as("missing"));
			projListHidrated.add(Projections.property("surplus").as("surplus"));
			projListHidrated.add(Projections.property("status").as("status"));
			projListHidrated.add(Projections.property("cashier.userName").as("casherUserName"));
			projListHidrated.add(Projections.property("supervisorClose.uuid").as("supervisorCloseUUID"));
			projListHidrated.add(Projections.property("supervisorClose.userName").as("supervisorCloseUserName"));
			UUID uuid = cashOutClose.getUuid();
			Criteria criteriaHidrated = session.createCriteria(CashOut.class)
					.createAlias("cashier", "cashier", JoinType.LEFT_OUTER_JOIN)
					.createAlias("supervisorClose", "supervisorClose", JoinType.LEFT_OUTER_JOIN)
					.add(Restrictions.eq("uuid", uuid)).setProjection(projListHidrated)
					.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutDTO.class));
			// Read-only because the result is only a DTO for the response and needs no dirty
			// checking.
			criteriaHidrated.setReadOnly(true);
			CloseCashOutDTO cashOutDTO = (CloseCashOutDTO) criteriaHidrated.uniqueResult();

			// Callers read these exact keys; generatePartialPDF and the corte X report use the key
			// coPayment, while this method uses coPayments.
			Map<String, Object> response = new HashMap<>();
			response.put("cashOutDTO", cashOutDTO);
			response.put("payments", payments);
			response.put("vauchers", vauchers);
			response.put("cashOutClose", cashOutClose);
			response.put("tips", tipsSum);
			response.put("coPayments", coPayments);

			return response;

	}

	@Override
	@Transactional
	public BigDecimal getTotalSales(CloseCahsOutShowDTO cashOut, List<OperationStatus> statusList) {

		Session session = em.unwrap(Session.class);
		BigDecimal totalSale = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
		totalSale = (BigDecimal) session.createCriteria(Sale.class)
				.createAlias("cashOut", "cashOut")
				.setProjection(Projections.sum("total"))
				.add(Restrictions.in("status", statusList))
				.add(Restrictions.eq("cashOut.uuid", cashOut.getUuid())).uniqueResult();

		return totalSale;
	}

	@Override
	@Transactional
	public BigDecimal getTotalDeposits(CloseCahsOutShowDTO cashOut) {

		Session session = em.unwrap(Session.class);
		BigDecimal totalSale = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
		totalSale = (BigDecimal) session.createCriteria(Deposit.class)
				.createAlias("cashOut", "cashOut")
				.setProjection(Projections.sum("varBigDecimal1"))
				.add(Restrictions.eq("cashOut.uuid", cashOut.getUuid())).uniqueResult();

		return totalSale;
	}

	@Override
	@Transactional
	public BigDecimal getTotalWithdrawals(CloseCahsOutShowDTO cashOut) {

		Session session = em.unwrap(Session.class);
		BigDecimal totalSale = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
		totalSale = (BigDecimal) session.createCriteria(Withdrawal.class)
				.createAlias("cashOut", "cashOut")
				.setProjection(Projections.sum("varBigDecimal1"))
				.add(Restrictions.eq("cashOut.uuid", cashOut.getUuid())).uniqueResult();

		return totalSale;

	}

	@Override
	@Transactional
	public CashOut getCurrentCashOut(Register register) {

		CashOut current = null;

		if (register != null) {

			Session session = em.unwrap(Session.class);

			Criteria criteria = session.createCriteria(CashOut.class)
					.createAlias("register", "register", JoinType.LEFT_OUTER_JOIN)
					.add(Restrictions.eq("register.uuid", register.getUuid()))
					.add(Restrictions.eq("status", CashoutStatus.OPEN)).add(Restrictions.eq("owner", getOwner()))
					.setProjection(Projections.property("uuid").as("uuid"))
					.setResultTransformer(new AliasToBeanResultTransformer(CashOut.class));

			current = (CashOut) criteria.uniqueResult();
		}

		return current;

	}

	/**
	 * Reads through the repository, then touches the sales collection while the transaction is
	 * open so it is loaded and can be read after the method returns.
	 */
	@Override
	@Transactional
	public Optional<CashOut> get(String id) {
		Optional<CashOut> cashout = this.cashOutRepository.findById(UUID.fromString(id));
		if(cashout.isPresent()){
			cashout.get().getSales().size();
		}
		return cashout;
	}

	/**
	 * Same deletion as delteCashOut, exposed under the generic service name.
	 */
	@Override
	public void delete(String id) {
		this.cashOutRepository.deleteById(UUID.fromString(id));
	}

	/**
	 * Routes the generic save through saveCashOut, so the same open-cash-out rule applies: it
	 * returns null when the entity's register already has an open cash-out for the owner.
	 */
	@Override
	@Transactional
	public CashOut save(CashOut entity) {
		return this.saveCashOut(entity);
	}

	/**
	 * Saves the cash-out exactly as received, with no UUID assignment, owner default or open
	 * check.
	 */
	@Override
	public CashOut saveObjectFromMessage(CashOut cashOut) {
		return cashOutRepository.save(cashOut);
	}

	/**
	 * Derived repository query on the register's place and the cash-out status.
	 */
	@Override
	public List<CashOut> getCashOutForPlace(Place place, CashoutStatus status) {
		return cashOutRepository.findByRegister_PlaceAndStatus(place, status);
	}

	/**
	 * Builds a global close for a place from every CLOSED PARTIAL cash-out not yet linked to a
	 * global, whatever its date. It stores their summed totals on global, attaches them as
	 * children, and sets the global start to the earliest child start. It then computes a payment
	 * breakdown that adds credit payments made between the global's start and end dates, plus
	 * credit, stamped-sale and closed-sale totals and invoice folios. Returns the global entity,
	 * the report DTO and a list of children.
	 */
	@Override
	@Transactional
	public Map<String, Object> generateGlobal(CashOut global, Place place) {

		// The first save gives global an id before children are attached; it goes through
		// saveCashOut, so it depends on the same open-cash-out check.
		global = save(global);

		GlobalCashOutDTO info = new GlobalCashOutDTO();

		Session session = em.unwrap(Session.class);

		ProjectionList projList = Projections.projectionList();
		projList.add(Projections.sum("totalSales"), "totalSale");
		projList.add(Projections.sum("missing"), "totalMissing");
		projList.add(Projections.sum("totalDeposits"), "totalDeposit");
		projList.add(Projections.sum("totalWithdrawals"), "totalWithdrawal");
		projList.add(Projections.sum("surplus"), "totalSurplus");
		// SUM without GROUP BY always returns exactly one row, so totales is never null, but each
		// field is null when no partial cash-out matches.
		Criteria criteria = session.createCriteria(CashOut.class).createAlias("register", "register")
				.createAlias("register.place", "place").add(Restrictions.eq("status", CashoutStatus.CLOSED))
				.add(Restrictions.eq("type", CashoutType.PARTIAL)).add(Restrictions.eq("place.uuid", place.getUuid()))
				.add(Restrictions.isNull("generalCashOut")).setProjection(projList)
				.setResultTransformer(new AliasToBeanResultTransformer(GlobalCashOutTotalDTO.class));

		GlobalCashOutTotalDTO totales = (GlobalCashOutTotalDTO) criteria.uniqueResult();
		global.setTotalSales(totales.getTotalSale());
		global.setMissing(totales.getTotalMissing());
		global.setSurplus(totales.getTotalSurplus());
		global.setTotalDeposits(totales.getTotalDeposit());
		global.setTotalWithdrawals(totales.getTotalWithdrawal());

		info.setTotalSale(totales.getTotalSale());
		info.setTotalMissing(totales.getTotalMissing());
		info.setTotalSurplus(totales.getTotalSurplus());
		info.setTotalDeposit(totales.getTotalDeposit());
		info.setTotalWithdrawal(totales.getTotalWithdrawal());
		// global must carry an opening supervisor; its user name is shown in the report.
		info.setSupervisorName(global.getSupervisorOpen().getUserName());

		// Clears the sum projection so the same filters now return CashOut entities.
		resetCriteriaProjections(criteria);

		List<CashOut> childrens = criteria.list();

		List<LocalDateTime> startDates = new ArrayList<>();
		// Each child's start date is collected and the child is handed to
		// global.addPartialCashOut.
		for (CashOut cashout : childrens) {
			startDates.add(cashout.getStartDate());
			global.addPartialCashOut(cashout);
		}

		// Collections.min throws NoSuchElementException on an empty list, so at least one closed
		// unlinked partial must exist; isPossible(Place) checks exactly that condition.
		LocalDateTime startDate = Collections.min(startDates);

		global.setStartDate(startDate);

		ProjectionList childrensList = Projections.projectionList();
		childrensList.add(Projections.property("uuid").as("uuid"));
		childrensList.add(Projections.property("register.name").as("registerName"));
		childrensList.add(Projections.property("startDate").as("startDate"));
		childrensList.add(Projections.property("endDate").as("endDate"));

		// Reuses the same filtered criteria a third time for a child summary ordered by start
		// date; the order stays attached to the criteria from here on.
		criteria.setProjection(childrensList);
		criteria.addOrder(Order.asc("startDate"));
		criteria.setResultTransformer(new AliasToBeanResultTransformer(CloseCahsOutShowDTO.class));

		List<CloseCahsOutShowDTO> cashOutChildren = criteria.list();

		// Subquery giving the UUIDs of the same set of partial cash-outs, so the sale and credit
		// totals below restrict themselves with cashOut IN (subquery).
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CashOut.class)
				.setProjection(Projections.property("uuid")).createAlias("register", "register")
				.createAlias("register.place", "place").add(Restrictions.eq("status", CashoutStatus.CLOSED))
				.add(Restrictions.eq("type", CashoutType.PARTIAL)).add(Restrictions.eq("place.uuid", place.getUuid()))
				.add(Restrictions.isNull("generalCashOut")).addOrder(Order.asc("startDate"));

		ProjectionList projListPayment = Projections.projectionList();
		projListPayment.add(Projections.sum("paymentMethods.amount"), "amount");
		projListPayment.add(Projections.groupProperty("payment.name"), "name");
		// Breakdown statuses here are CLOSE, STAMPED and STAMPED_ERROR, without SPEC_CANCELLATION.
		List<OperationStatus> statusList = new ArrayList<>();
		statusList.add(OperationStatus.CLOSE);
		statusList.add(OperationStatus.STAMPED);
		statusList.add(OperationStatus.STAMPED_ERROR);

		Criteria crit = session.createCriteria(Sale.class)
				.createAlias("paymentMethodsDescriptions", "paymentMethods")
				.createAlias("paymentMethods.paymentMethod", "payment")
				.add(Restrictions.in("status", statusList))
				.setProjection(projListPayment)
				.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class))
				.add(Property.forName("cashOut").in(detachedCriteria));

		List<CloseCashOutPMLDTO> salePayments = crit.list();

		// Info of payments of credits

		statusList.add(OperationStatus.OPEN);
		// Credit sale payments created in [global start, global end) that reference a Credit not
		// in CANCEL status, summed per payment method. The start is the earliest child start set
		// above; the end must come from the caller.
		crit = session.createCriteria(CreditSalePayment.class)
				.createAlias("referencesFrom", "referencesFrom", JoinType.INNER_JOIN)
				.createAlias("paymentMethodsDescriptions", "paymentMethods")
				.createAlias("paymentMethods.paymentMethod", "payment")
				.add(Restrictions.in("status", statusList))
				.add(Restrictions.ge("audit.createdOn", global.getStartDate()))
				.add(Restrictions.lt("audit.createdOn", global.getEndDate()))
				.add(Restrictions.eq("referencesFrom.class", Credit.class))
				.add(Restrictions.ne("referencesFrom.status", OperationStatus.CANCEL))
				.setProjection(projListPayment)
				.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class));
		List<CloseCashOutPMLDTO> listPaymentsCredits = crit.list();

		BigDecimal totalPaymentsCredits = BigDecimal.ZERO;
		// Credit payments are totalled, then each amount is added into the sales row with the same
		// method name. For example, sales EFECTIVO 1000 plus credit EFECTIVO 200 and TARJETA 50
		// give EFECTIVO 1200 and a credit total of 250.
		if (listPaymentsCredits != null && !listPaymentsCredits.isEmpty()) {
			for (CloseCashOutPMLDTO closeCashOutPMLDTO : listPaymentsCredits) {
				totalPaymentsCredits = totalPaymentsCredits.add(closeCashOutPMLDTO.getAmount());
			}

			for (CloseCashOutPMLDTO closeCashOutPMLDTO : salePayments) {
				for (CloseCashOutPMLDTO cashOutPMLDTO : listPaymentsCredits) {
					if (closeCashOutPMLDTO.getName().equals(cashOutPMLDTO.getName())) {
						closeCashOutPMLDTO.setAmount(closeCashOutPMLDTO.getAmount().add(cashOutPMLDTO.getAmount()));
					}
				}
			}
		}

		// The subtotal covers only the breakdown rows, so a credit payment method with no matching
		// sales row counts in the credit total but not here.
		BigDecimal subtotal = BigDecimal.ZERO;

		for (CloseCashOutPMLDTO closeCashOutPMLDTO : salePayments) {
			subtotal = subtotal.add(closeCashOutPMLDTO.getAmount());
		}

		info.setSubtotal(subtotal);
		info.setTotalPaymentCredit(totalPaymentsCredits);
		info.setBreakdown(salePayments);

		// Inicio de credito
		projListPayment = Projections.projectionList();
		projListPayment.add(Projections.sum("total"), "total");
		// Credit.total summed over the child cash-outs; uniqueResult runs twice, once for the null
		// check and once for the value, and null becomes zero.
		criteria = session.createCriteria(Credit.class).setProjection(projListPayment)
				.add(Property.forName("cashOut").in(detachedCriteria));
		BigDecimal totalCredit = criteria.uniqueResult() != null ? (BigDecimal) criteria.uniqueResult() : BigDecimal.ZERO;
		info.setTotalCredit(totalCredit);
		// Fin de credito

		// Inicio de saldo 3er folio
		projListPayment = Projections.projectionList();
		projListPayment.add(Projections.sum("total"), "total");
		statusList = new ArrayList<>();
		statusList.add(OperationStatus.STAMPED);
		statusList.add(OperationStatus.STAMPED_ERROR);
		// Sales with STAMPED or STAMPED_ERROR status in the child cash-outs.
		criteria = session.createCriteria(Sale.class).add(Restrictions.in("status", statusList))
				.setProjection(projListPayment).add(Property.forName("cashOut").in(detachedCriteria));
		BigDecimal totalThirdInvoice = criteria.uniqueResult() != null ? (BigDecimal) criteria.uniqueResult() : BigDecimal.ZERO;
		info.setTotalThirdInvoice(totalThirdInvoice);
		// Fin de saldo 3er folio

		// Inicio de total registrado en global
		projListPayment = Projections.projectionList();
		projListPayment.add(Projections.sum("total"), "total");

		statusList = new ArrayList<>();
		statusList.add(OperationStatus.CLOSE);

		// Sales still in CLOSE status in the child cash-outs.
		criteria = session.createCriteria(Sale.class).add(Restrictions.in("status", statusList))
				.setProjection(projListPayment).add(Property.forName("cashOut").in(detachedCriteria));
		BigDecimal totalGlobalInvoice = criteria.uniqueResult() != null ? (BigDecimal) criteria.uniqueResult() : BigDecimal.ZERO;
		info.setTotalGlobalInvoice(totalGlobalInvoice);
		// Fin de total registrado en global

		// GENARACION DE GLOBALREPORT
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd h:mm a");
		// Saves again so the attached children, start date and totals are persisted; this also
		// passes through saveCashOut.
		global = save(global);
		info.setStartDate(global.getStartDate().format(dtf));
		Map<String, Object> response = new HashMap<>();

		// Invoice folios are looked up by due date within the global's start and end, and the
		// general folio by invoices linked to this global.
		info.setInitialThirdInvoiceFolio(getInitialThirdInvoiceFolio(global));
		info.setLastThirdInvoiceFolio(getLastThirdInvoiceFolio(global));
		info.setGeneralInvoiceFolio(getGeneralInvoiceFolio(global));

		response.put("global", global);
		response.put("info", info);
		response.put("children", cashOutChildren);

		return response;
	}

	/**
	 * Builds a global close for one operation date instead of every pending partial. Any
	 * exception, checked ones included, rolls the transaction back. global must carry a register
	 * with a place, an operation date, start and end dates, and an opening supervisor, since each
	 * is read below and the start date is never set here.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public GlobalCashOutDTO generateGlobal(CashOut global) {

		// Rejects the request when a CLOSED GLOBAL cash-out already exists for the same place and
		// operation date, so one date can't be closed twice.
		if(existGlobal(global.getRegister().getPlace(), global.getOperationDate())){
			throw  new IllegalArgumentException("El día seleccionado ya fue procesado.");
		}
		Session session = em.unwrap(Session.class);
		global = save(global);

		// Filters closed partial cash-outs of the place for the operation date that have no global
		// yet; the same Criteria is reused by the next four steps.
		Criteria criteria = cashOutFromDay(session, global);

		// Runs the sum projection and writes the five totals into global.
		setGeneralInformation(criteria, global);

		// Each reset is needed because the previous step left a projection and transformer on the
		// shared criteria.
		resetCriteriaProjections(criteria);

		// The child summary also adds a start-date order, which remains on the criteria for the
		// entity list that follows.
		List<CloseCahsOutShowDTO> cashOutChildren = infoOfPartialCashOuts(criteria);

		resetCriteriaProjections(criteria);

		// Loads the same partials as entities and hands each to global.addPartialCashOut.
		addPartialCashOutsToGlobalCashout(global, criteria);

		GlobalCashOutDTO info = new GlobalCashOutDTO();
		info.setChilds(cashOutChildren);
		info.setTotalSale(global.getTotalSales());
		info.setTotalMissing(global.getMissing());
		info.setTotalSurplus(global.getSurplus());
		info.setTotalDeposit(global.getTotalDeposits());
		info.setTotalWithdrawal(global.getTotalWithdrawals());
		info.setSupervisorName(global.getSupervisorOpen().getUserName());

		// The sales breakdown is filtered by place and operation date, unlike the Map-returning
		// overload, which filters by the child set.
		List<CloseCashOutPMLDTO> salePaymentMethods = sumByPaymentMethodFromSale(session, global);

		// Credit payments are still chosen by created time between global start and end, and
		// restricted to registers of the same place.
		List<CloseCashOutPMLDTO> creditPaymentMethods = sumByPaymentMethodFromCredit(session, global);

		BigDecimal totalPaymentsCredits = BigDecimal.ZERO;
		if (creditPaymentMethods != null && !creditPaymentMethods.isEmpty()) {

			totalPaymentsCredits =
					creditPaymentMethods.stream().map(CloseCashOutPMLDTO::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);

			// peek mutates each row through updateAmount; collect is the terminal step that makes
			// the stream run, so the same row objects come back with credit amounts added.
			salePaymentMethods = salePaymentMethods.stream().peek(closeCashOutPMLDTO -> updateAmount(creditPaymentMethods,
					closeCashOutPMLDTO)).collect(Collectors.toList());

		}

		// Sum of the updated breakdown rows; a credit-only payment method with no sales row is not
		// part of it.
		BigDecimal subtotal = salePaymentMethods.stream().map(CloseCashOutPMLDTO::getAmount).reduce(BigDecimal.ZERO,
				BigDecimal::add);

		info.setSubtotal(subtotal);
		info.setTotalPaymentCredit(totalPaymentsCredits);
		info.setBreakdown(salePaymentMethods);

		// Inicio de credito
		BigDecimal totalAmountFromCredits = getTotalAmountFromCredits(session, global);
		info.setTotalCredit(totalAmountFromCredits);
		// Fin de credito

		// Inicio de saldo 3er folio
		BigDecimal totalThirdInvoice = getTotalAmountForThirdInvoice(session, global);
		info.setTotalThirdInvoice(totalThirdInvoice);

		// Inicio de total registrado en global
		BigDecimal totalGlobalInvoice = getTotalAmountForGlobalInvoice(session, global);
		info.setTotalGlobalInvoice(totalGlobalInvoice);
		// Fin de total registrado en global

		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd h:mm a");
		// Second save persists the attached children and totals; the start date must already be
		// set, because it is formatted right after.
		global = save(global);
		info.setStartDate(global.getStartDate().format(dtf));

		info.setInitialThirdInvoiceFolio(getInitialThirdInvoiceFolio(global));
		info.setLastThirdInvoiceFolio(getLastThirdInvoiceFolio(global));

		// The saved global's UUID is returned so a caller can later rebuild this report with
		// generateGlobalReport or generateGlobalPDF.
		info.setCashOut(global.getUuid());

		return info;
	}

	/**
	 * Este metodo genera el global report
	 * @param global Objeto que contiene los resultados
	 * @return objeto con el global report
	 */
	@Override
	@Transactional
	public GlobalCashOutDTO generateGlobalReport(CashOut global) {

		Session session = em.unwrap(Session.class);

		// Reloads the stored global by UUID with the opening supervisor joined; only the UUID of
		// the argument is used.
		Criteria criteria = session.createCriteria(CashOut.class)
				.createAlias("supervisorOpen", "supervisorOpen", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("uuid", global.getUuid())).setMaxResults(1);

		global = (CashOut) criteria.uniqueResult();

		// A missing global is reported with an exception carrying a user-facing message.
		if(global == null){
			throw  new IllegalArgumentException("No fue posible localizar el cierre de día.");
		}

		// Totals come from the values stored when the global was generated, while the breakdowns
		// below are recomputed from current sales, credits and invoices for the global's place and
		// operation date.
		GlobalCashOutDTO info = new GlobalCashOutDTO();
		info.setTotalSale(global.getTotalSales());
		info.setTotalMissing(global.getMissing());
		info.setTotalSurplus(global.getSurplus());
		info.setTotalDeposit(global.getTotalDeposits());
		info.setTotalWithdrawal(global.getTotalWithdrawals());
		info.setSupervisorName(global.getSupervisorOpen().getUserName());

		List<CloseCashOutPMLDTO> salePaymentMethods = sumByPaymentMethodFromSale(session, global);

		List<CloseCashOutPMLDTO> creditPaymentMethods = sumByPaymentMethodFromCredit(session, global);

		BigDecimal totalPaymentsCredits = BigDecimal.ZERO;
		// Same merge as in generateGlobal: the credit total is summed, then each sales row gets
		// the credit amounts with its method name added.
		if (creditPaymentMethods != null && !creditPaymentMethods.isEmpty()) {

			totalPaymentsCredits =
					creditPaymentMethods.stream().map(CloseCashOutPMLDTO::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);

			salePaymentMethods = salePaymentMethods.stream().peek(closeCashOutPMLDTO -> updateAmount(creditPaymentMethods,
					closeCashOutPMLDTO)).collect(Collectors.toList());

		}

		BigDecimal subtotal = salePaymentMethods.stream().map(CloseCashOutPMLDTO::getAmount).reduce(BigDecimal.ZERO,
				BigDecimal::add);

		info.setSubtotal(subtotal);
		info.setTotalPaymentCredit(totalPaymentsCredits);
		info.setBreakdown(salePaymentMethods);

		// Inicio de credito
		BigDecimal totalAmountFromCredits = getTotalAmountFromCredits(session, global);
		info.setTotalCredit(totalAmountFromCredits);
		// Fin de credito

		// Inicio de saldo 3er folio
		BigDecimal totalThirdInvoice = getTotalAmountForThirdInvoice(session, global);
		info.setTotalThirdInvoice(totalThirdInvoice);

		// Inicio de total registrado en global
		BigDecimal totalGlobalInvoice = getTotalAmountForGlobalInvoice(session, global);
		info.setTotalGlobalInvoice(totalGlobalInvoice);
		// Fin de total registrado en global

		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd h:mm a");
		// Only the stored start date is formatted; unlike generateGlobal nothing is saved here.
		info.setStartDate(global.getStartDate().format(dtf));

		info.setInitialThirdInvoiceFolio(getInitialThirdInvoiceFolio(global));
		info.setLastThirdInvoiceFolio(getLastThirdInvoiceFolio(global));

		info.setGeneralInvoiceFolio(getGeneralInvoiceFolio(global));
		return info;
	}

	/**
	 * Sum of non-cancelled Sale.total for the global's place and operation date where isStamped is
	 * false; null from an empty SUM becomes zero.
	 */
	private BigDecimal getTotalAmountForGlobalInvoice(Session session, CashOut global) {
		Criteria criteria = restrictToPlaceOfGlobal(session.createCriteria(Sale.class), global)
				.add(Restrictions.ne("status", OperationStatus.CANCEL))
				.add(Restrictions.eq("operationDate", global.getOperationDate()))
				.add(Restrictions.eq("isStamped", Boolean.FALSE))
				.setProjection(Projections.projectionList().add(Projections.sum("total"), "total"));

		BigDecimal sum = (BigDecimal) criteria.uniqueResult();
		return sum != null ? sum : BigDecimal.ZERO;
	}

	/**
	 * Same sum as the previous method but where isStamped is true, giving the amount that already
	 * carries its own invoice.
	 */
	private BigDecimal getTotalAmountForThirdInvoice(Session session, CashOut global) {
		Criteria criteria = restrictToPlaceOfGlobal(session.createCriteria(Sale.class), global)
				.add(Restrictions.ne("status", OperationStatus.CANCEL))
				.add(Restrictions.eq("operationDate", global.getOperationDate()))
				.add(Restrictions.eq("isStamped", Boolean.TRUE))
				.setProjection(Projections.projectionList().add(Projections.sum("total"), "total"));

		BigDecimal sum = (BigDecimal) criteria.uniqueResult();
		return sum != null ? sum : BigDecimal.ZERO;
	}

	/**
	 * Adds a place filter through the sale's cash-out register. The alias names are fixed, so it
	 * may be applied once per Criteria, and the caller must not create the same alias names
	 * itself.
	 */
	private Criteria restrictToPlaceOfGlobal(Criteria criteria, CashOut global) {
		return criteria.createAlias("cashOut", "cashOutPlace")
				.createAlias("cashOutPlace.register", "registerPlace")
				.add(Restrictions.eq("registerPlace.place", global.getRegister().getPlace()));
	}

	/**
	 * Credit.total summed for the global's place and operation date, with null turned into zero.
	 */
	private BigDecimal getTotalAmountFromCredits(Session session, CashOut global) {
		Criteria criteria = restrictToPlaceOfGlobal(session.createCriteria(Credit.class), global)
				.setProjection(Projections.projectionList().add(Projections.sum("total"), "total"))
				.add(Restrictions.eq("operationDate", global.getOperationDate()));

		BigDecimal sum = (BigDecimal) criteria.uniqueResult();
		return sum != null ? sum : BigDecimal.ZERO;
	}

	/**
	 * Adds every credit row whose name equals the row's name; for example EFECTIVO 1000 with
	 * credit rows EFECTIVO 200 and EFECTIVO 30 ends as 1230, and no match adds zero.
	 */
	private void updateAmount(List<CloseCashOutPMLDTO> listPaymentsCredits, CloseCashOutPMLDTO closeCashOutPMLDTO) {
		BigDecimal value = listPaymentsCredits.stream()
				.filter($ -> $.getName().equals(closeCashOutPMLDTO.getName())).map(CloseCashOutPMLDTO::getAmount)
				.reduce(BigDecimal.ZERO, BigDecimal::add);

		closeCashOutPMLDTO.setAmount(closeCashOutPMLDTO.getAmount().add(value));
	}

	/**
	 * Credit sale payments in CLOSE, STAMPED, STAMPED_ERROR or OPEN status, created in [start,
	 * end), whose register belongs to the global's place, summed per payment method. The payment
	 * must reach a non-cancelled Credit through two reference hops: payment, to its reference, to
	 * that reference's referencesFrom.
	 */
	private List<CloseCashOutPMLDTO> sumByPaymentMethodFromCredit(Session session, CashOut global) {
		List<OperationStatus> statusList = new ArrayList<>();
		statusList.add(OperationStatus.CLOSE);
		statusList.add(OperationStatus.STAMPED);
		statusList.add(OperationStatus.STAMPED_ERROR);
		statusList.add(OperationStatus.OPEN);

		ProjectionList projListPayment = Projections.projectionList()
				.add(Projections.sum("paymentMethods.amount"), "amount")
				.add(Projections.groupProperty("payment.name"), "name");


		Criteria criteria = session.createCriteria(CreditSalePayment.class)
				.createAlias("referencesFrom", "references", JoinType.INNER_JOIN)
				.createAlias("references.referencesFrom", "referencesCredit", JoinType.INNER_JOIN)
				.createAlias("paymentMethodsDescriptions", "paymentMethods")
				.createAlias("paymentMethods.paymentMethod", "payment")
				.add(Restrictions.in("status", statusList))
				.add(Restrictions.ge("audit.createdOn", global.getStartDate()))
				.add(Restrictions.lt("audit.createdOn", global.getEndDate()))
				.createAlias("register", "registerPlace")
				.add(Restrictions.eq("registerPlace.place", global.getRegister().getPlace()))
				.add(Restrictions.eq("referencesCredit.class", Credit.class))
				.add(Restrictions.ne("referencesCredit.status", OperationStatus.CANCEL))
				.setProjection(projListPayment)
				.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class));

		return criteria.list();
	}

	/**
	 * Per-method sums of sale payments for the global's place and operation date, in CLOSE,
	 * STAMPED or STAMPED_ERROR status.
	 */
	private List<CloseCashOutPMLDTO> sumByPaymentMethodFromSale(Session session, CashOut global) {

		ProjectionList projListPayment = Projections.projectionList()
				.add(Projections.sum("paymentMethods.amount"), "amount")
				.add(Projections.groupProperty("payment.name"), "name");

		List<OperationStatus> statusList = new ArrayList<>();
		statusList.add(OperationStatus.CLOSE);
		statusList.add(OperationStatus.STAMPED);
		statusList.add(OperationStatus.STAMPED_ERROR);

		Criteria crit = restrictToPlaceOfGlobal(session.createCriteria(Sale.class), global)
				.createAlias("paymentMethodsDescriptions", "paymentMethods")
				.createAlias("paymentMethods.paymentMethod", "payment")
				.add(Restrictions.in("status", statusList))
				.add(Restrictions.eq("operationDate", global.getOperationDate()))
				.setProjection(projListPayment)
				.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class));
		return crit.list();
	}

	/**
	 * Mutates the given Criteria: sets the child summary projection and a start-date order that
	 * stays on it afterwards.
	 */
	private List<CloseCahsOutShowDTO> infoOfPartialCashOuts(Criteria criteria) {
		ProjectionList childrensList = Projections.projectionList()
				.add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("register.name").as("registerName"))
				.add(Projections.property("startDate").as("startDate"))
				.add(Projections.property("endDate").as("endDate"));

		criteria.setProjection(childrensList);
		criteria.setResultTransformer(new AliasToBeanResultTransformer(CloseCahsOutShowDTO.class));
		criteria.addOrder(Order.asc("startDate"));

		return criteria.list();
	}

	/**
	 * The Criteria must already be reset to return entities, otherwise list() would give
	 * projection rows instead of CashOut objects.
	 */
	private void addPartialCashOutsToGlobalCashout(CashOut global, Criteria criteria) {
		List<CashOut> childrens = criteria.list();
		for (CashOut cashout : childrens) {
			global.addPartialCashOut(cashout);
		}
	}


	/**
	 * setProjection also switches the result transformer to projection mode, so ROOT_ENTITY has to
	 * be restored for list() to return entities again.
	 */
	private void resetCriteriaProjections(Criteria criteria) {
		criteria.setProjection(null);
		criteria.setResultTransformer(Criteria.ROOT_ENTITY);
	}

	/**
	 * Closed partial cash-outs of the global's place and operation date that are not yet linked to
	 * any global.
	 */
	private Criteria cashOutFromDay(Session session, CashOut global) {
		return session.createCriteria(CashOut.class)
				.createAlias("register", "register")
				.createAlias("register.place", "place")
				.add(Restrictions.eq("status", CashoutStatus.CLOSED))
				.add(Restrictions.eq("type", CashoutType.PARTIAL))
				.add(Restrictions.eq("place.uuid", global.getRegister()
						.getPlace()
						.getUuid()))
				.add(Restrictions.eq("operationDate", global.getOperationDate()))
				.add(Restrictions.isNull("generalCashOut"));
	}

	/**
	 * The five sums use .as aliases matching GlobalCashOutTotalDTO properties; without matching
	 * partials each sum is null and null is copied into global.
	 */
	private void setGeneralInformation(Criteria criteria, CashOut global) {
		ProjectionList projList = Projections.projectionList();
		projList.add(Projections.sum("totalSales")
				.as("totalSale"));
		projList.add(Projections.sum("missing")
				.as("totalMissing"));
		projList.add(Projections.sum("totalDeposits")
				.as("totalDeposit"));
		projList.add(Projections.sum("totalWithdrawals")
				.as("totalWithdrawal"));
		projList.add(Projections.sum("surplus")
				.as("totalSurplus"));

		criteria.setProjection(projList);
		criteria.setResultTransformer(new AliasToBeanResultTransformer(GlobalCashOutTotalDTO.class));

		GlobalCashOutTotalDTO totales = (GlobalCashOutTotalDTO) criteria.uniqueResult();

		global.setTotalSales(totales.getTotalSale());
		global.setMissing(totales.getTotalMissing());
		global.setSurplus(totales.getTotalSurplus());
		global.setTotalDeposits(totales.getTotalDeposit());
		global.setTotalWithdrawals(totales.getTotalWithdrawal());
	}

	/**
	 * este metodo genera el pdf del global report
	 * @param global este parametro representa al objeto a analizar
	 * @return el objeto con el global report
	 */
	@Override
	@Transactional
	public GlobalCashOutDTO generateGlobalPDF(CashOut global) {

		// Rebuilds a stored global's report, choosing sales through the cash-outs linked to this
		// global instead of by place and date.
		Session session = em.unwrap(Session.class);

		Criteria criteria = session.createCriteria(CashOut.class)
				.createAlias("supervisorOpen", "supervisorOpen", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("uuid", global.getUuid())).setMaxResults(1);

		// No null check here, so the UUID must belong to an existing cash-out.
		global = (CashOut) criteria.uniqueResult();

		GlobalCashOutDTO info = new GlobalCashOutDTO();

		info.setTotalSale(global.getTotalSales());
		info.setTotalMissing(global.getMissing());
		info.setTotalSurplus(global.getSurplus());
		info.setTotalDeposit(global.getTotalDeposits());
		info.setTotalWithdrawal(global.getTotalWithdrawals());
		info.setSupervisorName(global.getSupervisorOpen().getUserName());



		// Subquery of the UUIDs of partial cash-outs whose generalCashOut is this global; every
		// sale and credit total below is restricted to it.
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CashOut.class)
				.setProjection(Projections.property("uuid"))
				.createAlias("generalCashOut", "global")
				.add(Restrictions.eq("global.uuid", global.getUuid()))
				.addOrder(Order.asc("startDate"));

		ProjectionList projListPayment = Projections.projectionList();
		projListPayment.add(Projections.sum("paymentMethods.amount"), "amount");
		projListPayment.add(Projections.groupProperty("payment.name"), "name");
		List<OperationStatus> statusList = new ArrayList<>();
		statusList.add(OperationStatus.CLOSE);
		statusList.add(OperationStatus.STAMPED);
		statusList.add(OperationStatus.STAMPED_ERROR);

		criteria = session.createCriteria(Sale.class)
				.createAlias("paymentMethodsDescriptions", "paymentMethods")
				.createAlias("paymentMethods.paymentMethod", "payment")
				.add(Restrictions.in("status", statusList))
				.setProjection(projListPayment)
				.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class))
				.add(Property.forName("cashOut").in(detachedCriteria));

		List<CloseCashOutPMLDTO> salePayments = criteria.list();

		// Info of payments of credits

		statusList.add(OperationStatus.OPEN);
		// Credit payments in the global's time window that reference a non-cancelled Credit; this
		// query has no place or register filter.
		criteria = session.createCriteria(CreditSalePayment.class)
				.createAlias("referencesFrom", "referencesFrom", JoinType.INNER_JOIN)
				.createAlias("paymentMethodsDescriptions", "paymentMethods")
				.createAlias("paymentMethods.paymentMethod", "payment")
				.add(Restrictions.in("status", statusList))
				.add(Restrictions.ge("audit.createdOn", global.getStartDate()))
				.add(Restrictions.lt("audit.createdOn", global.getEndDate()))
				.add(Restrictions.eq("referencesFrom.class", Credit.class))
				.add(Restrictions.ne("referencesFrom.status", OperationStatus.CANCEL))
				.setProjection(projListPayment)
				.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class));
		List<CloseCashOutPMLDTO> listPaymentsCredits = criteria.list();

		BigDecimal totalPaymentsCredits = BigDecimal.ZERO;
		// Same merge as the other report builders: the credit total is summed and credit amounts
		// are added into sales rows with the same name.
		if (listPaymentsCredits != null && !listPaymentsCredits.isEmpty()) {
			for (CloseCashOutPMLDTO closeCashOutPMLDTO : listPaymentsCredits) {
				totalPaymentsCredits = totalPaymentsCredits.add(closeCashOutPMLDTO.getAmount());
			}

			for (CloseCashOutPMLDTO closeCashOutPMLDTO : salePayments) {
				for (CloseCashOutPMLDTO cashOutPMLDTO : listPaymentsCredits) {
					if (closeCashOutPMLDTO.getName().equals(cashOutPMLDTO.getName())) {
						closeCashOutPMLDTO.setAmount(closeCashOutPMLDTO.getAmount().add(cashOutPMLDTO.getAmount()));
					}
				}
			}
		}

		BigDecimal subtotal = BigDecimal.ZERO;

		for (CloseCashOutPMLDTO closeCashOutPMLDTO : salePayments) {
			subtotal = subtotal.add(closeCashOutPMLDTO.getAmount());
		}

		info.setSubtotal(subtotal);
		info.setTotalPaymentCredit(totalPaymentsCredits);
		info.setBreakdown(salePayments);


		// Inicio de credito
		projListPayment = Projections.projectionList();
		projListPayment.add(Projections.sum("total"), "total");
		// Credit, stamped-sale and closed-sale totals are summed over the linked children, each
		// with null mapped to zero.
		criteria = session.createCriteria(Credit.class).setProjection(projListPayment)
				.add(Property.forName("cashOut").in(detachedCriteria));
		BigDecimal totalCredit = criteria.uniqueResult() != null ? (BigDecimal) criteria.uniqueResult() : BigDecimal.ZERO;
		info.setTotalCredit(totalCredit);
		// Fin de credito

		// Inicio de saldo 3er folio
		projListPayment = Projections.projectionList();
		projListPayment.add(Projections.sum("total"), "total");
		statusList = new ArrayList<>();
		statusList.add(OperationStatus.STAMPED);
		statusList.add(OperationStatus.STAMPED_ERROR);
		criteria = session.createCriteria(Sale.class).add(Restrictions.in("status", statusList))
				.setProjection(projListPayment).add(Property.forName("cashOut").in(detachedCriteria));
		BigDecimal totalThirdInvoice = criteria.uniqueResult() != null ? (BigDecimal) criteria.uniqueResult() : BigDecimal.ZERO;
		info.setTotalThirdInvoice(totalThirdInvoice);
		// Fin de saldo 3er folio

		// Inicio de total registrado en global
		projListPayment = Projections.projectionList();
		projListPayment.add(Projections.sum("total"), "total");

		statusList = new ArrayList<>();
		statusList.add(OperationStatus.CLOSE);

		criteria = session.createCriteria(Sale.class).add(Restrictions.in("status", statusList))
				.setProjection(projListPayment).add(Property.forName("cashOut").in(detachedCriteria));
		BigDecimal totalGlobalInvoice = criteria.uniqueResult() != null ? (BigDecimal) criteria.uniqueResult() : BigDecimal.ZERO;
		info.setTotalGlobalInvoice(totalGlobalInvoice);
		// Fin de total registrado en global

		// GENARACION DE GLOBALREPORT
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd h:mm a");
		info.setStartDate(global.getStartDate().format(dtf));

		info.setInitialThirdInvoiceFolio(getInitialThirdInvoiceFolio(global));
		info.setLastThirdInvoiceFolio(getLastThirdInvoiceFolio(global));

		// The general invoice folio is the latest STAMPED invoice linked to this global, or a
		// fallback text.
		info.setGeneralInvoiceFolio(getGeneralInvoiceFolio(global));

		return info;
	}


	@Override
	@Transactional
	public CashOut getCashOutHidrated(UUID uuid) {
		Session session = em.unwrap(Session.class);
		// Outer joins reach invoices, owner, register, place, enterprise and tax regime. The
		// invoices join can repeat the cash-out row, and setMaxResults(1) keeps uniqueResult from
		// seeing several rows. Returns null for an unknown UUID.
		Criteria crit = session.createCriteria(CashOut.class)
				.createAlias("invoices", "invoices", JoinType.LEFT_OUTER_JOIN)
				.createAlias("owner", "owner", JoinType.LEFT_OUTER_JOIN)
				.createAlias("register", "register", JoinType.LEFT_OUTER_JOIN)
				.createAlias("register.place", "place", JoinType.LEFT_OUTER_JOIN)
				.createAlias("place.enterprise", "enterprise", JoinType.LEFT_OUTER_JOIN)
				.createAlias("enterprise.taxRegime", "taxRegime", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("uuid", uuid)).setMaxResults(1);

		CashOut cashOut = (CashOut) crit.uniqueResult();

		return cashOut;
	}

	@Override
	@Transactional
	public CashOut getCashOutHidratedForDeposits(UUID uuid) {
		Session session = em.unwrap(Session.class);
		// The deposits join yields one row per deposit; DISTINCT_ROOT_ENTITY collapses them to one
		// cash-out so uniqueResult gets a single object.
		Criteria crit = session.createCriteria(CashOut.class)
				.createAlias("deposits", "deposits", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("uuid", uuid)).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

		CashOut cashOut = (CashOut) crit.uniqueResult();
		// size() loads the deposit collection while the session is open; the UUID must exist,
		// since the result is used without a null check.
		cashOut.getDeposits().size(); // Inicializando depósitos

		return cashOut;
	}

	@Override
	@Transactional
	public CashOut getCashOutHidratedForWithdrawals(UUID uuid) {
		Session session = em.unwrap(Session.class);
		// Same distinct lookup through the withdrawals join, without forcing the collection to
		// load.
		Criteria crit = session.createCriteria(CashOut.class)
				.createAlias("withdrawals", "withdrawals", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("uuid", uuid)).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

		CashOut cashOut = (CashOut) crit.uniqueResult();

		return cashOut;
	}

	@Override
	@Transactional
	public PagePos<CashOutPaginationDTO> findAllPaginableFilter(int pageNumber, int pageSize, Map<String, Object> filtros) {

		User owner = this.getOwner();

		Session session = em.unwrap(Session.class);

		Criteria criteria = session.createCriteria(CashOut.class);
		criteria.createAlias("register", "register",JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("owner", "owner");
		criteria.createAlias("cashier", "cashier",JoinType.LEFT_OUTER_JOIN);

		if (filtros.containsKey("startDate") && filtros.containsKey("endDate")) {
			// Start date range includes the start and excludes the end.
			criteria.add(Restrictions.ge("startDate", filtros.get("startDate")));
			criteria.add(Restrictions.lt("startDate", filtros.get("endDate")));
		}

		if (filtros.containsKey("register")) {
			criteria.add(Restrictions.eq("register.uuid", ((Register) filtros.get("register")).getUuid()));
		}

		if (filtros.containsKey("cashOutStatus") && filtros.get("cashOutStatus") != CashoutStatus.ALL) {
			criteria.add(Restrictions.eq("status", filtros.get("cashOutStatus")));
		}

		if (filtros.containsKey("cashOutType") && filtros.get("cashOutType") != CashoutType.ALL) {
			criteria.add(Restrictions.eq("type", filtros.get("cashOutType")));

		}

		criteria.add(Restrictions.eq("owner.uuid", owner.getUuid()));

		// Counts matches first with a rowCount projection on the same criteria, which is reset
		// before paging.
		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();

		Long numpages;

		// Rounds the page count up: 45 rows with pageSize 20 give 45 / 20 = 2 plus one for the
		// remainder, so 3 pages; 40 rows give exactly 2.
		if (count % pageSize == 0) {
			numpages = (count / pageSize);
		} else {
			numpages = (count / pageSize) + 1;
		}

		// Offset of the first row: page 2 with size 20 starts at row 40.
		int initPage = pageNumber * pageSize;

		resetCriteriaProjections(criteria);

		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		criteria.addOrder(Order.desc("startDate"));

		ProjectionList projListHidrated = Projections.projectionList();
		projListHidrated.add(Projections.property("uuid").as("uuid"));
		projListHidrated.add(Projections.property("startDate").as("startDate"));
		projListHidrated.add(Projections.property("endDate").as("endDate"));
		projListHidrated.add(Projections.property("initialAmount").as("initialAmount"));
		projListHidrated.add(Projections.property("finalAmount").as("finalAmount"));
		projListHidrated.add(Projections.property("status").as("status"));
		projListHidrated.add(Projections.property("folio").as("folio"));
		projListHidrated.add(Projections.property("dayConsecutive").as("dayConsecutive"));
		projListHidrated.add(Projections.property("type").as("type"));
		projListHidrated.add(Projections.property("cashier.userName").as("cashierName"));
		projListHidrated.add(Projections.property("register.name").as("register"));

		// The AliasToBean transformer set here replaces the DISTINCT_ROOT_ENTITY set just above,
		// so rows come back as CashOutPaginationDTO objects.
		criteria.setProjection(projListHidrated).setResultTransformer(new AliasToBeanResultTransformer(CashOutPaginationDTO.class));

		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);

		// With no matching rows the list query is skipped and an empty page with 0 items and 0
		// pages is returned.
		if (count != 0) {
			PagePos<CashOutPaginationDTO> page = new PagePos<>();

			List<CashOutPaginationDTO> results = criteria.list();

			page.setRequest(results);
			page.setTotalItems(count);
			page.setTotalPages(numpages);

			return page;
		} else {
			PagePos<CashOutPaginationDTO> page = new PagePos<>();
			page.setRequest(new ArrayList<>(0));
			page.setTotalItems(count);
			page.setTotalPages(numpages);
			return page;
		}
	}

	@Override
	@Transactional
	public BigDecimal getTotalCash(CashOut cashOut) {

		List<OperationStatus> statusList = new ArrayList<>();
		statusList.add(OperationStatus.CLOSE);
		statusList.add(OperationStatus.STAMPED);
		statusList.add(OperationStatus.STAMPED_ERROR);

		// A DTO holding only the UUID is built because the total helpers take a
		// CloseCahsOutShowDTO and read nothing but its UUID.
		CloseCahsOutShowDTO cashOutDTO = new CloseCahsOutShowDTO();
		cashOutDTO.setUuid(cashOut.getUuid());

		Session session = em.unwrap(Session.class);

		Criteria criteria = session.createCriteria(CashOut.class).add(Restrictions.eq("uuid", cashOut.getUuid()))
				.setProjection(Projections.property("initialAmount"));

		BigDecimal totalCash = (BigDecimal) criteria.uniqueResult();
		BigDecimal totalSale = this.getTotalSales(cashOutDTO, statusList);
		totalSale = (totalSale != null) ? totalSale : BigDecimal.ZERO;
		BigDecimal totalDeposit = this.getTotalDeposits(cashOutDTO);
		totalDeposit = (totalDeposit != null) ? totalDeposit : BigDecimal.ZERO;
		BigDecimal totalWithdrawal = this.getTotalWithdrawals(cashOutDTO);
		totalWithdrawal = (totalWithdrawal != null) ? totalWithdrawal : BigDecimal.ZERO;

		totalCash = totalCash.add(totalSale);
		totalCash = totalCash.subtract(totalWithdrawal);
		totalCash = totalCash.add(totalDeposit);

		return totalCash;
	}

	@Override
	@Transactional
	public Boolean isPossible(Place place) {
		Session session = em.unwrap(Session.class);

		Criteria criteria = session.createCriteria(CashOut.class)
				.createAlias("register", "register")
				.createAlias("register.place", "place")
				.add(Restrictions.eq("status", CashoutStatus.CLOSED))
				.add(Restrictions.eq("type", CashoutType.PARTIAL))
				.add(Restrictions.eq("place.uuid", place.getUuid()))
				.add(Restrictions.isNull("generalCashOut"))
				.setProjection(Projections.count("uuid"));
		Long count = (Long) criteria.uniqueResult();

		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Este metodo verifica si existen cortes parciales cerrados sin global
	 * en un día de operación de un centro de trabajo.
	 * @param place Centro de trabajo registrado
	 * @param date Día de operación a verificar.
	 * @return true si hay cortes parciales pendientes de global.
	 */
	@Override
	@Transactional
	public Boolean isPossible(Place place, LocalDate date) {
		Session session = em.unwrap(Session.class);

		// A count projection always returns one row, so count is never null here.
		Criteria criteria = session.createCriteria(CashOut.class)
				.createAlias("register", "register")
				.createAlias("register.place", "place")
				.add(Restrictions.eq("status", CashoutStatus.CLOSED))
				.add(Restrictions.eq("type", CashoutType.PARTIAL))
				.add(Restrictions.eq("place.uuid", place.getUuid()))
				.add(Restrictions.isNull("generalCashOut"))
				.add(Restrictions.eq("operationDate", date))
				.setProjection(Projections.count("uuid"));
		Long count = (Long) criteria.uniqueResult();

		return count > 0;
	}

	@Override
	@Transactional
	public boolean existGlobal(Place place, LocalDate date) {
		Session session = em.unwrap(Session.class);

		Criteria criteria= session.createCriteria(CashOut.class)
				.createAlias("register", "register")
				.createAlias("register.place", "place")
				.add(Restrictions.eq("status", CashoutStatus.CLOSED))
				.add(Restrictions.eq("type", CashoutType.GLOBAL))
				.add(Restrictions.eq("place.uuid", place.getUuid()))
				.add(Restrictions.eq("operationDate", date))
				.setProjection(Projections.count("uuid"));
		Long count = (Long) criteria.uniqueResult();

		return count > 0;
	}


	@Override
	@Transactional
	public Boolean isPossible(CloseCahsOutShowDTO cashOut) {
		Session session = em.unwrap(Session.class);

		Criteria criteria = session.createCriteria(Account.class)
				.createAlias("cashOut", "cashOut")
				.add(Restrictions.eq("cashOut.uuid", cashOut.getUuid()))
				.add(Restrictions.eq("status", OperationStatus.SENT))
				.setProjection(Projections.count("uuid"));
		Long count = (Long) criteria.uniqueResult();

		if (count > 0) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	@Transactional
	public CloseCahsOutShowDTO getCashOutForClosing(Register register) {
		Session session = em.unwrap(Session.class);

		ProjectionList projListHidrated = Projections.projectionList();
		projListHidrated.add(Projections.property("uuid").as("uuid"));
		projListHidrated.add(Projections.property("startDate").as("startDate"));
		projListHidrated.add(Projections.property("initialAmount").as("initialAmount"));
		projListHidrated.add(Projections.property("dayConsecutive").as("dayConsecutive"));
		projListHidrated.add(Projections.property("register.name").as("registerName"));
		projListHidrated.add(Projections.property("cashier.userName").as("cashierName"));

		Criteria criteria = session.createCriteria(CashOut.class).createAlias("register", "register", JoinType.LEFT_OUTER_JOIN)
				.createAlias("cashier", "cashier",JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("register.uuid", register.getUuid()))
				.add(Restrictions.eq("status", CashoutStatus.OPEN))
				.add(Restrictions.eq("owner", getOwner()))
				.setProjection(projListHidrated)
				.setResultTransformer(new AliasToBeanResultTransformer(CloseCahsOutShowDTO.class));

		CloseCahsOutShowDTO cashOut = (CloseCahsOutShowDTO) criteria.uniqueResult();

		return cashOut;
	}

	@Override
	@Transactional
	public String getCurrentCasherName(CashOut cashout) {
		Session session = em.unwrap(Session.class);
		Criteria criteria = session.createCriteria(CashOut.class);
		criteria.createAlias("cashier", "cashier");
		criteria.add(Restrictions.eq("uuid", cashout.getUuid()));
		criteria.setProjection(Projections.property("cashier.userName").as("cashier"));
		return (String) criteria.uniqueResult();
	}

	/**
	 * este metodo genera el reporte parcial en pdf
	 * @param partial reporte parcial previamente rescatado
	 * @return objeto con la informacion del reoprte parcial
	 */
	@Override
	@Transactional
	public Map<String, Object> generatePartialPDF(CashOut partial) {
		// Loads the partial with its register; an unknown UUID is logged and returns null like
		// closeCashOut.
		Session session = em.unwrap(Session.class);

		Criteria criteria = session.createCriteria(CashOut.class).createAlias("register", "register",JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("uuid", partial.getUuid()));

		CashOut cashOutClose = (CashOut) criteria.uniqueResult();

		if (cashOutClose == null) {
			logger.error("No se encontro el CashOut con uuid <" + partial.getUuid().toString() + ">");
			return null;
		}

		// Uses three sale statuses, without the SPEC_CANCELLATION that closeCashOut includes in
		// its totals.
		List<OperationStatus> statusList = new ArrayList<>();
		statusList.add(OperationStatus.CLOSE);
		statusList.add(OperationStatus.STAMPED);
		statusList.add(OperationStatus.STAMPED_ERROR);

		// One projection of amount summed per method name, reused unchanged by the sales, voucher
		// and counted-amount queries below.
		ProjectionList projList = Projections.projectionList();
		projList.add(Projections.sum("paymentMethods.amount"), "amount");
		projList.add(Projections.groupProperty("payment.name"), "name");
		criteria = session.createCriteria(Sale.class).createAlias("paymentMethodsDescriptions", "paymentMethods")
				.createAlias("paymentMethods.paymentMethod", "payment")
				.createAlias("cashOut", "cashOut")
				.setProjection(projList)
				.add(Restrictions.eq("cashOut.uuid", cashOutClose.getUuid()))
				.add(Restrictions.in("status", statusList))
				.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class));

		List<CloseCashOutPMLDTO> payments = criteria.list();

		// Open CashOrder credit payments on the register, the same voucher selection closeCashOut
		// makes.
		criteria = session.createCriteria(CreditSalePayment.class)
				.createAlias("paymentMethodsDescriptions", "paymentMethods")
				.createAlias("parentOperation", "parentOperation", JoinType.INNER_JOIN)
				.createAlias("paymentMethods.paymentMethod", "payment")
				.setProjection(projList)
				.add(Restrictions.eq("parentOperation.class", CashOrder.class))
				.add(Restrictions.eq("status", OperationStatus.OPEN))
				.add(Restrictions.eq("register", cashOutClose.getRegister()))
				.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class));

		List<CloseCashOutPMLDTO> vauchers = criteria.list();

		// coPayment here holds the raw counted amounts per method taken from the CloseCashOut, not
		// the counted-minus-expected difference returned by closeCashOut.
		criteria = session.createCriteria(CloseCashOut.class).createAlias("paymentMethodsDescriptions", "paymentMethods")
				.createAlias("paymentMethods.paymentMethod", "payment")
				.createAlias("cashOut", "cashOut")
				.setProjection(projList)
				.add(Restrictions.eq("cashOut.uuid", cashOutClose.getUuid()))
				.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class));

		List<CloseCashOutPMLDTO> coPayment = criteria.list();

		// Same read-only DTO projection as in closeCashOut, reading the stored totals, missing and
		// surplus.
		ProjectionList projListHidrated = Projections.projectionList();
		projListHidrated.add(Projections.property("uuid").as("uuid"));
		projListHidrated.add(Projections.property("startDate").as("startDate"));
		projListHidrated.add(Projections.property("endDate").as("endDate"));
		projListHidrated.add(Projections.property("initialAmount").as("initialAmount"));
		projListHidrated.add(Projections.property("finalAmount").as("finalAmount"));
		projListHidrated.add(Projections.property("totalSales").as("totalSales"));
		projListHidrated.add(Projections.property("totalDeposits").as("totalDeposits"));
		projListHidrated.add(Projections.property("totalWithdrawals").as("totalWithdrawals"));
		projListHidrated.add(Projections.property("missing").as("missing"));
		projListHidrated.add(Projections.property("surplus").as("surplus"));
		projListHidrated.add(Projections.property("status").as("status"));
		projListHidrated.add(Projections.property("cashier.userName").as("casherUserName"));
		projListHidrated.add(Projections.property("supervisorClose.uuid").as("supervisorCloseUUID"));
		projListHidrated.add(Projections.property("supervisorClose.userName").as("supervisorCloseUserName"));
		UUID uuid = cashOutClose.getUuid();
		Criteria criteriaHidrated = session.createCriteria(CashOut.class)
				.createAlias("cashier", "cashier", JoinType.LEFT_OUTER_JOIN)
				.createAlias("supervisorClose", "supervisorClose", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("uuid", uuid)).setProjection(projListHidrated)
				.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutDTO.class));
		criteriaHidrated.setReadOnly(true);
		CloseCashOutDTO cashOutDTO = (CloseCashOutDTO) criteriaHidrated.uniqueResult();

		Map<String, Object> response = new HashMap<>();
		response.put("cashOutDTO", cashOutDTO);
		response.put("payments", payments);
		response.put("vauchers", vauchers);
		response.put("coPayment", coPayment);

		return response;
	}

	/**
	 * Verifica si los cortes parciales del día anterior ya fueron incluidos
	 * en un cierre global.
	 * @param placeUuid Centro de trabajo a verificar.
	 * @return true si no hay cortes parciales del día anterior sin global.
	 */
	@Override
	@Transactional
	public Boolean thereIsACloseGlobalCashout(UUID placeUuid) {
		// Starts as true and turns false only when yesterday has unlinked partial cash-outs.
		Boolean thereIs = true;
		Session session = em.unwrap(Session.class);

		LocalDate now = LocalDate.now();
		LocalDate yesterday = now.minusDays(1);

		// The window runs from yesterday at midnight to today at midnight in the system default
		// time zone.
		LocalDateTime start = yesterday.atStartOfDay();
		LocalDateTime end = now.atStartOfDay();

		// between includes both ends, so a partial starting exactly at today's midnight also
		// counts; there is no status filter, so open partials count too.
		Criteria criteria = session.createCriteria(CashOut.class).createAlias("register", "register")
				.createAlias("register.place", "place")
				.add(Restrictions.eq("type", CashoutType.PARTIAL))
				.add(Restrictions.between("startDate", start, end))
				.add(Restrictions.eq("place.uuid", placeUuid))
				.add(Restrictions.isNull("generalCashOut"))
				.setProjection(Projections.count("uuid"));
		Long count = (Long) criteria.uniqueResult();

		if (count != null && count > 0) {
			thereIs = false;
		}

		return thereIs;
	}


	@Override
	@Transactional
	public PagePos<CashOutDTO> getCashOutListForPlaceAndDatesPaginated(
			int pageNumber, int pageSize, Map<String, Object> filtros, Enterprise enterprise) {

		Session session = em.unwrap(Session.class);

		ProjectionList projections = Projections.projectionList()
				.add(Projections.property("uuid").as("uuid"))
				.add(Projections.property("startDate").as("startDate"))
				.add(Projections.property("totalSales").as("total"))
				.add(Projections.property("status").as("status"))
				.add(Projections.property("type").as("type"))
				.add(Projections.property("supervisorOpen.userName").as("supervisor"))
				.add(Projections.property("place.name").as("place"));

		// Outer joins keep cash-outs that have no opening supervisor or register, though the
		// place.enterprise restriction then requires a place.
		Criteria criteria = session.createCriteria(CashOut.class)
				.createAlias("supervisorOpen", "supervisorOpen", JoinType.LEFT_OUTER_JOIN)
				.createAlias("register", "register", JoinType.LEFT_OUTER_JOIN)
				.createAlias("register.place", "place", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("place.enterprise", enterprise));

		LocalDateTime startDate = null;
		LocalDateTime endDate = null;
		if (filtros.get("startDate") != null && filtros.get("endDate") != null) {
			// Dates arrive as values whose toString parses as ISO LocalDateTime, such as text with
			// a T between date and time; any other format throws DateTimeParseException.
			startDate = LocalDateTime.parse(filtros.get("startDate").toString());
			endDate = LocalDateTime.parse(filtros.get("endDate").toString());
		}

		if (startDate != null) {
			// Both bounds exclude their endpoint, unlike findAllPaginableFilter, whose start bound
			// is inclusive.
			criteria.add(Restrictions.gt("startDate", startDate));
		}
		if (endDate != null) {
			criteria.add(Restrictions.lt("startDate", endDate));
		}

		@SuppressWarnings("unchecked")
		List<String> placesList = (List<String>) filtros.get("placesList");
		@SuppressWarnings("unchecked")
		List<String> responsibleList = (List<String>) filtros.get("responsiblesList");
		@SuppressWarnings("unchecked")
		List<String> typesListReceived = (List<String>) filtros.get("typesList");
		List<CashoutType> typesList = new ArrayList<>();
		@SuppressWarnings("unchecked")
		Map<String, Object> statusReceived = (Map<String, Object>) filtros.get("status");
		List<CashoutStatus> statusList = new ArrayList<>();

		// Each flag adds a status only when its key is present and TRUE; with neither flag set, no
		// status restriction is added and every status is listed.
		if (statusReceived.containsKey("closed") && (Boolean) statusReceived.get("closed")) {
			statusList.add(CashoutStatus.CLOSED);
		}
		if (statusReceived.containsKey("open") && (Boolean) statusReceived.get("open")) {
			statusList.add(CashoutStatus.OPEN);
		}

		if (statusList.size() > 0) {
			criteria.add(Restrictions.in("status", statusList));
		}

		// Place and supervisor filters arrive as UUID strings; a malformed one makes
		// UUID.fromString throw.
		if (placesList != null && !placesList.isEmpty()) {
			List<UUID> uuids = new ArrayList<>();
			placesList.forEach(pl -> {
				uuids.add(UUID.fromString(pl));
			});
			criteria.add(Restrictions.in("place.uuid", uuids));
		}

		if (responsibleList != null && !responsibleList.isEmpty()) {
			List<UUID> uuids = new ArrayList<>();
			responsibleList.forEach(pl -> {
				uuids.add(UUID.fromString(pl));
			});
			criteria.add(Restrictions.in("supervisorOpen.uuid", uuids));
		}

		// Only the exact texts GLOBAL and PARTIAL are understood; any other entry is ignored, and
		// an empty result means no type filter.
		for (String type : typesListReceived) {

			if (type.equals("GLOBAL")) {
				typesList.add(CashoutType.GLOBAL);
			}
			if (type.equals("PARTIAL")) {
				typesList.add(CashoutType.PARTIAL);
			}
		}

		if (typesList != null && !typesList.isEmpty()) {
			criteria.add(Restrictions.in("type", typesList));
		}

		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
		Long numPages;

		// Same round-up page count as the other paged queries: 21 rows at size 10 give 3 pages.
		if (count % pageSize == 0) {
			numPages = (count / pageSize);
		} else {
			numPages = (count / pageSize) + 1;
		}

		int initPage = pageNumber * pageSize;

		Map<String, List<Map<String, Object>>> filters = new HashMap<>();

		// Facet lists are taken from the already filtered criteria, so they list only places,
		// types, supervisors and statuses present in the current result. DISTINCT covers the key
		// and name pair, and each row becomes a map with key and name entries.
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("place.uuid").as("key"))).add(Projections.property("place.name").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);

		List<Map<String, Object>> places = criteria.list();
		filters.put("places", places);

		criteria.setProjection(
				Projections.projectionList().add(Projections.distinct(Projections.property("type").as("key"))).add(Projections.property("type").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> type = criteria.list();
		filters.put("type", type);

		criteria.setProjection(null);

		List<Map<String, Object>> supervisorOpen = new ArrayList<Map<String, Object>>();
		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("supervisorOpen.uuid").as("key")))
				.add(Projections.property("supervisorOpen.userName").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		supervisorOpen = criteria.list();
		filters.put("supervisorOpen", supervisorOpen);

		criteria.setProjection(null);

		criteria.setProjection(Projections.projectionList()
				.add(Projections.distinct(Projections.property("status").as("key"))).add(Projections.property("status").as("name")));
		criteria.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		List<Map<String, Object>> states = criteria.list();
		filters.put("status", states);

		criteria.setProjection(null);

		criteria.setProjection(null);
		// Restores the page projection after the facet queries; the order and paging are added
		// only now, so the facet queries ran without them.
		criteria.setProjection(projections);
		criteria.setResultTransformer(new AliasToBeanResultTransformer(CashOutDTO.class));

		criteria.addOrder(Order.desc("startDate"));

		criteria.setFirstResult(initPage);

		criteria.setMaxResults(pageSize);

		// Filters are attached only to a non-empty page; an empty result returns 0 items and 0
		// pages with no facets.
		if (count != 0) {
			PagePos<CashOutDTO> page = new PagePos<>();

			@SuppressWarnings("unchecked")
			List<CashOutDTO> results = criteria.list();

			page.setRequest(results);
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			page.setFilters(filters);

			return page;
		} else {
			PagePos<CashOutDTO> page = new PagePos<>();
			page.setRequest(new ArrayList<>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		}
	}

	@Override
	@Transactional
	public Boolean isFirst(Place place) {
		Session session = em.unwrap(Session.class);

		Criteria criteria = session.createCriteria(CashOut.class).createAlias("register", "register")
				.createAlias("register.place", "place")
				.add(Restrictions.eq("type", CashoutType.PARTIAL))
				.add(Restrictions.eq("place.uuid", place.getUuid()))
				.add(Restrictions.isNull("generalCashOut"))
				.add(Restrictions.gt("startDate", LocalDateTime.of(LocalDate.now(), LocalTime.MIN)))
				.setProjection(Projections.count("uuid"));
		Long count = (Long) criteria.uniqueResult();

		if (count == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	@Transactional
	public Boolean isFirstOfRegister(Register register) {
		Session session = em.unwrap(Session.class);

		Criteria criteria = session.createCriteria(CashOut.class).createAlias("register", "register")
				.add(Restrictions.eq("type", CashoutType.PARTIAL))
				.add(Restrictions.eq("register.uuid", register.getUuid()))
				.add(Restrictions.isNull("generalCashOut"))
				.add(Restrictions.gt("startDate", LocalDateTime.of(LocalDate.now(), LocalTime.MIN)))
				.setProjection(Projections.count("uuid"));
		Long count = (Long) criteria.uniqueResult();

		if (count == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public CashOut saveThisCashOut(CashOut cashOut) {
		// Saves without the open-cash-out check, so it can update an open cash-out that
		// saveCashOut would refuse.
		return cashOutRepository.save(cashOut);
	}

	@Override
	@Cacheable("cashOutMaster")
	public CashOut getCurrentCashOutMaster(UUID masterUUID) {
		CashOut current = null;
		Session session = em.unwrap(Session.class);

		Criteria criteria = session.createCriteria(CashOut.class)
				.createAlias("register", "register", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("register.uuid", masterUUID))
				.add(Restrictions.eq("status", CashoutStatus.OPEN))
				.setProjection(Projections.property("uuid").as("uuid"))
				.setResultTransformer(new AliasToBeanResultTransformer(CashOut.class));

		current = (CashOut) criteria.uniqueResult();
		return current;
	}

	@Override
	@Transactional
	public CloseCahsOutShowDTO getCashOutForClosingMaster(UUID master) {
		Session session = em.unwrap(Session.class);

		ProjectionList projListHidrated = Projections.projectionList();
		projListHidrated.add(Projections.property("uuid").as("uuid"));
		projListHidrated.add(Projections.property("startDate").as("startDate"));
		projListHidrated.add(Projections.property("register.name").as("registerName"));
		projListHidrated.add(Projections.property("cashier.userName").as("cashierName"));

		Criteria criteria = session.createCriteria(CashOut.class).createAlias("register", "register", JoinType.LEFT_OUTER_JOIN)
				.createAlias("cashier", "cashier", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("register.uuid", master))
				.add(Restrictions.eq("status", CashoutStatus.OPEN))
				.add(Restrictions.eq("owner", getOwner()))
				.setProjection(projListHidrated)
				.setResultTransformer(new AliasToBeanResultTransformer(CloseCahsOutShowDTO.class));

		CloseCahsOutShowDTO cashOut = (CloseCahsOutShowDTO) criteria.uniqueResult();

		return cashOut;
	}

	@Override
	@Transactional
	public Map<String, Object> getCloseCashOutForCorteX(List<OperationStatus> statusList, UUID cashOutUUID) {
		Session session = em.unwrap(Session.class);
		// Appends four statuses to the caller's list, so the list must be mutable; what the caller
		// already put in is kept, and repeated statuses do not change an IN filter.
		statusList.add(OperationStatus.CLOSE);
		statusList.add(OperationStatus.STAMPED);
		statusList.add(OperationStatus.STAMPED_ERROR);
		statusList.add(OperationStatus.SPEC_CANCELLATION);

		Map<String, Object> response = new HashMap<>();

		ProjectionList projListHidrated = Projections.projectionList();
		projListHidrated.add(Projections.property("uuid").as("uuid"));
		projListHidrated.add(Projections.property("startDate").as("startDate"));
		projListHidrated.add(Projections.property("endDate").as("endDate"));
		projListHidrated.add(Projections.property("register.name").as("registerName"));
		projListHidrated.add(Projections.property("cashier.userName").as("cashierName"));

		// This owner-scoped DTO is later passed to the deposit and withdrawal helpers, which read
		// only its UUID, so the cash-out must belong to the current owner.
		Criteria criteriaShowDTO = session.createCriteria(CashOut.class)
				.createAlias("register", "register", JoinType.LEFT_OUTER_JOIN)
				.createAlias("cashier", "cashier", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("uuid", cashOutUUID))
				.add(Restrictions.eq("owner", getOwner()))
				.setProjection(projListHidrated)
				.setResultTransformer(new AliasToBeanResultTransformer(CloseCahsOutShowDTO.class));
		
		CloseCahsOutShowDTO cashOut = (CloseCahsOutShowDTO) criteriaShowDTO.uniqueResult();

		Criteria criteria =
				session.createCriteria(CashOut.class).createAlias("register", "register", JoinType.LEFT_OUTER_JOIN)
						.add(Restrictions.eq("uuid", cashOutUUID));

		CashOut cashOutClose = (CashOut) criteria.uniqueResult();

		if (cashOutClose == null) {
			logger.error("No se encontro el CashOut con uuid <" + cashOutUUID.toString() + ">");
			return null;
		}

		// turn is the cash-out's day consecutive number.
		response.put("turn", cashOutClose.getDayConsecutive());

		ProjectionList projListByPaymentBehavior = Projections.projectionList();
		projListByPaymentBehavior.add(Projections.sum("paymentMethods.amount"), "amount");
		projListByPaymentBehavior.add(Projections.groupProperty("paymentMethodBahavior.description"), "name");

		ProjectionList projListByPayment = Projections.projectionList();
		projListByPayment.add(Projections.sum("paymentMethods.amount"), "amount");
		projListByPayment.add(Projections.sum("paymentMethods.tip"), "tip");
		projListByPayment.add(Projections.groupProperty("payment.name"), "name");

		ProjectionList projListTipsbyPayments = Projections.projectionList();
		projListTipsbyPayments.add(Projections.sum("paymentMethods.tip"), "amount");
		projListTipsbyPayments.add(Projections.groupProperty("payment.name"), "name");

		// Raw SQL adds sub_total and discount per sale and counts sales per typeOfservice; the SQL
		// uses column names while the group property uses the mapped name.
		ProjectionList projListByPaymentTypeOfservice = Projections.projectionList();
		projListByPaymentTypeOfservice.add(Projections.sqlProjection("sum (sub_total + discount) as amount ",
				new String[] { "amount" },
				new Type[] { new BigDecimalType() }));
		projListByPaymentTypeOfservice.add(Projections.count("uuid"),"count");
		projListByPaymentTypeOfservice.add(Projections.groupProperty("typeOfservice"),"typeOfService");

		// Sums amount plus tip per payment behavior description. The raw SQL names paymentmet1_,
		// which must match the table alias Hibernate generates for the paymentMethods join, so
		// adding or reordering joins can break it. The behavior alias is an inner join, so a
		// payment method without a behavior drops out of every projection on this criteria.
		Criteria saleCrit = session.createCriteria(Sale.class)
				.createAlias("paymentMethodsDescriptions", "paymentMethods")
				.createAlias("paymentMethods.paymentMethod", "payment")
				.createAlias("payment.paymentMethodBahavior", "paymentMethodBahavior")
				.createAlias("cashOut", "cashOut")
				.setProjection(Projections.projectionList()
						.add(Projections.sqlProjection("sum (paymentmet1_.amount +paymentmet1_.tip) as amount ",
						new String[] { "amount" },
						new Type[] { new BigDecimalType() }))
						.add(Projections.groupProperty("paymentMethodBahavior.description"), "name"))
				.add(Restrictions.eq("cashOut.uuid", cashOutClose.getUuid()))
				.add(Restrictions.in("status", statusList))
				.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class));

		List<CloseCashOutPMLDTO> payments = saleCrit.list();

		// The leading " + " marks these ledger lines as additions; the final balance loop
		// subtracts only names starting with " -".
		payments.forEach(e -> {
			e.setName(" + " + e.getName());
		});

		response.put("cuentaT", payments);

		Criteria countOfSaleCrit = session.createCriteria(Sale.class)
				.add(Restrictions.eq("cashOut.uuid", cashOutClose.getUuid())).add(Restrictions.in("status", statusList));
		Long countOfSalesAux = (Long) countOfSaleCrit.setProjection(Projections.rowCount())
				.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).uniqueResult();

		// Count of sales in the report statuses, later shown as a summary row.
		double countOfSales = countOfSalesAux.longValue();
		// Sum of price_base over the items of this cash-out's operations; it is the denominator of
		// every percentage below.
		Criteria detailCrit = session.createCriteria(OperationItem.class)
				.createAlias("operation", "operation", JoinType.LEFT_OUTER_JOIN)
				.createAlias("operation.cashOut", "cashOut", JoinType.LEFT_OUTER_JOIN).setProjection(Projections.projectionList()
						.add(Projections.sqlProjection("sum (price_base) as amount ",
								new String[] { "amount" },
								new Type[] { new BigDecimalType() })))
				.add(Restrictions.eq("cashOut.uuid", cashOutClose.getUuid()))
				.add(Restrictions.in("operation.status", statusList));

		BigDecimal priceBaseOpItem = (BigDecimal) detailCrit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).uniqueResult();

		response.put("countOfSales", countOfSalesAux);

		// Counts accounts of the cash-out in CANCEL status, whatever statuses the caller passed.
		Criteria canceledCrit = session.createCriteria(Account.class)
				.createAlias("cashOut", "cashOut")
				.add(Restrictions.eq("cashOut.uuid", cashOutClose.getUuid()))
				.add(Restrictions.eq("status", OperationStatus.CANCEL));

		canceledCrit.setProjection(Projections.rowCount());
		Long countOfCanceled = (Long) canceledCrit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).uniqueResult();
		// Counts discount item rows that are not deleted, so one sale with two discount items
		// counts twice.
		Criteria discountCountCrit = session.createCriteria(DiscountItem.class)
				.createAlias("operation", "operation")
				.createAlias("operation.cashOut", "cashOut")
				.add(Restrictions.eq("cashOut.uuid", cashOutClose.getUuid()))
				.add(Restrictions.eq("deleted", Boolean.FALSE))
				.add(Restrictions.in("operation.status", statusList));

		discountCountCrit.setProjection(Projections.rowCount());
		Long countOfDiscounts =
				(Long) discountCountCrit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).uniqueResult();
		// Averages each sale's total divided by var_long1, using 1 when var_long1 is null: totals
		// 600 with var_long1 3 and 400 with null average (200 + 400) / 2 = 300.
		Criteria avgSaleCrit = session.createCriteria(Sale.class).add(Restrictions.eq("cashOut.uuid", cashOutClose.getUuid()))
				.add(Restrictions.in("status", statusList));
		Double avgSale = (Double) avgSaleCrit
				.setProjection(Projections.sqlProjection(" avg(total/COALESCE(var_long1,1)) as amount ",
						new String[] { "amount" },
						new Type[] { new DoubleType() }))
				.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).uniqueResult();

		// Sum of Account.varLong1 in the report statuses, shown as COMENSALES; null becomes 0.
		Long countOfClients = (Long) session.createCriteria(Account.class)
				.createAlias("cashOut", "cashOut")
				.add(Restrictions.eq("cashOut.uuid", cashOutClose.getUuid()))
				.add(Restrictions.in("status", statusList)).setProjection(Projections.sum("varLong1"))
				.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).uniqueResult();

		if (countOfClients == null) {
			countOfClients = 0L;
		}

		// Same per-account average, over accounts rather than sales, with a literal name column;
		// an aggregate without grouping always gives one row, so the DTO exists and only its
		// amount can be null.
		CloseCashOutPMLDTO clientconsumption =
				(CloseCashOutPMLDTO) session.createCriteria(Account.class)
				.createAlias("cashOut", "cashOut").
				add(Restrictions.eq("cashOut.uuid", cashOutClose.getUuid()))
				.add(Restrictions.in("status", statusList))
				.setProjection(Projections.projectionList()
						.add(Projections.sqlProjection(" avg(total/COALESCE(var_long1,1)) as amount ",
								new String[] { "amount" }, new Type[] { new BigDecimalType() }))
						.add(Projections.sqlProjection("'CONSUMO PROMEDIO' as name",
								new String[] { "name" }, new Type[] { new StringType() }), "name"))
				.setResultTransformer(Transformers.aliasToBean(CloseCashOutPMLDTO.class)).uniqueResult();

		if (clientconsumption.getAmount() == null) {
			clientconsumption.setAmount(BigDecimal.ZERO);
		}

		// Replaced by a text row: an average of 123.456 becomes $123.46 with HALF_EVEN rounding.
		clientconsumption = new CloseCashOutPMLDTO("CONSUMO PROMEDIO", String
				.format("$%s", clientconsumption.getAmount().setScale(2, RoundingMode.HALF_EVEN)).toString());

		// The folio goes into the subfix field and a literal label into name; the two queries
		// below share this projection and differ only in created-time order.
		ProjectionList projFolioFirst = Projections.projectionList().add(Projections.property("folio"), "subfix")
				.add(Projections.sqlProjection("'FOLIO INICIAL:' as name", new String[] { "name" },
						new Type[] { new StringType() }), "name");
		Criteria criteriaFolioInitial = session.createCriteria(Sale.class)
				.createAlias("cashOut", "cashOut")
				.add(Restrictions.eq("cashOut.uuid", cashOutClose.getUuid()))
				.add(Restrictions.in("status", statusList)).setProjection(projFolioFirst)
				.setMaxResults(1).addOrder(Order.asc("audit.createdOn"))
				.setResultTransformer(Transformers.aliasToBean(CloseCashOutPMLDTO.class));
		CloseCashOutPMLDTO initialFolio = (CloseCashOutPMLDTO) criteriaFolioInitial.uniqueResult();

		Criteria criteriaFolioLast = session.createCriteria(Sale.class)
				.createAlias("cashOut", "cashOut")
				.add(Restrictions.eq("cashOut.uuid", cashOutClose.getUuid()))
				.add(Restrictions.in("status", statusList)).setProjection(projFolioFirst)
				.setMaxResults(1).addOrder(Order.desc("audit.createdOn"))
				.setResultTransformer(Transformers.aliasToBean(CloseCashOutPMLDTO.class));

		// The last folio row is relabelled, while the first keeps its label; when no sale matches
		// both rows are null and are still added to the summary list.
		CloseCashOutPMLDTO lastFolio = (CloseCashOutPMLDTO) criteriaFolioLast.uniqueResult();
		if (lastFolio != null) {
			lastFolio.setName("FOLIO FINAL:");
		}
		// Counts are wrapped as BigDecimal amounts so every summary row has the same DTO shape.
		CloseCashOutPMLDTO auxSumaryItem = new CloseCashOutPMLDTO("CUENTAS NORMALES:", BigDecimal.valueOf(countOfSales));
		List<CloseCashOutPMLDTO> sumaryInfo = new ArrayList<>();
		sumaryInfo.add(auxSumaryItem);
		auxSumaryItem = new CloseCashOutPMLDTO("CUENTAS CON DESCUENTO:", BigDecimal.valueOf((countOfDiscounts != null) ? countOfDiscounts : 0D));
		sumaryInfo.add(auxSumaryItem);
		auxSumaryItem = new CloseCashOutPMLDTO("CUENTAS CANCELADAS:", BigDecimal.valueOf(countOfCanceled));
		sumaryInfo.add(auxSumaryItem);

		if (avgSale != null) {
			auxSumaryItem =
					new CloseCashOutPMLDTO("CUENTAS PROMEDIO:",
					String.format("$%s", BigDecimal.valueOf(avgSale.doubleValue())
							.setScale(2, RoundingMode.HALF_EVEN).toString()));
		} else {
			auxSumaryItem = new CloseCashOutPMLDTO("CUENTAS PROMEDIO:",
					String.format("$%s", BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN).toString()));
		}

		sumaryInfo.add(auxSumaryItem);
		auxSumaryItem = new CloseCashOutPMLDTO("COMENSALES:", BigDecimal.valueOf(countOfClients));
		sumaryInfo.add(auxSumaryItem);
		sumaryInfo.add(clientconsumption);

		sumaryInfo.add(initialFolio);
		sumaryInfo.add(lastFolio);
		response.put("sumaryInfo", sumaryInfo);

		// Total Sale.discount in the report statuses, null mapped to zero; it is subtracted from
		// the type-of-service subtotal below.
		BigDecimal totalDiscounts = (BigDecimal) session.createCriteria(Sale.class)
				.createAlias("cashOut", "cashOut")
				.add(Restrictions.eq("cashOut.uuid", cashOutClose.getUuid()))
				.add(Restrictions.in("status", statusList))
				.setProjection(Projections.sum("discount")).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).uniqueResult();

		if (totalDiscounts == null) {
			totalDiscounts = BigDecimal.ZERO;
		}

		response.put("totalDiscounts", totalDiscounts);

		// Deposits, withdrawals without a tip account, and withdrawals paying tips become ledger
		// lines; the two withdrawal lines start with " -" so the balance loop subtracts them.
		BigDecimal totalDeposit = this.getTotalDeposits(cashOut);
		if (totalDeposit == null) {
			totalDeposit = BigDecimal.ZERO;
		}

		CloseCashOutPMLDTO depositoRenglon = new CloseCashOutPMLDTO();
		depositoRenglon.setAmount(totalDeposit);
		depositoRenglon.setName(" + DEPOSITOS EFECTIVO");
		payments.add(depositoRenglon);

		BigDecimal totalRetiro = this.getTotalWithdrawalsNoTipsPayed(cashOut);
		if (totalRetiro == null) {
			totalRetiro = BigDecimal.ZERO;
		}

		CloseCashOutPMLDTO retiroRenglon = new CloseCashOutPMLDTO();
		retiroRenglon.setAmount(totalRetiro);
		retiroRenglon.setName(" - RETIROS EFECTIVO");
		payments.add(retiroRenglon);

		BigDecimal totalRetiroPropina = this.getTotalWithdrawalsOfTipsPayed(cashOut);
		if (totalRetiroPropina == null) {
			totalRetiroPropina = BigDecimal.ZERO;
		}

		CloseCashOutPMLDTO propinasRetiroRenglon = new CloseCashOutPMLDTO();
		propinasRetiroRenglon.setAmount(totalRetiroPropina);
		propinasRetiroRenglon.setName(" - PROPINAS PAGADAS");
		payments.add(propinasRetiroRenglon);

		// Reprojects the sales criteria to amount and tip summed per payment method name; the join
		// to payment behavior still filters rows.
		saleCrit.setProjection(projListByPayment)
		.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class));

		List<CloseCashOutPMLDTO> paymentsByPayMentsNoTip = saleCrit.list();
		response.put("paymentsByPayMentsNoTip", paymentsByPayMentsNoTip);

		BigDecimal totalPaymentswithNotTip = paymentsByPayMentsNoTip.stream().map(CloseCashOutPMLDTO::getAmount)
				.reduce(BigDecimal.ZERO, BigDecimal::add);

		response.put("totalPaymentswithNotTip", totalPaymentswithNotTip);

		// Reprojects again to tips only per method, put in the amount field so the stream sum
		// below can use getAmount.
		saleCrit.setProjection(projListTipsbyPayments)
		.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class));

		List<CloseCashOutPMLDTO> tipsByPaymentMethods = saleCrit.list();
		response.put("tipsByPaymentMethods", tipsByPaymentMethods);

		BigDecimal totalTipsByPaymentMethods = tipsByPaymentMethods.stream().map(CloseCashOutPMLDTO::getAmount)
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		response.put("totalTipsByPaymentMethods", totalTipsByPaymentMethods);

		// The CloseCashOut of this cash-out with its counted amounts per method; the collection
		// join can repeat its row, which uniqueResult accepts only when every row is the same
		// instance.
		criteria = session.createCriteria(CloseCashOut.class)
				.createAlias("paymentMethodsDescriptions", "paymentMethods")
				.createAlias("paymentMethods.paymentMethod", "payment")
				.add(Restrictions.eq("cashOut.uuid", cashOutClose.getUuid()));

		CloseCashOut close = (CloseCashOut) criteria.uniqueResult();

		List<CloseCashOutPMLDTO> coPayment = new ArrayList<>();

		if (close != null) {

			// For each method with sales, subtracts the expected amount from the counted one and
			// keeps the size with a sign in subfix. For example EFECTIVO counted 1500 against
			// expected 1530 gives tip 30 with subfix -, and TARJETA counted 840 against 820 gives
			// 20 with subfix +.
			for (CloseCashOutPMLDTO closeCashOutPMLDTO : paymentsByPayMentsNoTip) {
				PaymentMethodsDescription payment = close.getPaymentMethodsDescriptions().stream()
						.filter($ -> $.getPaymentMethod().getName().equals(closeCashOutPMLDTO.getName())).findFirst().orElse(null);

				BigDecimal forPayment = BigDecimal.ZERO;
				// Solo lo aplica para efectivo
				if (closeCashOutPMLDTO.getName().toUpperCase().equals("EFECTIVO")) {

					// As in closeCashOut, only EFECTIVO also takes initial amount, deposits and
					// withdrawals, here using the totals stored on the cash-out when it was
					// closed.
					forPayment = closeCashOutPMLDTO.getAmount()
							.add(closeCashOutPMLDTO.getTip())
							.add(cashOutClose.getInitialAmount())
							.add(cashOutClose.getTotalDeposits())
							.subtract(cashOutClose.getTotalWithdrawals());
				} else {
					forPayment = closeCashOutPMLDTO.getAmount().add(closeCashOutPMLDTO.getTip());
				}

				CloseCashOutPMLDTO data = new CloseCashOutPMLDTO();
				data.setName(closeCashOutPMLDTO.getName());
				if (payment == null) {
					data.setAmount(BigDecimal.ZERO);
				} else {
					data.setAmount(payment.getAmount());
				}

				data.setTip(data.getAmount().subtract(forPayment));

				if (data.getTip().compareTo(BigDecimal.ZERO) < 0) {
					data.setSubfix("-");
					data.setTip(data.getTip().abs());
				} else if (data.getTip().compareTo(BigDecimal.ZERO) > 0) {
					data.setSubfix("+");
				} else {
					data.setSubfix("");
				}

				coPayment.add(data);
				// Removing the matched entry leaves only counted methods that had no sales, which
				// the next block reports.
				close.getPaymentMethodsDescriptions().remove(payment);
			}
			if (!close.getPaymentMethodsDescriptions().isEmpty()) {
				logger.info("payments of closeCashout size " + close.getPaymentMethodsDescriptions().size());

				for (PaymentMethodsDescription payment : close.getPaymentMethodsDescriptions()) {
					CloseCashOutPMLDTO data = new CloseCashOutPMLDTO();
					data.setName(payment.getPaymentMethod().getName());
					data.setAmount(payment.getAmount());

					// A counted method without sales expects 0, so its whole counted amount is the
					// difference, and any positive amount gets subfix +.
					data.setTip(data.getAmount().subtract(BigDecimal.ZERO));

					if (data.getTip().compareTo(BigDecimal.ZERO) < 0) {
						data.setSubfix("-");
						data.setTip(data.getTip().abs());
					} else if (data.getTip().compareTo(BigDecimal.ZERO) > 0) {
						data.setSubfix("+");
					} else {
						data.setSubfix("");
					}

					coPayment.add(data);
				}

			}

		}

		response.put("coPayment", coPayment);
		// The projection given here is replaced at once by the type-of-service projection, so the
		// query groups sales of this cash-out by typeOfservice.
		Criteria saleBySerCrit = session.createCriteria(Sale.class)
				.createAlias("cashOut", "cashOut")
				.setProjection(Projections.projectionList()
						.add(Projections.sqlProjection("sum (paymentmet1_.amount +paymentmet1_.tip) as amount ",
						new String[] { "amount" },
						new Type[] { new BigDecimalType() }))
						.add(Projections.groupProperty("paymentMethodBahavior.description"), "name"))
						.add(Restrictions.eq("cashOut.uuid", cashOutClose.getUuid()))
						.add(Restrictions.in("status", statusList))
						.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class));

		saleBySerCrit.setProjection(projListByPaymentTypeOfservice)
		.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class));

		List<CloseCashOutPMLDTO> saleByTypeOfService = saleBySerCrit.list();

		// Percentage is the group's amount over the cash-out's item price_base sum, truncated to
		// an int: 450 over 1200 is 37.5, stored as 37.
		saleByTypeOfService.forEach(closeDTO -> {
			double count = closeDTO.getAmount().doubleValue();
			double percentage = count / priceBaseOpItem.doubleValue();
			percentage = percentage * 100;
			closeDTO.setPercentage((int) percentage);
			closeDTO.setName(closeDTO.getTypeOfService().toString());
		});
		
		response.put("saleByTypeOfService", saleByTypeOfService);
		BigDecimal subTotal = saleByTypeOfService.stream()
				.map(CloseCashOutPMLDTO::getAmount)
				.reduce(BigDecimal.ZERO, BigDecimal::add);

		// Net sales is the type-of-service subtotal minus discounts: 1800 - 120 = 1680.
		BigDecimal neto = subTotal.subtract(totalDiscounts);

		response.put("subTotal", subTotal);
		response.put("neto",neto);
		// The native query below takes status names as text, and only CLOSE and STAMPED, not the
		// full list used by the Criteria queries.
		List<String> statusListStr = new ArrayList<>();
		statusListStr.add(OperationStatus.CLOSE.name());
		statusListStr.add(OperationStatus.STAMPED.name());

		// Ventas por categoría raíz: suma las hojas y acumula hacia arriba en el árbol de categorías
		String firstQuery =
				"\r\nWITH RECURSIVE itemsCar AS (\r\n" + "\tselect itemsCar2.uuid ,"
						+ "itemsCar2.\"name\"  as nameCat ,"
						+ "itemsCar2.type_node, "
						+ "itemsCar2.item_category_uuid, "
						+ "sum(opItem.price_base) as total, "
						+ " sum(opItem.quantity) as count\r\n"
						+ "\t\t--,0 as count \r\n"
						+ "\t\tfrom\r\n"
						+ "\t\t\t\r\n"
						+ "\t\t\tpos_operation_item opItem\r\n"
						+ "\t\t\t\r\n"
						+ "\t\t\tinner join \r\n"
						+ "\t\t\t\tpos_operation op\r\n"
						+ "\t\t\ton op.uuid = opItem.operation_uuid and "
						+ "op.cash_out_uuid = CAST(:cashoutUUid as uuid)  "
						+ "\r\n"
						+ "\t\t\t\r\n\t\r\n"
						+ "\t\t\tinner join \r\n"
						+ "\t\t\t\tpos_presentation  pPres\r\n"
						+ "\t\t\ton pPres.uuid = opItem.presentation_uuid\r\n"
						+ "\t\t\t\r\n"
						+ "\t\t\tinner join\r\n"
						+ "\t\t\t\tpos_item pItem \r\n"
						+ "\t\t\ton pPres.item_uuid = pItem.uuid\r\n\r\n"
						+ "\t\t\tinner join \r\n"
						+ "\t\t\t\tpos_item_category  itemsCar2\r\n"
						+ "\t\t\ton itemsCar2.uuid = pItem.category_uuid and "
						+ "itemsCar2.type_node='Leaf'\r\n"
						+ "\t\t\t\r\n"
						+ "           where opItem.way_sale= :waySale"
						+ "           and op.dtype = :dtype"
						+ "           and op.status in :status"
						+ "\t\tgroup by itemsCar2.uuid\r\n"
						+ " union all\r\n  \t\r\n"
						+ "\t\t SELECT\r\n"
						+ "\t\t\t itCat.uuid,\r\n"
						+ "\t\t\t itCat.\"name\" as nameCat,\r\n"
						+ "\t\t\t itCat.type_node,\r\n"
						+ "\t\t\t itCat.item_category_uuid,\r\n"
						+ "\t\t\t s.total,\r\n"
						+ "\t\t\t s.count\r\n"
						+ "\t\t\t \r\n"
						+ "\t\t \r\n"
						+ "\t\t FROM\r\n"
						+ "\t\t \tpos_item_category itCat\r\n"
						+ "\t\t INNER JOIN itemsCar s ON s.item_category_uuid = itCat.uuid\r\n"
						+ ")\r\n"
						+ "select itemsCar.nameCat as name "
						+ ",sum(itemsCar.count) as count, "
						+ "sum(total) as amount from itemsCar  where itemsCar.type_node='Root' group by itemsCar.uuid, itemsCar.nameCat;";

		// The recursive CTE sums price_base and quantity per leaf category for UNIT items of Sale
		// operations of this cash-out, then copies each sum up through item_category_uuid to every
		// ancestor. The final select keeps Root rows and adds them up: leaves worth 100 and 50
		// under one root, through any depth, give that root 150.
		List<CloseCashOutPMLDTO> saleByRootCategory =
				session.createSQLQuery(firstQuery)
				.setParameter("cashoutUUid", cashOutClose.getUuid().toString())
				.setParameter("waySale", WaySaleItem.UNIT.toString())
				.setParameter("dtype", Sale.class.getSimpleName())
				.setParameter("status", statusListStr)
				.addScalar("name", StringType.INSTANCE)
				.addScalar("count", LongType.INSTANCE)
				.addScalar("amount", BigDecimalType.INSTANCE)
				.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class)).list();

		// Same truncated percentage as type of service, over the same price_base denominator.
		saleByRootCategory.forEach(closeDTO -> {
			double count = closeDTO.getAmount().doubleValue();
			double percentage = count / priceBaseOpItem.doubleValue();
			percentage = percentage * 100;
			closeDTO.setPercentage((int) percentage);
		});


		response.put("saleByRootCategory", saleByRootCategory);

		// Per tax rate, one projection sums priceBase, labelled VENTA, and the other sums
		// ivaGenerated, labelled Impuesto. The rate is grouped by the raw taxrate_iva column and
		// cast to text for the name.
		ProjectionList projSaleByTipOfTax = Projections.projectionList();
		projSaleByTipOfTax.add(Projections.sum("priceBase"), "amount");
		projSaleByTipOfTax
				.add(Projections.sqlGroupProjection("CAST(taxrate_iva as varchar) as name", "taxrate_iva",
						new String[] {"name"}, new Type[] { new StringType() }));
		projSaleByTipOfTax.add(Projections.sqlProjection("'VENTA' as subfix", new String[] {"subfix"}, new Type[] {new StringType()}),"subfix");

		ProjectionList projIvaGenerateByTipOfTax = Projections.projectionList();
		projIvaGenerateByTipOfTax.add(Projections.sum("ivaGenerated"), "amount");
		projIvaGenerateByTipOfTax
				.add(Projections.sqlGroupProjection("CAST(taxrate_iva as varchar) as name", "taxrate_iva",
						new String[] { "name" }, new Type[] { new StringType() }));
		projIvaGenerateByTipOfTax.add(Projections.sqlProjection("'Impuesto' as subfix", new String[] {"subfix"}, new Type[] {new StringType()}),"subfix");

		// Only UNIT items of Sale operations in the report statuses belong to this cash-out's tax
		// breakdown.
		Criteria taxesCrit = session.createCriteria(OperationItem.class)
				.createAlias("operation", "operation")
				.createAlias("operation.cashOut", "cashOut")
				.add(Restrictions.eq("cashOut.uuid", cashOutClose.getUuid()))
				.add(Restrictions.eq("waySale", WaySaleItem.UNIT))
				.add(Restrictions.in("operation.status", statusList))
				.add(Restrictions.eq("operation.class", "Sale"))
				.setProjection(projSaleByTipOfTax).setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class));
		List<CloseCashOutPMLDTO> saleByTypeOfTaxOnlyPriceBase = taxesCrit.list();

		taxesCrit.setProjection(projIvaGenerateByTipOfTax)
		.setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutPMLDTO.class));

		List<CloseCashOutPMLDTO> saleByTypeOfTaxOnlyIvaGenerate = taxesCrit.list();
		BigDecimal totalTaxes = saleByTypeOfTaxOnlyIvaGenerate.stream().map(CloseCashOutPMLDTO::getAmount)
				.reduce(BigDecimal.ZERO, BigDecimal::add);

		response.put("totalTaxes", totalTaxes);

		// Interleaves the two lists: each IVA row is inserted right after the price row with the
		// same rate text, and both names are cut to characters 2 and 3 plus %. If the rate text
		// were 0.16 it becomes 16%. The index only moves forward, so both lists must come in the
		// same rate order and each rate text needs at least four characters.
		int i = 0;
		for (CloseCashOutPMLDTO closeCashOutPMLDTO : saleByTypeOfTaxOnlyIvaGenerate) {
			while (i < saleByTypeOfTaxOnlyPriceBase.size()) {
				if (closeCashOutPMLDTO.getName().equals(saleByTypeOfTaxOnlyPriceBase.get(i).getName())) {

					closeCashOutPMLDTO.setName(closeCashOutPMLDTO.getName().substring(2, 4) + "%");
					saleByTypeOfTaxOnlyPriceBase.add(i + 1, closeCashOutPMLDTO);
					saleByTypeOfTaxOnlyPriceBase.get(i).setName(saleByTypeOfTaxOnlyPriceBase.get(i).getName().substring(2, 4)
							+ "%");
					i = i + 1;
					break;
				}
				i = i + 1;
			}
		}
		response.put("saleTaxesDesglosed", saleByTypeOfTaxOnlyPriceBase);

		// Adds the interleaved rows, so the result is price bases plus their taxes: 1000 + 160 +
		// 200 + 0 = 1360.
		BigDecimal ventasConImpuestos = saleByTypeOfTaxOnlyPriceBase.stream().map(CloseCashOutPMLDTO::getAmount)
				.reduce(BigDecimal.ZERO, BigDecimal::add);

		response.put("ventasConImpuestos", ventasConImpuestos);

		// Read-only DTO of the stored totals, whose initial amount also opens the ledger below.
		projListHidrated = Projections.projectionList();
		projListHidrated.add(Projections.property("uuid").as("uuid"));
		projListHidrated.add(Projections.property("startDate").as("startDate"));
		projListHidrated.add(Projections.property("endDate").as("endDate"));
		projListHidrated.add(Projections.property("initialAmount").as("initialAmount"));
		projListHidrated.add(Projections.property("finalAmount").as("finalAmount"));
		projListHidrated.add(Projections.property("totalSales").as("totalSales"));
		projListHidrated.add(Projections.property("totalDeposits").as("totalDeposits"));
		projListHidrated.add(Projections.property("totalWithdrawals").as("totalWithdrawals"));
		projListHidrated.add(Projections.property("missing").as("missing"));
		projListHidrated.add(Projections.property("surplus").as("surplus"));
		projListHidrated.add(Projections.property("status").as("status"));
		projListHidrated.add(Projections.property("cashier.userName").as("casherUserName"));
		projListHidrated.add(Projections.property("supervisorClose.uuid").as("supervisorCloseUUID"));
		projListHidrated.add(Projections.property("supervisorClose.userName").as("supervisorCloseUserName"));
		UUID uuid = cashOutClose.getUuid();
		Criteria criteriaHidrated =
				session.createCriteria(CashOut.class).createAlias("cashier", "cashier", JoinType.LEFT_OUTER_JOIN)
						.createAlias("supervisorClose", "supervisorClose", JoinType.LEFT_OUTER_JOIN).add(Restrictions.eq("uuid", uuid))
						.setProjection(projListHidrated).setResultTransformer(new AliasToBeanResultTransformer(CloseCashOutDTO.class));
		criteriaHidrated.setReadOnly(true);
		CloseCashOutDTO cashOutDTO = (CloseCashOutDTO) criteriaHidrated.uniqueResult();

		// Inserted first without a leading space; it does not start with " -", so the balance loop
		// adds it.
		CloseCashOutPMLDTO inicial = new CloseCashOutPMLDTO("+ EFECTIVO INICIAL", cashOutDTO.getInitialAmount());
		payments.add(0, inicial);

		response.put("cuentaT", payments);

		// Signed sum of ledger lines: initial 500 + EFECTIVO 1200 + TARJETA 800 + deposits 100 -
		// withdrawals 300 - tips paid 50 = 2250.
		BigDecimal saldoFinal = BigDecimal.ZERO;

		for (CloseCashOutPMLDTO e: payments) {
			if (e.getName().startsWith(" -")) {
				saldoFinal = saldoFinal.subtract(e.getAmount());
			} else {
				saldoFinal = saldoFinal.add(e.getAmount());
			}
		}

		// The line name must be exactly " + EFECTIVO", which comes from the payment behavior
		// description with the prefix added above.
		Optional<CloseCashOutPMLDTO> efectivoPaymentOptional = payments.stream()
				.filter(e -> e.getName().equals(" + EFECTIVO")).findFirst();

		BigDecimal efectivoFinal = cashOutDTO.getInitialAmount();

		if (efectivoPaymentOptional.isPresent()) {
			efectivoFinal = efectivoFinal.add(efectivoPaymentOptional.get().getAmount());
		}

		// Cash on hand is initial + EFECTIVO - tips paid - withdrawals; deposits are not added:
		// 500 + 1200 - 50 - 300 = 1350.
		efectivoFinal = efectivoFinal.subtract(totalRetiroPropina).subtract(totalRetiro);

		response.put("efectivoFinal", efectivoFinal);


		response.put("saldoFinal", saldoFinal);
		response.put("cashOutDTO", cashOutDTO);
		response.put("payments", payments);
		response.put("coPayment", coPayment);
		return response;
	}

	@Override
	@Transactional
	public Integer getPreviousfolioOfDay(Place place, Register register, String configCode) {

		Session session = em.unwrap(Session.class);

		Config startdayconfig = configService.getConfiguration(place, configCode);
		LocalTime time = null;

		if (startdayconfig == null) {
			time = LocalTime.MIN;
		} else {
			String value = startdayconfig.getValue();
			// The config value must parse as an ISO local time; any other text makes
			// LocalTime.parse throw.
			time = LocalTime.parse(value);
		}
		Criteria criteria = session.createCriteria(CashOut.class).createAlias("register", "register")
				.createAlias("register.place", "place")
				.add(Restrictions.eq("type", CashoutType.PARTIAL))
				.add(Restrictions.eq("register.uuid", register.getUuid()))
				.add(Restrictions.gt("startDate", LocalDateTime.of(LocalDate.now(), time)))
				.addOrder(Order.desc("startDate")).setMaxResults(1)
				.setProjection(Projections.property("dayConsecutive"));

		Integer result = (Integer) criteria.uniqueResult();
		if (result == null) {
			return 0;
		}
		return result;
	}

	@Override
	@Transactional
	public Boolean isFirstWithStartDayConfig(Place place, Register register, String configCode) {
		Session session = em.unwrap(Session.class);

		Config startdayconfig = configService.getConfiguration(place, configCode);
		if (startdayconfig == null) {
			return this.isFirstOfRegister(register);
		}
		String value = startdayconfig.getValue();
		LocalTime time = LocalTime.parse(value);
		Criteria criteria = session.createCriteria(CashOut.class).createAlias("register", "register")
				.createAlias("register.place", "place")
				.add(Restrictions.eq("type", CashoutType.PARTIAL))
				.add(Restrictions.eq("register.uuid", register.getUuid()))
				.add(Restrictions.gt("startDate", LocalDateTime.of(LocalDate.now(), time)))
				.setProjection(Projections.count("uuid"));
		Long count = (Long) criteria.uniqueResult();

		if (count == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	@Transactional
	public BigInteger getPreviousfolio(Place place) {
		Session session = em.unwrap(Session.class);
		Criteria criteria = session.createCriteria(CashOut.class).createAlias("register", "register")
				.createAlias("register.place", "place")
				.add(Restrictions.eq("type", CashoutType.PARTIAL))
				.add(Restrictions.eq("place.uuid", place.getUuid()))
				.setMaxResults(1)
				.addOrder(Order.desc("endDate"))
				.setProjection(Projections.property("folio"));

		BigInteger count = (BigInteger) criteria.uniqueResult();

		return count;
	}

	@Override
	@Transactional
	public Boolean isThereNotClosedCashOutOfEndDateConfig(Place place, Register register, String code) {
		Session session = em.unwrap(Session.class);
		Config endDayConfig = configService.getConfiguration(place, code);
		if (endDayConfig == null) {
			return false;
		}
		String value = endDayConfig.getValue();
		LocalTime time = LocalTime.parse(value);

		Criteria criteria = session.createCriteria(CashOut.class).createAlias("register", "register")
				.add(Restrictions.eq("register.uuid", register.getUuid()))
				.add(Restrictions.eq("type", CashoutType.PARTIAL))
				.add(Restrictions.eq("status", CashoutStatus.OPEN))
				.add(Restrictions.lt("startDate", LocalDateTime.of(LocalDate.now(), time)))
				.setProjection(Projections.count("uuid"));

		Long count = (Long) criteria.uniqueResult();

		return ((count != null) && (count > 0));

	}

	@Override
	public BigDecimal getTotalWithdrawalsNoTipsPayed(CloseCahsOutShowDTO cashOut) {
		// The left join keeps withdrawals with no waiter tip account, and isNull then keeps only
		// those; null when none match.
		Session session = em.unwrap(Session.class);
		BigDecimal totalSale = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
		totalSale = (BigDecimal) session.createCriteria(Withdrawal.class).createAlias("cashOut", "cashOut").createAlias("waiterTipAccount",
				"waiterTipAccount", JoinType.LEFT_OUTER_JOIN).setProjection(Projections.sum("varBigDecimal1"))
				.add(Restrictions.eq("cashOut.uuid", cashOut.getUuid()))
				.add(Restrictions.isNull("waiterTipAccount.uuid"))
				.uniqueResult();

		return totalSale;
	}

	@Override
	public BigDecimal getTotalWithdrawalsOfTipsPayed(CloseCahsOutShowDTO cashOut) {
		// The inner join and isNotNull keep only withdrawals tied to a waiter tip account, the
		// tips paid out.
		Session session = em.unwrap(Session.class);
		BigDecimal totalSale = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
		totalSale = (BigDecimal) session.createCriteria(Withdrawal.class)
				.createAlias("cashOut", "cashOut")
				.createAlias("waiterTipAccount", "waiterTipAccount")
				.setProjection(Projections.sum("varBigDecimal1"))
				.add(Restrictions.eq("cashOut.uuid", cashOut.getUuid()))
				.add(Restrictions.isNotNull("waiterTipAccount.uuid"))
				.uniqueResult();

		return totalSale;
	}

	@Override
	public BigDecimal getTotalByQuickService(CloseCahsOutShowDTO cashOut) {
		// Sums the cash-out's withdrawals linked to a waiter tip account, the same selection as
		// getTotalWithdrawalsOfTipsPayed.
		Session session = em.unwrap(Session.class);
		BigDecimal totalSale = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_EVEN);
		totalSale = (BigDecimal) session.createCriteria(Withdrawal.class).createAlias("cashOut", "cashOut")
				.createAlias("waiterTipAccount", "waiterTipAccount").setProjection(Projections.sum("varBigDecimal1"))
				.add(Restrictions.eq("cashOut.uuid", cashOut.getUuid())).add(Restrictions.isNotNull("waiterTipAccount.uuid"))
				.uniqueResult();

		return totalSale;
	}

	@Override
	public BigDecimal getTotalByCommand(CloseCahsOutShowDTO cashOut) {

		return null;
	}

	@Override
	public PagePos<?> findAllPaginableDTOFilter(int pageNumber, int PageSize, Map<String, Object> filtros) {
		return null;
	}

	/**
	 * Este metodo es el encargado de traer el folio inicial en base a las fechas de inicio y final.
	 * @param global Objeto con las fechas correspondientes al un día específico.
	 * @return folio inicial
	 */
	@Override
	public String getInitialThirdInvoiceFolio(CashOut global) {
		Session session = em.unwrap(Session.class);

		// Earliest-created invoice whose due date falls in [start, end) of the global, with no
		// place filter; the fallback text is returned when none exists.
		Criteria criteria = session.createCriteria(Invoice.class).add(Restrictions.ge("dueDate", global.getStartDate()))
				.add(Restrictions.lt("dueDate", global.getEndDate()))
				.setProjection(Projections.projectionList()
						.add(Projections.property("folio")
								.as("folio")))
				.addOrder(Order.asc("audit.createdOn"))
				.setMaxResults(1);
		String folio = (String) criteria.uniqueResult();
		return folio != null ? folio : "Sin folio inicial";
	}

	/**
	 * Este metodo es el encargado de traer el folio final en base a las fechas de inicio y final.
	 * @param global Objeto con las fechas correspondientes al un día específico.
	 * @return folio final
	 */
	@Override
	public String getLastThirdInvoiceFolio(CashOut global) {
		Session session = em.unwrap(Session.class);

		// Same window, latest-created invoice.
		Criteria criteria = session.createCriteria(Invoice.class).add(Restrictions.ge("dueDate", global.getStartDate()))
				.add(Restrictions.lt("dueDate", global.getEndDate()))
				.setProjection(Projections.projectionList()
						.add(Projections.property("folio")
								.as("folio")))
				.addOrder(Order.desc("audit.createdOn"))
				.setMaxResults(1);
		String folio = (String) criteria.uniqueResult();
		return folio != null ? folio : "Sin folio final";
	}

	@Override
	public String getGeneralInvoiceFolio(CashOut globalCashout) {

		Session session = em.unwrap(Session.class);


		List<OperationStatus> statuses = new ArrayList<>();
		statuses.add(OperationStatus.STAMPED);
		statuses.add(OperationStatus.STAMPED_ERROR);

		// Latest-created invoice in STAMPED status linked to this global through globalCashout;
		// the outer join followed by the UUID equality still requires a link.
		Criteria criteria = session.createCriteria(Invoice.class)
				.createAlias("globalCashout", "globalCashout", JoinType.LEFT_OUTER_JOIN)
				.add(Restrictions.eq("status", OperationStatus.STAMPED))
				.add(Restrictions.eq("globalCashout.uuid", globalCashout.getUuid()))
				.addOrder(Order.desc("audit.createdOn"))
				.setMaxResults(1);
		Invoice invoice = (Invoice) criteria.uniqueResult();

		String initial = "";
		if(invoice != null){
			initial = invoice.getFolio();
		} else {
			initial = "Sin folio";
		}

		return initial;
	}

	@Override
	public void localForwarding(List<UUID> list) {
		// For each cash-out in the list, reloads it hydrated and creates a local backend message
		// with FORWARD_CASHOUT.
		logger.info("Cashout local forwarding");
		int count = 0;
		Session session = em.unwrap(Session.class);
		Criteria criteria = session.createCriteria(CashOut.class);
		criteria.add(Restrictions.in("uuid", list));
		List<CashOut> cashOuts = criteria.list();
		if (cashOuts != null) {
			for(CashOut cashOut: cashOuts) {
				CashOut cashOutMessage = this.getCashOutHidrated(cashOut.getUuid());
				messageCreatorService.createBackendMessageLocal(cashOutMessage, MessageAction.FORWARD_CASHOUT);
				// Pauses 10 ms between messages; an interruption is only logged, and the loop goes
				// on with the next cash-out.
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					logger.error(e.getMessage());
				}
				count++;
				logger.info(String.format("Cashout messages created: %d", count));
			}
		}

	}

	@Override
	public void cloudForwarding(List<UUID> list, Enterprise enterprise, Place place) {
		logger.info("Method no implemented");

	}

	@Override
	@Transactional
	public List<CashOutMovementDTO> getDeposits(CashOut cashOut) {
		// One createdOn and amount pair per deposit, in the order the database returns them, since
		// no order is added.
		ProjectionList projList = Projections.projectionList();
		projList.add(Projections.property("audit.createdOn").as("createdOn"));
		projList.add(Projections.property("varBigDecimal1").as("amount"));

		Session session = em.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Deposit.class);
		criteria.add(Restrictions.eq("cashOut", cashOut));
		criteria.setProjection(projList);
		criteria.setResultTransformer(new AliasToBeanResultTransformer(CashOutMovementDTO.class));
		List<CashOutMovementDTO> result = criteria.list();
		return result;
	}

	@Override
	@Transactional
	public List<CashOutMovementDTO> getWithdrawals(CashOut cashOut) {
		// Same movement listing over withdrawals.
		ProjectionList projList = Projections.projectionList();
		projList.add(Projections.property("audit.createdOn").as("createdOn"));
		projList.add(Projections.property("varBigDecimal1").as("amount"));

		Session session = em.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Withdrawal.class);
		criteria.add(Restrictions.eq("cashOut", cashOut));
		criteria.setProjection(projList);
		criteria.setResultTransformer(new AliasToBeanResultTransformer(CashOutMovementDTO.class));
		List<CashOutMovementDTO> result = criteria.list();
		return result;
	}

	@Override
	@Transactional
	public List<StatusCount> getSalesCount(CashOut cashOut) {

		// Number of sales per status in the cash-out, one StatusCount per status present.
		ProjectionList projList = Projections.projectionList();
		projList.add(Projections.groupProperty("status").as("status"));
		projList.add(Projections.count("status").as("quantity"));

		Session session = em.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Sale.class);
		criteria.add(Restrictions.eq("cashOut", cashOut));
		criteria.setProjection(projList);
		criteria.setResultTransformer(new AliasToBeanResultTransformer(StatusCount.class));
		List<StatusCount> result = criteria.list();
		return result;
	}

	@Override
	@Transactional
	public List<StatusCount> getAccountCount(CashOut cashOut) {
		// Counts COMMAND accounts per status that belong to this cash-out or have no cash-out yet,
		// leaving out DELETE.
		ProjectionList projList = Projections.projectionList();
		projList.add(Projections.groupProperty("status").as("status"));
		projList.add(Projections.count("status").as("quantity"));

		Session session = em.unwrap(Session.class);
		Criteria criteria = session.createCriteria(Account.class);
		criteria.add(Restrictions.or(Restrictions.eq("cashOut", cashOut), Restrictions.isNull("cashOut")));
		criteria.add(Restrictions.eq("typeOfservice", CheckTypeOfService.COMMAND));
		criteria.add(Restrictions.ne("status", OperationStatus.DELETE));
		criteria.setProjection(projList);
		criteria.setResultTransformer(new AliasToBeanResultTransformer(StatusCount.class));
		List<StatusCount> result = criteria.list();
		return result;
	}

	@Override
	@Transactional
	public PagePos<PartialCashOutDTO> findCashOuts(Map<String, Object> params, int pageSize, int pageNumber) {

		Session session = em.unwrap(Session.class);
		ProjectionList list = Projections.projectionList();
		list.add(Projections.property("uuid").as("uuid"));
		list.add(Projections.property("status").as("status"));
		list.add(Projections.property("folio").as("folio"));
		list.add(Projections.property("startDate").as("startDate"));
		list.add(Projections.property("dayConsecutive").as("dayConsecutive"));
		list.add(Projections.property("register.name").as("register"));

		LocalDateTime startDate = (LocalDateTime) params.get("startDate");
		Register register = (Register) params.get("register");

		Criteria criteria = session.createCriteria(CashOut.class);
		criteria.createAlias("register", "register",JoinType.LEFT_OUTER_JOIN);
		criteria.add(Restrictions.ge("startDate", startDate));
		criteria.add(Restrictions.eq("register.uuid", register.getUuid()));
		criteria.add(Restrictions.eq("type", CashoutType.PARTIAL));

		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();

		Long numPages;

		// Same round-up page count as the other paged queries: 7 rows at size 5 give 2 pages.
		if (count % pageSize == 0) {
			numPages = (count / pageSize);
		} else {
			numPages = (count / pageSize) + 1;
		}

		int initPage = pageNumber * pageSize;

		// Clears the row count projection so the page projection and order apply to the rows
		// themselves.
		this.resetCriteriaProjections(criteria);

		criteria.addOrder(Order.desc("startDate"));
		criteria.setProjection(list);

		criteria.setResultTransformer(new AliasToBeanResultTransformer(PartialCashOutDTO.class));
		criteria.setFirstResult(initPage);
		criteria.setMaxResults(pageSize);
		if (count != 0) {
			PagePos<PartialCashOutDTO> page = new PagePos<>();

			List<PartialCashOutDTO> results = criteria.list();

			page.setRequest(results);
			page.setTotalItems(count);
			page.setTotalPages(numPages);

			return page;
		} else {
			PagePos<PartialCashOutDTO> page = new PagePos<>();
			page.setRequest(new ArrayList<>(0));
			page.setTotalItems(count);
			page.setTotalPages(numPages);
			return page;
		}
	}

	@Override
	@Transactional
	public CashOutPaginationDTO getCashOutDTO(UUID uuid) {
		User owner = this.getOwner();

		Session session = em.unwrap(Session.class);

		Criteria criteria = session.createCriteria(CashOut.class);
		criteria.createAlias("register", "register",JoinType.LEFT_OUTER_JOIN);
		criteria.createAlias("owner", "owner");
		criteria.createAlias("cashier", "cashier",JoinType.LEFT_OUTER_JOIN);

		criteria.add(Restrictions.eq("uuid", uuid));
		criteria.add(Restrictions.eq("owner.uuid", owner.getUuid()));

		ProjectionList projListHidrated = Projections.projectionList();
		projListHidrated.add(Projections.property("uuid").as("uuid"));
		projListHidrated.add(Projections.property("startDate").as("startDate"));
		projListHidrated.add(Projections.property("endDate").as("endDate"));
		projListHidrated.add(Projections.property("initialAmount").as("initialAmount"));
		projListHidrated.add(Projections.property("finalAmount").as("finalAmount"));
		projListHidrated.add(Projections.property("status").as("status"));
		projListHidrated.add(Projections.property("folio").as("folio"));
		projListHidrated.add(Projections.property("dayConsecutive").as("dayConsecutive"));
		projListHidrated.add(Projections.property("type").as("type"));
		projListHidrated.add(Projections.property("cashier.userName").as("cashierName"));
		projListHidrated.add(Projections.property("register.name").as("register"));

		criteria.setProjection(projListHidrated).setResultTransformer(new AliasToBeanResultTransformer(CashOutPaginationDTO.class));

		CashOutPaginationDTO result = (CashOutPaginationDTO) criteria.uniqueResult();
		return result;
	}

}
