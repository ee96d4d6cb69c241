/*
 * Starts three host Activities in turn through Robolectric and checks the screen names the backend
 * receives, then names a screen with setScreenID. The expected names join the Activity's simple
 * name and a Fragment's name with '#'. The screen sent just before Checkout becomes its from_view.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.host.HostActivity;
import abbi.io.abbisdk.host.HostApplication;
import abbi.io.abbisdk.host.HostRun;
import abbi.io.abbisdk.host.HostTest;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Screens: the SDK names each host Activity (with its visible Fragment) as it comes up, and the
 * host can name a screen itself with setScreenID; each transition reaches the backend and becomes
 * the screen the campaign rules see.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ScreenJobTest extends HostTest {
    /** A host screen made of an Activity and a Fragment. */
    public static class FragmentHostActivity extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            // An id offset from the content id gives the fragment transaction its own container.
            root.setId(android.R.id.content + 1);
            setContentView(root);
            // commitNow attaches the fragment before onCreate returns, so it is there when setup()
            // finishes.
            getSupportFragmentManager().beginTransaction().add(root.getId(), new CartFragment()).commitNow();
        }
    }

    public static class CartFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(inflater.getContext());
            text.setText("Cart");
            return text;
        }
    }

    /** A host screen made of a plain Activity and a platform Fragment on the back stack. */
    public static class PlainHostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(android.R.id.content + 1);
            setContentView(root);
            // A bare platform Fragment has no class name of its own, so the back stack name
            // OrdersFragment is the only source of the expected name.
            getFragmentManager().beginTransaction().add(root.getId(), new android.app.Fragment()).addToBackStack("OrdersFragment").commit();
            // commit is asynchronous; executing pending transactions makes the fragment present
            // before setup() returns.
            getFragmentManager().executePendingTransactions();
        }
    }

    @Test
    public void activitiesFragmentsAndScreenIdsReachAnalyticsAndRules() {
        HostRun.await("app definition applied", () -> AppContext.getInstance().getAppConfig() != null);
        // HostActivity has no fragment, so its expected name is the bare class name.
        Robolectric.buildActivity(HostActivity.class).setup();
        HostRun.await("activity screen sent", () -> !HostRun.screensSent(backend, "HostActivity").isEmpty());

        Robolectric.buildActivity(PlainHostActivity.class).setup();
        HostRun.await("platform fragment screen sent", () -> !HostRun.screensSent(backend, "PlainHostActivity#OrdersFragment").isEmpty());

        Robolectric.buildActivity(FragmentHostActivity.class).setup();
        HostRun.await("fragment screen sent", () -> !HostRun.screensSent(backend, "FragmentHostActivity#CartFragment").isEmpty());

        ABBI.setScreenID("Checkout");
        HostRun.await("screen id sent", () -> !HostRun.screensSent(backend, "Checkout").isEmpty());
        // from_view is the last screen before Checkout: the fragment screen of the last Activity
        // started.
        assertEquals("FragmentHostActivity#CartFragment", HostRun.screensSent(backend, "Checkout").get(0).optString("from_view"));
        // The rules' current screen follows setScreenID, not the Activity.
        assertTrue(AnalyticsManager.getInstance().isCurrentScreen("Checkout"));
    }
}
