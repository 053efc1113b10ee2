/*
 * Tracks cash per account during a run, turning delivered orders and facility costs into immediate
 * and delayed payments and covering any shortfall with loans. init builds the facility-to-account
 * map and a seller-to-buyer index of cash flow terms, and must run before any delivery, cost or
 * loan update arrives, since both maps are null until then. orderDelivered prices an order, picks
 * the matching cash flow, credits the shipper's account and debits the destination's. The part not
 * paid up front is settled later by a scheduled event. After each cash change an account either
 * borrows back to zero or repays old loans, and updateLoans accrues daily interest.
 */
package com.garlania.service.business.experiment.simulation;

import com.garlania.data.DateUtils;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.simulation.IAccounting;
import com.garlania.data.simulation.cash.AccountData;
import com.garlania.data.simulation.cash.CashFlow;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.simulation.model.IOrder;
import com.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.anylogic.engine.DynamicEvent;
import com.anylogic.engine.TimeUnits;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class Accounting implements IAccounting {
    /**
     * Fallback terms used when no configured cash flow matches: with a down payment ratio of 1.0
     * the whole order amount is settled at once and nothing is deferred.
     */
    private static final CashFlow DEFAULT_CASH_FLOW = new CashFlow();
    static {
        DEFAULT_CASH_FLOW.setDownPaymentRatio(1.0);
    }
    private final ALXManager manager;
    /**
     * Several facilities may share one Account object; if a facility appears in more than one
     * account, the account read last wins.
     */
    private Map<FacilityData, Account> accountsMap;

    /**
     * To quickly find all applicable cash flows: seller -> buyer -> cash flows
     */
    private Map<ISourceData, Map<IDestinationData, Set<CashFlow>>> cashFlows;

    public Accounting(ALXManager manager) {
        this.manager = manager;
    }

    private void fillCashFlows() {
        cashFlows = new LinkedHashMap<>();

        for (CashFlow cf : manager.getScenario().getCashFlows()) {
            // Seller and buyer groups are flattened so each individual source and destination gets
            // its own entry; a cash flow covering 2 sellers and 3 buyers lands in 6 sets.
            for (ISourceData seller : PersistableUtilities.getFlatSourcesList(cf.getSeller())) {
                Map<IDestinationData, Set<CashFlow>> buyers = cashFlows.computeIfAbsent(seller, s -> new LinkedHashMap<IDestinationData, Set<CashFlow>>());

                for (IDestinationData buyer : PersistableUtilities.getFlatDestinationsList(cf.getBuyer())) {
                    Set<CashFlow> set = buyers.computeIfAbsent(buyer, s -> new LinkedHashSet<>());

                    set.add(cf);
                }
            }
        }
    }

    private void fillAccountsMap() {
        accountsMap = new LinkedHashMap<>();

        for (AccountData ad : manager.getScenario().getAccounts()) {
            Account account = new Account(ad);

            // Only facilities of the DC and FACTORY types passed here receive an account; orders
            // touching other facilities find no account for that side.
            for (FacilityData f : PersistableUtilities.getFlatFacilitiesSet(ad.getFacilities(), new FacilityType[] { FacilityType.DC, FacilityType.FACTORY })) {
                accountsMap.put(f, account);
            }
        }
    }

    private CashFlow getCashFlow(IOrder order) {
        try {
            // A seller or buyer with no configured cash flow makes one of the map lookups return
            // null; the resulting NullPointerException is caught below and turned into the default
            // terms. Among matches, the first one in insertion order whose products and period fit
            // wins.
            return cashFlows.get(order.getShipper().getData())
                    .get(order.getDestination().getData())
                    .stream()
                    .filter(cf -> cf.getProduct().contains(order.getProduct()) && cf.getPeriod().contains(manager.currentPeriod()))
                    .findFirst()
                    .orElse(DEFAULT_CASH_FLOW);
        }
        catch (NullPointerException e) {
            return DEFAULT_CASH_FLOW;
        }
    }

    @Override
    public void orderDelivered(IOrder order) {
        Account shipperAccount = accountsMap.get(order.getShipper().getData());
        Account destinationAccount = accountsMap.get(order.getDestination().getData());

        // Orders between two facilities without accounts leave all cash unchanged.
        if (shipperAccount == null && destinationAccount == null) return;

        double price;
        MeasurementUnit unit;

        // Price source by priority: a batch price of at least 1e-08, then the order's own price
        // when delivering to a customer, else the product's manufacturing price. For example, a
        // batch priced 0 falls through to the next case.
        if (order.getBatch() != null && !(order.getBatch().getPricePerUnit() < 1e-08)) { //the batch has the highest priority for cost definition
            price = order.getBatch().getPricePerUnit();
            unit = order.getBatch().getCostUnit();
        }
        else if (order.getDestination().getData().getFacilityType() == FacilityType.CUSTOMER) {
            price = order.getPricePerUnit();
            unit = order.getPriceUnit();
        }
        else {
            price = order.getProduct().getMfgPrice();
            unit = order.getProduct().getCostUnit();
        }

        double orderCost = order.getQuantity() * price;

        CashFlow cf = getCashFlow(order);

        // The shipper receives money and the destination pays, with the same amount and the same
        // terms on both sides.
        if (shipperAccount != null) shipperAccount.update(orderCost, unit, cf, false);
        if (destinationAccount != null) destinationAccount.update(orderCost, unit, cf, true);
    }

    @Override
    public void updateAccount(IDC object, double costs, MeasurementUnit unit) {
        Account account = accountsMap.get(object.getData());
        // Facility costs are always paid at once, as a negative immediate cash change.
        if (account != null) account.updateCash(-costs, unit, false);
    }


    private class Account {
        private final AccountData accountData;
        private double cash;
        /**
         * Open loans, oldest first; repayment always takes from the head, so loans are settled in
         * the order they were taken.
         */
        private final LinkedList<Loan> loans;

        public Account(AccountData accountData) {
            super();

            this.accountData = accountData;
            this.cash = accountData.getInitialCash();

            // Seeds each statistic at account creation: cash with its starting value, loan,
            // payable and receivable with zero.
            manager.getStatisticsManager().addValue("i18n-StatisticsNames_Cash", cash, accountData.getCashUnit(), accountData.getName());
            manager.getStatisticsManager().addValue("i18n-StatisticsNames_Loan", 0.0, accountData.getCashUnit(), accountData.getName());
            manager.getStatisticsManager().addValue("i18n-StatisticsNames_Account_Payable", 0.0, accountData.getCashUnit(), accountData.getName());
            manager.getStatisticsManager().addValue("i18n-StatisticsNames_Account_Receivable", 0.0, accountData.getCashUnit(), accountData.getName());

            this.loans = new LinkedList<>();

            // A negative starting balance is turned into a loan at once, so cash starts at zero.
            if (cash < 0) loan();
        }

        public void update(double orderCost, MeasurementUnit unit, CashFlow cf, boolean toPay) {
            double downPayment = orderCost * cf.getDownPaymentRatio();
            double turnoverPeriod = cf.getTurnoverPeriodValue(); //in time units of the CashFlow

            // A turnover period of essentially zero means nothing can be deferred, so the full
            // amount is paid now whatever the down payment ratio.
            if (turnoverPeriod < 1e-12) downPayment = orderCost;

            //apply down payment immediately
            if (downPayment > 1e-11) {
                if (toPay) updateCash(-downPayment, unit, false);
                else updateCash(downPayment, unit, false);
            }

            //apply the rest of payment after delay
            double delayedPayment = orderCost - downPayment;
            if (delayedPayment > 1e-11) {
                //1st convert delay to days
                double delay = manager.getScenario().getUnitConverter().convertToDays(turnoverPeriod, cf.getTimeUnit());

                // The deferred part is booked as payable or receivable now; when the event fires,
                // updateCash with delayed set removes it again.
                if (toPay) manager.getStatisticsManager().addValue("i18n-StatisticsNames_Account_Payable", delayedPayment, unit, accountData.getName());
                else manager.getStatisticsManager().addValue("i18n-StatisticsNames_Account_Receivable", delayedPayment, unit, accountData.getName());

                // The event is not stored: scheduled on the main agent for the given number of
                // days, it applies the deferred amount when it fires.
                new UpdateCashEvent(delay, orderCost - downPayment, unit, toPay);
            }
        }

        public void updateCash(double amount, MeasurementUnit unit, boolean delayed) {
            // The amount is converted from the order's unit into the account's cash unit before it
            // is added.
            cash += manager.getScenario().getUnitConverter().convertUnits(amount, unit, accountData.getCashUnit());
            manager.getStatisticsManager().addValue("i18n-StatisticsNames_Cash", amount, unit, accountData.getName());

            if (delayed) {
                // A delayed payment (negative amount) reduces payable, since adding a negative
                // value lowers it, and a delayed receipt lowers receivable by the same amount,
                // closing what update opened.
                if (amount < 0) manager.getStatisticsManager().addValue("i18n-StatisticsNames_Account_Payable", amount, unit, accountData.getName());
                else manager.getStatisticsManager().addValue("i18n-StatisticsNames_Account_Receivable", -amount, unit, accountData.getName());
            }

            // Runs after every cash change, so cash never stays negative between updates.
            loan();
        }

        public void updateLoans() {
            loans.forEach(this::updateLoanInterestStats);
        }

        private void updateLoanInterestStats(Loan l) {
            manager.getStatisticsManager().addValue("i18n-StatisticsNames_Interest", l.updateInterests(), accountData.getCashUnit(), accountData.getName());
        }

        private void loan() {
            // A new loan equals the deficit; for example, cash of -250 borrows 250 and ends at
            // exactly 0. Interest for the day is recorded at once.
            if (cash < 0) { //we have only negative cash - loan
                double newLoan = -cash;

                Loan loan = new Loan(newLoan, accountData.getInterests());

                loans.add(loan);
                cash += newLoan;

                manager.getStatisticsManager().addValue("i18n-StatisticsNames_Cash", newLoan, accountData.getCashUnit(), accountData.getName());
                manager.getStatisticsManager().addValue("i18n-StatisticsNames_Loan", newLoan, accountData.getCashUnit(), accountData.getName());

                updateLoanInterestStats(loan);
            }
            else {
                //pay old loans if we have enough cash
                while (loans.size() > 0 && loans.getFirst().amountWithInterests() <= cash) {
                    Loan loan = loans.removeFirst();

                    // The loan statistic drops by principal only, while cash drops by principal
                    // plus interest and the interest is moved from outstanding to paid.
                    manager.getStatisticsManager().addValue("i18n-StatisticsNames_Loan", -loan.amount(), accountData.getCashUnit(), accountData.getName());

                    cash -= loan.amountWithInterests();

                    manager.getStatisticsManager().addValue("i18n-StatisticsNames_Cash", -loan.amountWithInterests(), accountData.getCashUnit(), accountData.getName());
                    manager.getStatisticsManager().addValue("i18n-StatisticsNames_Interest", -loan.totalInterests(), accountData.getCashUnit(), accountData.getName());
                    manager.getStatisticsManager().addValue("i18n-StatisticsNames_Total_Interest_Paid", loan.totalInterests(), accountData.getCashUnit(), accountData.getName());
                }
            }
        }

        public class UpdateCashEvent extends DynamicEvent {
            private final double amount;
            private final MeasurementUnit unit;
            private final boolean toPay;

            public UpdateCashEvent(double delay, double amount, MeasurementUnit costUnit, boolean toPay) {
                // The delay is in days, matching the conversion done in update; the event fires
                // once.
                super(Accounting.this.manager.getMain(), delay, TimeUnits.DAY, false);

                this.amount = amount;
                this.unit = costUnit;
                this.toPay = toPay;
            };

            @AnyLogicInternalCodegenAPI
            @Override
            public void execute() {
                super.execute();

                // Sign follows direction: a payer loses the amount, a receiver gains it. Passing
                // true clears the matching payable or receivable.
                Account.this.updateCash(toPay ? -amount : amount, unit, true);
            }
        }
    }

    private class Loan {
        private final double amount;
        private final double interestsRatio;

        private double totalInterests;

        private final LocalDate takeTime;
        private LocalDate lastUpdateTime;


        public Loan(double amount, double interestsRatio) {
            super();

            this.amount = amount;
            // Stored as a daily rate: an annual 0.0365 becomes 0.0001 per day.
            this.interestsRatio = interestsRatio / 365.0;

            this.takeTime = modelNow();
            // Setting the last update to the day before the loan was taken lets the first
            // updateInterests call on the take day accrue one day of interest.
            this.lastUpdateTime = this.takeTime.minusDays(1L);
        }

        public double updateInterests() {
            LocalDate modelNow = modelNow();
            double interestsUpdate = 0;
            if (modelNow.isAfter(lastUpdateTime)) { //do we need to update interests?
                // Simple interest on the original principal, added at most once per model date
                // however often this is called; with amount 1000 and daily rate 0.0001 each new
                // day adds 0.1.
                interestsUpdate = amount * interestsRatio;
                totalInterests += interestsUpdate;
                lastUpdateTime = modelNow;
            }
            return interestsUpdate;
        }

        public double totalInterests() {
            return totalInterests;
        }

        public double amount() {
            return amount;
        }

        public double amountWithInterests() {
            return amount + totalInterests;
        }

        private LocalDate modelNow() {
            return DateUtils.DateToLocalDate(manager.date());
        }
    }

	@Override
	public void init() {
		// build maps
        fillAccountsMap();
        // Accounts are built first, and each Account constructor records its starting statistics;
        // cash flows are indexed next.
        fillCashFlows();
	}

	@Override
	public void updateLoans() {
		// Accrues one day of interest on every open loan of every account. Accounts shared by
		// several facilities appear more than once in the values, but a second call on the same
		// date adds nothing.
		accountsMap.values().forEach(Account::updateLoans);
	}

}
