package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The replacement server's accounts: profiles, login keys and balances, kept in memory. */
public final class Accounts {

    public static final class Account {
        public String username, name, email, password;
        public String key = "", trackId = "", resetToken = "";
        public String phone = "", country = "", gender = "", profession = "", dob = "", avatar = "";
        public String paytm = "", ifsc = "", bank = "", branch = "", account = "", payee = "", pan = "", aadhaar = "";
        public String sponsor = "", pushToken = "";
        /** The code verifyPhone.php last sent, the number it went to and when (ms). */
        public String phoneCode = "", phoneCodeTo = "";
        public long phoneCodeSentAt;
        public int sponsorBonus = 50;
        public double balance;
        public int coins = 100, hearts = 3;
        public boolean inviteFriends = true;
        /** Invoices: {id, amount, status, dueDate, url}; cron/invoice.php makes them, invoice.php lists them. */
        public final List<JsonObject> invoices = new ArrayList<>();
        /** earnCoinTask.php: when the task list was last served (ms), and the tasks already credited. */
        public long tasksServedAt;
        public final Set<String> tasksDone = new HashSet<>();
        /** Completed tasks as offers {offerId, title, thumbnail, payout}; userProfile.php get_profile lists them. */
        public final List<JsonObject> completedTasks = new ArrayList<>();
        /** Usernames this account follows (userProfile.php follow) and its place (update_location). */
        public final Set<String> follows = new LinkedHashSet<>();
        public String location = "";

        /** The checklist of CompleteProfile: gender, photo and date of birth. */
        public boolean profileCompleted() {
            return !gender.isEmpty() && !avatar.isEmpty() && !dob.isEmpty();
        }

        /** Every profile field the app stores after a sign-in or a key check. */
        public JsonObject toJson() {
            JsonObject json = Backend.Call.ok();
            json.addProperty("username", username);
            json.addProperty("referralUrl", "https://rewards.example/refer/" + username);
            json.addProperty("name", name);
            json.addProperty("email", email);
            json.addProperty("paytm", paytm);
            json.addProperty("ifsc", ifsc);
            json.addProperty("bank", bank);
            json.addProperty("branch", branch);
            json.addProperty("account", account);
            json.addProperty("payee", payee);
            json.addProperty("pan", pan);
            json.addProperty("aadhaar", aadhaar);
            json.addProperty("gender", gender);
            json.addProperty("profession", profession);
            json.addProperty("country", country);
            json.addProperty("phone", phone);
            json.addProperty("sponsor", sponsor);
            json.addProperty("sponsor_bonus", String.valueOf(sponsorBonus));
            json.addProperty("avatar", avatar);
            json.addProperty("dob", dob);
            // The backend.firebasePhone setting (off unless set) has the app verify the phone
            // number through Firebase instead of this server's SMS code.
            json.addProperty("useFirebaseMobileVerification", Boolean.getBoolean("backend.firebasePhone"));
            json.addProperty("profileCompleted", profileCompleted());
            json.addProperty("inviteFriends", inviteFriends);
            return json;
        }
    }

    private final Map<String, Account> byUsername = new LinkedHashMap<>();

    /** A new account under the next username of the app's rule: "HC" and the user's id. */
    public Account add(String name, String email, String password) {
        String username = "HC" + (1001 + byUsername.size());
        Account account = new Account();
        account.username = username;
        account.name = name;
        account.email = email;
        account.password = password;
        byUsername.put(username, account);
        return account;
    }

    /** Why the user can't take this mobile number, or null when it can. */
    public String phoneRefusal(Account user, String phone) {
        if (!phone.matches("\\+?[0-9]{10,15}")) {
            return "Enter a valid mobile number.";
        }
        for (Account other : byUsername.values()) {
            if (other != user && other.phone.equals(phone)) {
                return "This mobile number belongs to another account.";
            }
        }
        return null;
    }

    public Account byUsername(String username) {
        return byUsername.get(username);
    }

    /** By username or e-mail address, as the sign-in form takes either. */
    public Account byLogin(String login) {
        for (Account account : byUsername.values()) {
            if (account.username.equalsIgnoreCase(login) || account.email.equalsIgnoreCase(login)) {
                return account;
            }
        }
        return null;
    }

    public Account byKey(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        for (Account account : byUsername.values()) {
            if (key.equals(account.key)) {
                return account;
            }
        }
        return null;
    }

    public Iterable<Account> all() {
        return byUsername.values();
    }

    /** Signs the account in: a new key replaces the old one. */
    public String newKey(Account account) {
        account.key = UUID.randomUUID().toString().replace("-", "");
        return account.key;
    }
}
