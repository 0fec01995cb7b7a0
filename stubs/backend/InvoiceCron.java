package backend;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.Locale;

/**
 * The replacement server's cron/invoice.php: the signed-in user's wallet balance is redeemed into a
 * new invoice.
 */
final class InvoiceCron {

    JsonObject invoice(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.error(401, "Sign in again.");
        }
        if (user.balance <= 0) {
            return Backend.Call.error(400, "There is no balance to redeem.");
        }
        String id = user.username.toUpperCase(Locale.ROOT) + "-" + (user.invoices.size() + 1);
        JsonObject invoice = new JsonObject();
        invoice.addProperty("id", id);
        invoice.addProperty("amount", String.format(Locale.US, "%.2f", user.balance));
        invoice.addProperty("status", "Pending");
        invoice.addProperty("dueDate", LocalDate.now().plusDays(7).toString());
        invoice.addProperty("url", "https://app.example/invoice/" + id + ".pdf");
        user.invoices.add(invoice);
        user.balance = 0;
        return Backend.Call.ok();
    }
}
