package com.solmeza.nozerobalance;

import android.app.Activity;
import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import com.solmeza.nozerobalance.fragments.LicenseFragment;
import com.solmeza.nozerobalance.utils.DataProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherStoresTicketAndOperatorAndShowsLicence() throws Exception {
        Application app = AppRun.setUpPhone();
        final FragmentActivity activity = (FragmentActivity) AppRun.launch(app).get();

        AppRun.runUntil(() -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.rlPreloadContainer) instanceof LicenseFragment, 20000);

        String ticket = (String) AppRun.param(app, DataProvider.Params.TICKET);
        ApiServer.Installation installation = server.getInstallation(ticket);
        assertEquals(ticket, installation.ticket);
        String operator = (String) AppRun.param(app, DataProvider.Params.MOBILE_OPERATOR);
        assertTrue(operator, operator.contains("Demo Mobile UA"));
        assertTrue(activity.getSupportFragmentManager()
                .findFragmentById(R.id.rlPreloadContainer).isVisible());
    }
}
