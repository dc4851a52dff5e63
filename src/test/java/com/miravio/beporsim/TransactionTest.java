package com.miravio.beporsim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.miravio.beporsim.app.AppController;
import com.miravio.beporsim.model.ExchangeItem;
import com.miravio.beporsim.model.Transaction;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import beporsim.server.PointRoutes;
import beporsim.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest {

    private StubServer server;
    private StubServer.Account account;

    /** A person with 300 points and a registered device, signed in through LoginActivity. */
    static StubServer.Account signIn(StubServer server) throws Exception {
        StubServer.Account account = server.addAccount("ana@example.com", "09120000001", "secret1", "Ana");
        // The balance of 300 is set before sign-in.
        account.balance = 300;
        Stand.signIn(account);
        // apply() updates the in-memory preferences at once, so the device id is there before any
        // screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("beporsim", Context.MODE_PRIVATE).edit()
                .putString("device", "dev1").apply();
        return account;
    }

    @Before
    public void signIn() throws Exception {
        server = Stand.server();
        account = signIn(server);
    }

    private static ListView list(TransactionActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** The rows of a list, without its "load more" footer. */
    private static int rows(ListView list) {
        // The footer counts as an adapter item, so it is subtracted.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    @Test
    public void transactionsScreenListsTransactionsAndExchangesInTwoTabs() throws Exception {
        // Twelve moves fill a first page of 10, and "load more" brings the other 2 with from = 10.
        for (int i = 1; i <= 12; i++) {
            PointRoutes.transactions(account).add(new JSONObject().put("iamount", i % 2 == 0 ? 10 : -5)
                    .put("name", "Move " + i).put("date", "2026-12-" + i));
        }
        PointRoutes.exchanges(account).add(new JSONObject().put("name", "Mobile credit").put("point", "100")
                .put("amount", "1000").put("status", "1").put("date", "2026-12-01").put("state", "Done"));

        TransactionActivity activity = Robolectric.buildActivity(TransactionActivity.class).setup().get();
        // The screen opens on its second tab.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pagerTransaction)).getCurrentItem());

        ListView transactions = list(activity, R.id.lvTransactionsFragment);
        Stand.until(() -> rows(transactions) == 10);
        // The list keeps the server's order, so "Move 1" comes first.
        assertEquals("Move 1", ((Transaction) transactions.getAdapter().getItem(0)).getTitle());
        View more = transactions.findViewById(R.id.btnLoadMore);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        Stand.until(() -> rows(transactions) == 12);
        // Once all 12 rows are loaded, the load-more button is hidden.
        assertEquals(View.GONE, more.getVisibility());
        assertEquals("10", server.last("/transactions").get("from"));

        ListView exchanges = list(activity, R.id.lvExhcangesFragment);
        Stand.until(() -> rows(exchanges) == 1);
        ExchangeItem exchange = (ExchangeItem) exchanges.getAdapter().getItem(0);
        assertEquals("Mobile credit", exchange.getTitle());
        assertEquals("1000", exchange.getPrice());
    }

    @Test
    public void anErrorStatusClosesTheScreenAndA401LogsOut() throws Exception {
        // A failing exchanges list alone is enough to close the whole screen.
        server.route("/exchanges", call -> StubServer.error("500", "Server busy"));
        TransactionActivity activity = Robolectric.buildActivity(TransactionActivity.class).setup().get();
        Stand.until(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.try_again), ShadowToast.getTextOfLatestToast());

        // The stored password now fails, so the next requests get a 401.
        account.password = "changed";
        TransactionActivity again = Robolectric.buildActivity(TransactionActivity.class).setup().get();
        Stand.assertLoggedOut(again);
    }

    @Test
    public void answersThatComeAfterTheUserLeftAreDropped() throws Exception {
        AtomicInteger answered = new AtomicInteger();
        // The listener counts every finished request, whether it succeeded or failed.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(request -> answered.incrementAndGet());

        // a 401 is read, and the user leaves before the sign-out's 1.5 s wait is over
        account.password = "changed";
        ActivityController<TransactionActivity> screen = Robolectric.buildActivity(TransactionActivity.class).setup();
        Stand.until(() -> answered.get() > 0);
        screen.pause().stop().destroy();
        // Both lists have been answered, and 2 seconds go past the 1.5 s sign-out wait with the
        // screen already destroyed.
        Stand.until(() -> answered.get() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // both lists fail (404) after the user left
        CountDownLatch left = new CountDownLatch(1);
        // Each route blocks until the screen is gone, or for at most 10 s, and then fails, so both
        // answers come after the user left.
        StubServer.Route failsLate = call -> {
            left.await(10, TimeUnit.SECONDS);
            return null;
        };
        server.route("/transactions", failsLate);
        server.route("/exchanges", failsLate);
        screen = Robolectric.buildActivity(TransactionActivity.class).setup();
        screen.pause().stop().destroy();
        left.countDown();
        // 4 is the 2 answers of the first screen plus the 2 of this one; the test only needs them
        // to be handled without a crash.
        Stand.until(() -> answered.get() == 4);
    }
}
