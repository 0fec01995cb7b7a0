package backend;

import com.google.gson.JsonObject;

/**
 * The replacement server's addReward.php: a web game's reward, credited to the wallet balance. The
 * request must carry the reward hash the app signs it with, the game's name and a whole amount of
 * at most MAX_REWARD.
 */
final class Rewards {
    static final String HASH = "YOUR_REWARD_HASH";
    static final int MAX_REWARD = 100;

    JsonObject addReward(Backend.Call call) {
        Accounts.Account user = call.user();
        if (user == null) {
            return Backend.Call.error(401, "Sign in again.");
        }
        if (!HASH.equals(call.param("hash"))) {
            return Backend.Call.error(403, "This reward could not be verified.");
        }
        int amount;
        try {
            amount = Integer.parseInt(call.param("amount"));
        } catch (NumberFormatException e) {
            return Backend.Call.error(400, "No amount.");
        }
        if (amount <= 0 || amount > MAX_REWARD || call.param("game").trim().isEmpty()) {
            return Backend.Call.error(400, "This reward is not valid.");
        }
        user.balance += amount;
        JsonObject json = Backend.Call.ok();
        json.addProperty("msg", "You won " + amount + " in " + call.param("game").trim() + "!");
        return json;
    }
}
