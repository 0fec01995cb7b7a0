/*
 * Holds invoices in one static list shared by the whole process: clear empties it and register
 * appends, so a reload is a clear followed by one register per invoice.
 */
package app.pelnetia.earn.registry;

import java.util.ArrayList;
import java.util.List;

/**
 * The invoices last loaded by InvoiceListFragment, shown by InvoiceAdapter.
 */
public class InvoiceRegistry {

    public static List<Invoice> entries = new ArrayList<>();

    public static void clear() {
        entries.clear();
    }

    public static void register(Invoice e) {
        entries.add(e);
    }

    /**
     * Plain holder whose public fields keep each value as the string given, with no parsing or
     * checks.
     */
    public static class Invoice {
        public String id;
        public String amount;
        public String status;
        public String dueDate;
        public String url;

        public Invoice(String id, String amount, String status, String dueDate, String url) {
            this.id = id;
            this.amount = amount;
            this.status = status;
            this.dueDate = dueDate;
            this.url = url;
        }
    }
}
