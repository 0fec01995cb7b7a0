/*
 * Signs a new player into the backend for the game-zone tests and gives them a way to let pending
 * work finish. signIn must run before the activities are built, so the app already holds the
 * account's key and username.
 */
package app.pelnetia.earn.gamezone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.UUID;

import app.pelnetia.earn.Host;
import app.pelnetia.earn.inc.UserDataStore;
import backend.Accounts;
import backend.Backend;

/** A signed-in player of the game zone: a new account on the replacement server whose key the app holds. */
public final class Player {

    public static Accounts.Account signIn() throws Exception {
        // The active zone's raining confetti and the quiz tab's shimmer animate for as long as they
        // are shown: frames come with the clock (await), so idling the main looper still ends.
        ShadowChoreographer.setPaused(true);
        Backend backend = Host.start();
        String email = "player-" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
        Accounts.Account account = backend.accounts.add("Player", email, "secret");
        Host.signIn(backend, account);
        // The username is also stored in UserDataStore, so screens that read it from there have
        // it.
        new UserDataStore(RuntimeEnvironment.getApplication()).setUsername(account.username);
        return account;
    }

    /** Lets the clock and any answer in flight run for a while. */
    public static void settle() throws InterruptedException {
        // Twenty rounds of 50 ms fake clock and 10 ms real sleep run about one second of clock and
        // give background answers about 200 ms to arrive.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
