/*
 * Holds String constants whose values are the camelCase names of cash-out properties. They run
 * from dates and amounts, through people such as the cashier and supervisors, to collections such
 * as invoices and partialCashOuts. Code that uses a constant gets whatever value is set here, so
 * each value must still match the name it stands for after a rename. The private constructor
 * throws IllegalStateException, so the class is never instantiated, even reflectively.
 */
package io.tellevan.UltimatePOS.domain.property;

public class CashOutProperty {




    private CashOutProperty() {
        throw new IllegalStateException("Utility class");
    }

    public static final String UUID             = "uuid";


    public static final String STARTDATE        = "startDate";

    public static final String ENDDATE          = "endDate";

    public static final String OPERATIONDATE    = "operationDate";

    public static final String INITIALAMOUNT    = "initialAmount";

    public static final String FINALAMOUNT      = "finalAmount";

    public static final String TOTALSALES       = "totalSales";

    public static final String TOTALDEPOSITS    = "totalDeposits";

    public static final String TOTALWITHDRAWALS = "totalWithdrawals";

    public static final String MISSING          = "missing";

    public static final String SURPLUS          = "surplus";

    public static final String TIPS             = "tips";

    public static final String STATUS           = "status";

    public static final String TYPE             = "type";

    public static final String GENERALCASHOUT   = "generalCashOut";

    public static final String REGISTER         = "register";

    public static final String CASHIER          = "cashier";

    public static final String SUPERVISOROPEN   = "supervisorOpen";

    public static final String SUPERVISORCLOSE  = "supervisorClose";

    public static final String OWNER            = "owner";

    public static final String INVOICES         = "invoices";

    public static final String DEPOSITS         = "deposits";

    public static final String WITHDRAWALS      = "withdrawals";

    public static final String PARTIALCASHOUTS  = "partialCashOuts";

    public static final String SALES            = "sales";

    public static final String OPENCASHOUTS     = "openCashOuts";

    public static final String CLOSECASHOUTS    = "closeCashOuts";

    public static final String FOLIO            = "folio";

    public static final String DAYCONSECUTIVE   = "dayConsecutive";


}
