/*
 * Builds a signed-in test user. Each call registers a fresh account on the backend that Host
 * starts, then signs it in. It then runs LoginSession's own login check until one of its callbacks
 * fires, so the device holds that profile. The static helpers work the screens under Robolectric:
 * settle and tap run the main looper for a bounded 200 ms, started reads the activities a screen
 * launched, and shows looks for visible text. Animations are turned off before sign-in so that
 * waits on the main looper can finish.
 */
package app.pelnetia.earn.profile;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import app.pelnetia.earn.Host;
import app.pelnetia.earn.inc.LoginSession;
import backend.Accounts;
import backend.Backend;

/** A new account on the replacement server, signed in on this device the way the app does it. */
public final class SignedIn {
    /**
     * Numbers each account made through this class, so two generated emails still differ when both
     * calls read the same nanoTime.
     */
    private static final AtomicInteger count = new AtomicInteger();

    /**
     * Package-private, so tests in this package can reach the server the account lives on.
     */
    final Backend backend;
    public final Accounts.Account account;

    private SignedIn(Backend backend, Accounts.Account account) {
        this.backend = backend;
        this.account = account;
    }

    /** Runs what the main looper has due within the next moment (bounded). */
    static void settle() {
        // idleFor moves the fake clock 200 ms ahead and runs only the tasks due within that time,
        // so a task that keeps reposting itself cannot hang the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * A tap, then what it posts. Taps through ButterKnife's debouncing listener stay off until a
     * runnable they post has run, and that flag outlives the test.
     */
    static void tap(View view) {
        view.performClick();
        settle();
    }

    /** The next activity the screen started of that type, skipping the others; null when none yet. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        // Each getNextStartedActivity call takes the intent off the queue, so intents of other
        // types read here are gone for later calls as well; an intent with no component is
        // skipped.
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Whether a text view under the root (a snackbar, a dialog, a screen) shows the text on screen. */
    static boolean shows(View root, String text) {
        TextView found = Host.find(root, text);
        // isShown is false when the view or any ancestor is not visible, so text that is found but
        // hidden counts as not shown.
        return found != null && found.isShown();
    }

    /**
     * A birth date whose age today comes out one year wrong when days of the year are compared
     * across a leap year: today's date in a leap year (or, in a leap year, tomorrow's date in a
     * common year). From January to February no date does that, and the age is plain.
     */
    static LocalDate birthdayAcrossLeapYear() {
        LocalDate today = LocalDate.now();
        // After February, a date's day of the year is one higher in a leap year than in a common
        // one (day 61 against day 60). Comparing days of the year across the two therefore makes
        // the birthday look not yet reached, and the age comes out one short.
        LocalDate day = today.isLeapYear() ? today.plusDays(1) : today;
        int year = today.getYear() - 10;
        // Steps back from ten years ago until the birth year's leap status differs from today's,
        // so the age stays a little over ten.
        while (Year.isLeap(year) == today.isLeapYear()) {
            year--;
        }
        YearMonth month = YearMonth.of(year, day.getMonth());
        // The clamp covers tomorrow being February 29 in a leap year: February in a common birth
        // year has 28 days, so the date becomes the 28th.
        return month.atDay(Math.min(day.getDayOfMonth(), month.lengthOfMonth()));
    }

    public static SignedIn as(String name) throws Exception {
        return as(name, account -> { });
    }

    /**
     * An account with a verified phone and the fields the setup gives it, its key checked by
     * LoginSession, which stores the profile on the device.
     */
    static SignedIn as(String name, Consumer<Accounts.Account> setup) throws Exception {
        // Animations off, as a device's developer options set them for tests: an endless animation
        // (the main screen's spinners) would keep the main looper's idle from ever returning.
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        Backend backend = Host.start();
        Context context = RuntimeEnvironment.getApplication();
        int n = count.incrementAndGet();
        // The counter and nanoTime together keep each email unique across accounts; every account
        // gets the same password.
        Accounts.Account account = backend.accounts.add(name, "profile" + n + "." + System.nanoTime() + "@mail.test", "secret1");
        // The last five digits are nanoTime modulo 100000, zero-padded, so every number has the
        // same length.
        account.phone = String.format("98765%05d", (int) (System.nanoTime() % 100000));
        // The setup runs before sign-in, so whatever it changes on the account is already there
        // when LoginSession reads the profile.
        setup.accept(account);
        Host.signIn(backend, account);
        StringBuilder done = new StringBuilder();
        new LoginSession(context).checkLogin(new LoginSession.LoginCallback() {
            public void onFirstLaunch() { done.append("firstLaunch"); }
            public void onLoggedOut() { done.append("loggedOut"); }
            public void onError(String err) { done.append(err); }
            public void onProfileComplete() { done.append("complete"); }
            public void onProfileIncomplete() { done.append("incomplete"); }
        });
        // Any callback ends the wait, including an error or a logged-out result; the test does not
        // check which one fired.
        Host.await(() -> done.length() > 0);
        return new SignedIn(backend, account);
    }
}
