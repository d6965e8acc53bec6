/*
 * Defines cash-out handling for registers and places. It saves, loads and deletes cash-outs, finds
 * the current one for a register, and prepares and closes closing data. It computes sales,
 * deposit, withdrawal, tip and cash totals, and generates global and partial reports or PDFs. It
 * also checks folios and day boundaries, and pages filtered lists. It carries the message-support,
 * pagination and message-forwarding contracts too. Most total calculations take the same
 * CloseCahsOutShowDTO type that getCashOutForClosing and getCashOutForClosingMaster return.
 */
package io.tellevan.UltimatePOS.service;

import io.tellevan.UltimatePOS.domain.CashOut;
import io.tellevan.UltimatePOS.domain.CashoutStatus;
import io.tellevan.UltimatePOS.domain.CloseCashOut;
import io.tellevan.UltimatePOS.domain.OperationStatus;
import io.tellevan.UltimatePOS.domain.dto.CashOut.CashOutDTO;
import io.tellevan.UltimatePOS.domain.dto.CashOut.CashOutPaginationDTO;
import io.tellevan.UltimatePOS.domain.dto.CashOut.CloseCahsOutShowDTO;
import io.tellevan.UltimatePOS.domain.dto.CashOut.GlobalCashOutDTO;
import io.tellevan.UltimatePOS.domain.dto.CashOut.PartialCashOutDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.CashOutMovementDTO;
import io.tellevan.UltimatePOS.domain.dto.Operation.StatusCount;
import io.tellevan.UltimatePOS.messages.service.MessageForwardingService;
import io.tellevan.UltimatePOS.user.domain.Enterprise;
import io.tellevan.UltimatePOS.user.domain.Place;
import io.tellevan.UltimatePOS.user.domain.Register;
import io.tellevan.UltimatePOS.util.PagePos;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface CashOutService extends MessageSupportService<CashOut, String>, PaginableService<CashOut, String>, MessageForwardingService {
    CashOut saveThisCashOut(CashOut cashOut);
    CashOut getCashOut(String id);
    CashOut saveCashOut(CashOut cashOut);
    void delteCashOut(String cashOutId);
    Iterable<CashOut> getAll();
    /**
     * Takes both the closing DTO and the CloseCashOut entity, and returns the outcome as a Map of
     * String to Object.
     */
    Map<String, Object> closeCashOut(CloseCahsOutShowDTO closeData, CloseCashOut closeCashOut);

    /**
     * Takes the Register entity, while getCurrentCashOutMaster takes only a register UUID.
     */
    public CashOut getCurrentCashOut(Register register);
    public CashOut getCurrentCashOutMaster(UUID registerId);
    public CloseCahsOutShowDTO getCashOutForClosingMaster(UUID registerid);
    public Map<String, Object> getCloseCashOutForCorteX(List<OperationStatus> validationStatuses, UUID registerId);
    /**
     * Returns an Integer and also needs the register and a day string, whereas getPreviousfolio
     * takes only the place and returns a BigInteger.
     */
    Integer getPreviousfolioOfDay(final Place place, final Register register, final String sadmisDay);
    BigInteger getPreviousfolio(Place place);
    Boolean isFirstWithStartDayConfig(final Place place, final Register register, final String sadmisDay);
    Boolean isThereNotClosedCashOutOfEndDateConfig(final Place place, final Register register, final String sadmisDay);
    public BigDecimal getTotalWithdrawalsNoTipsPayed(CloseCahsOutShowDTO withdrawals);
    public BigDecimal getTotalWithdrawalsOfTipsPayed(CloseCahsOutShowDTO withdrawals);

    public BigDecimal getTotalByQuickService(CloseCahsOutShowDTO closeCahsOutShowDTO);
    public BigDecimal getTotalByCommand(CloseCahsOutShowDTO closeData);
    public Boolean isFirstOfRegister(Register register);
    List<CashOut> getCashOutForPlace(Place place, CashoutStatus status);

    /**
     * This overload also needs the Place and returns a Map, while the one at the end of the
     * interface takes only the last global cash-out and returns a GlobalCashOutDTO.
     */
    Map<String, Object> generateGlobal(CashOut lastGlobal , Place place);
    CashOut getCashOutHidrated(UUID cashOutId);
    CashOut getCashOutHidratedForDeposits(UUID cashOutId);
    CashOut getCashOutHidratedForWithdrawals(UUID cashOutId);
    /**
     * Unlike the other totals, takes a list of OperationStatus values alongside the close data.
     */
    BigDecimal getTotalSales(CloseCahsOutShowDTO closeData, List<OperationStatus> stautuses);
    BigDecimal getTotalDeposits(CloseCahsOutShowDTO closeData);
    BigDecimal getTotalWithdrawals(CloseCahsOutShowDTO closeData);
    BigDecimal getTotalCash(CashOut cashOut);

    /**
     * Three isPossible overloads check by place, by place and date, or by close data, and all
     * return a boxed Boolean.
     */
    Boolean isPossible(Place place);
    Boolean isPossible(Place place, LocalDate date);
    boolean existGlobal(Place place, LocalDate parse);
    Boolean isPossible(CloseCahsOutShowDTO closeCahsOutShowDTO);
    GlobalCashOutDTO generateGlobalPDF(CashOut cashOut);
    GlobalCashOutDTO generateGlobalReport(CashOut cashOut);
    Map<String, Object> generatePartialPDF(CashOut cashout);
    public CloseCahsOutShowDTO getCashOutForClosing(Register register);


    public String  getCurrentCasherName(CashOut cashOut);
    public Boolean isFirst(Place place);
    Boolean thereIsACloseGlobalCashout(UUID placeId);
    /**
     * Filters come as an untyped map, and the final on the enterprise parameter has no effect on
     * implementations.
     */
    PagePos<CashOutDTO> getCashOutListForPlaceAndDatesPaginated(int page, int size,
                                                                Map<String, Object> filters, final Enterprise enterprise);

    
    String getInitialThirdInvoiceFolio(CashOut cashOut);
    String getLastThirdInvoiceFolio(CashOut cashOut);
    String getGeneralInvoiceFolio(CashOut cashOut);
    List<CashOutMovementDTO> getDeposits(CashOut cashOut);
    List<StatusCount> getSalesCount(CashOut cashOut);
    List<CashOutMovementDTO> getWithdrawals(CashOut cashOut);
    List<StatusCount> getAccountCount(CashOut cashOut);
	/**
	 * Paged lookup driven by a filter map, with page and size placed after the filters, unlike
	 * getCashOutListForPlaceAndDatesPaginated, where they come first.
	 */
	PagePos<PartialCashOutDTO> findCashOuts(Map<String, Object> filterParams, int page, int size);
	CashOutPaginationDTO getCashOutDTO(UUID cashoutId);
	GlobalCashOutDTO generateGlobal(CashOut lastGlobal);

}
