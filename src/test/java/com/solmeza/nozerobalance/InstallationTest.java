/*
 * Robolectric tests that drive InstallationActivity through its two pages and check what reaches
 * the installation record (info()) and the local params. The first page is a name and email form,
 * and the second is a phone-book list for sharing the balance. setUp fills the phone book, grants
 * the contacts and accounts permissions, and clears the Google, Facebook and Twitter sign-in
 * stubs. start() then calls PhoneRun.installThisPhone before building the activity. Sends complete
 * asynchronously, so checks on stored data poll with runUntil. ShadowLooper.idleMainLooper is used
 * where only queued main-thread work must run first.
 */
package com.solmeza.nozerobalance;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.solmeza.nozerobalance.activities.InstallationActivity;
import com.solmeza.nozerobalance.activities.MainTabActivity;
import com.solmeza.nozerobalance.controllers.ContactBookSimpleAdapter;
import com.solmeza.nozerobalance.model.PhoneBookContact;
import com.solmeza.nozerobalance.utils.DataProvider;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InstallationTest extends AppRun {

    /**
     * The sign-in stubs hold their test accounts statically, so clearing them keeps an account set
     * by one test out of the next. The blanket grant here is undone in
     * permissionResultsReachTheActivityAndThePage, which denies both permissions again.
     */
    @Before
    public void setUp() throws Exception {
        PhoneRun.phoneBook();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        GoogleSignInApi.clearTestAccount();
        LoginManager.clearTestAccount();
        TwitterAuthClient.clearTestAccount();
    }

    /**
     * The install call comes before the build so its state is already in place when onCreate runs;
     * setup() carries the activity through create, start and resume so its views exist.
     */
    private InstallationActivity start() throws Exception {
        PhoneRun.installThisPhone(app);
        return Robolectric.buildActivity(InstallationActivity.class).setup().get();
    }

    /**
     * The generic findViewById returns the view typed as EditText at each call site; an id missing
     * from the layout gives null.
     */
    private EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * The installation is re-read on every call, so lambdas handed to runUntil see data the server
     * stored after the lambda was built.
     */
    private Map<String, Object> info() {
        return installation().info;
    }

    @Test
    public void typedNamesAndPrefilledEmailAreStored() throws Exception {
        // The account is added before start() so the form can take its name as the email, since
        // GET_ACCOUNTS was granted in setUp.
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann.lee@example.com", "com.google"));
        InstallationActivity activity = start();

        // The first Next click is followed directly by the email check, so the prefilled address
        // must already be in the field at that point.
        activity.findViewById(R.id.btnNext).performClick();
        assertEquals("ann.lee@example.com", field(activity, R.id.etEmail).getText().toString());
        field(activity, R.id.etFName).setText("Ann");
        field(activity, R.id.etLName).setText("Lee-Smith");
        activity.findViewById(R.id.btnNext).performClick();

        ViewPager pager = activity.findViewById(R.id.container);
        // The pager moves to page 1 only after the form is sent, so waiting for it also waits for
        // info() to hold the fields.
        runUntil(() -> pager.getCurrentItem() == 1, 10000);
        assertEquals("Ann", info().get("firstname"));
        assertEquals("Lee-Smith", info().get("lastname"));
        assertEquals("ann.lee@example.com", info().get("email"));
        // Besides the server record, the first name is kept locally as a param.
        assertEquals("Ann", param(app, DataProvider.Params.FIRST_NAME));
    }

    @Test
    public void invalidNamesAreMarkedAndNotSent() throws Exception {
        InstallationActivity activity = start();
        activity.findViewById(R.id.btnNext).performClick();
        // Each value breaks a different rule: a one-letter first name, a digit in the last name
        // and an email without an @. All three fields must show an error.
        field(activity, R.id.etFName).setText("A");
        field(activity, R.id.etLName).setText("Lee1");
        field(activity, R.id.etEmail).setText("not-an-email");
        activity.findViewById(R.id.btnNext).performClick();
        // Idling runs any posted work, so the null firstname and page 0 show that nothing was sent
        // and the pager did not move.
        ShadowLooper.idleMainLooper();

        assertNotNull(field(activity, R.id.etFName).getError());
        assertNotNull(field(activity, R.id.etLName).getError());
        assertNotNull(field(activity, R.id.etEmail).getError());
        assertNull(info().get("firstname"));
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void googleFacebookAndTwitterSignInsFillTheFormAndSendIt() throws Exception {
        InstallationActivity activity = start();

        GoogleSignInApi.setTestAccount("Ann", "Lee", "ann@gmail.example");
        activity.findViewById(R.id.llAuthGoogle).performClick();
        // Google sign-in goes through a started activity. The test answers it with RESULT_OK and
        // null data, and the account comes from the GoogleSignInApi stub.
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
        runUntil(() -> "Ann".equals(info().get("firstname")), 10000);
        assertEquals("ann@gmail.example", info().get("email"));

        LoginManager.setTestAccount("Bob", "Ray", "bob@fb.example");
        // Facebook and Twitter start no activity here; the click alone reaches the stub account.
        activity.findViewById(R.id.llAuthFacebook).performClick();
        runUntil(() -> "Bob".equals(info().get("firstname")), 10000);
        assertEquals("Ray", info().get("lastname"));
        assertEquals("bob@fb.example", field(activity, R.id.etEmail).getText().toString());

        // Twitter supplies one full name, and the checks expect "Cara Moss" to come back as
        // firstname "Cara" and lastname "Moss".
        TwitterAuthClient.setTestAccount("Cara Moss", "cara@tw.example");
        activity.findViewById(R.id.llAuthTwitter).performClick();
        runUntil(() -> "Cara".equals(info().get("firstname")), 10000);
        assertEquals("Moss", info().get("lastname"));
        assertEquals("cara@tw.example", info().get("email"));
        // The last-name param is polled on its own because it may be stored after info() already
        // matches.
        runUntil(() -> "Moss".equals(param(app, DataProvider.Params.LAST_NAME)), 10000);
    }

    @Test
    public void failedOrCancelledSignInsLeaveTheForm() throws Exception {
        InstallationActivity activity = start();
        activity.findViewById(R.id.btnNext).performClick();
        field(activity, R.id.etFName).setText("Dan");

        // No stub account is set, because setUp cleared them, so each of the three sign-ins fails
        // or is cancelled. The typed "Dan" must survive, and nothing must be sent.
        activity.findViewById(R.id.llAuthGoogle).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        activity.findViewById(R.id.llAuthFacebook).performClick();
        activity.findViewById(R.id.llAuthTwitter).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("Dan", field(activity, R.id.etFName).getText().toString());
        assertEquals("", field(activity, R.id.etLName).getText().toString());
        assertNull(info().get("firstname"));
    }

    private ContactBookSimpleAdapter contacts(ListView list) {
        // The list has header or footer rows, so its adapter wraps ContactBookSimpleAdapter. Null
        // is returned until the contacts load, so runUntil can poll without throwing.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        return adapter == null ? null : (ContactBookSimpleAdapter) adapter.getWrappedAdapter();
    }

    @Test
    public void shareBalanceListsThePhoneBookTogglesAndFilters() throws Exception {
        // Bob's number is registered as another phone, so his book entry is expected as ALERT even
        // though it is written with spaces. Cara, who is not registered, is expected as INVITE.
        String bob = PhoneRun.otherPhone("bob-phone", "+380501112233");
        PhoneRun.addContact("Bob", "+380 50 111 22 33");
        Uri cara = PhoneRun.addContact("Cara", "+380501112244");
        PhoneRun.addContact("Dan", "+380-50-111-22-55");
        InstallationActivity activity = start();
        ListView list = activity.findViewById(R.id.lvContacts);
        runUntil(() -> contacts(list) != null && contacts(list).getCount() == 3, 10000);

        ContactBookSimpleAdapter adapter = contacts(list);
        assertEquals("Bob", adapter.getItem(0).getDisplayName());
        assertEquals(PhoneBookContact.Type.ALERT, adapter.getItem(0).getStatus());
        assertEquals(PhoneBookContact.Type.INVITE, adapter.getItem(1).getStatus());
        // Following Bob from his row asks the server for his alerts.
        adapter.getView(0, null, list).findViewById(R.id.btnAction).performClick();
        PhoneRun.awaitSeenBy(bob, "7/3");
        // A tap selects Cara, a second one deselects her, a third selects her again.
        for (int i = 0; i < 3; i++) {
            // List positions count any header rows, so the item id is taken from the wrapping list
            // adapter rather than from ContactBookSimpleAdapter.
            list.performItemClick(null, 2, list.getAdapter().getItemId(2));
        }
        assertEquals(1, adapter.getSelectedItems().size());
        // Selections are kept as phone-book ids, so the check compares against the id of Cara's
        // inserted row.
        assertTrue(adapter.getSelectedItems().contains(PhoneRun.bookId(cara)));

        // Filtering by "Da" must leave only Dan out of the three contacts.
        PhoneRun.search(activity, "Da");
        runUntil(() -> adapter.getCount() == 1, 10000);
        assertEquals("Dan", adapter.getItem(0).getDisplayName());

        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        // Next on page 1 ends setup. The activity finishes, IS_FIRST_START becomes false and
        // MainTabActivity is started.
        activity.findViewById(R.id.btnNext).performClick();
        runUntil(activity::isFinishing, 10000);
        assertFalse((Boolean) param(app, DataProvider.Params.IS_FIRST_START));
        assertEquals(MainTabActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void permissionResultsReachTheActivityAndThePage() throws Exception {
        // Both permissions start denied, so the activity has to request each one. The grant()
        // calls then answer those requests in order: contacts first, then accounts.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann.lee@example.com", "com.google"));
        PhoneRun.addContact("Cara", "+380501112244");
        InstallationActivity activity = start();
        grant(activity, Manifest.permission.READ_CONTACTS);
        ListView list = activity.findViewById(R.id.lvContacts);
        runUntil(() -> contacts(list) != null && contacts(list).getCount() == 1, 10000);

        activity.findViewById(R.id.btnNext).performClick();
        // Without GET_ACCOUNTS the email stays empty. The check right after grant() shows the
        // field is filled while grant() idles the looper.
        assertEquals("", field(activity, R.id.etEmail).getText().toString());
        grant(activity, Manifest.permission.GET_ACCOUNTS);
        assertEquals("ann.lee@example.com", field(activity, R.id.etEmail).getText().toString());
    }

    /** The user allows the permission the activity asked for last; the system hands back the answer. */
    private void grant(Activity activity, String permission) throws Exception {
        // Only the first name in the request is checked and answered, so each request is expected
        // to ask for one permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(permission);
        // The intent carries the names and results under the extra keys that
        // Activity.dispatchRequestPermissionsResult reads, with a single PERMISSION_GRANTED to
        // match the single name.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED});
        // The private framework method is called by reflection so the answer takes the platform's
        // own dispatch route rather than a direct onRequestPermissionsResult call.
        java.lang.reflect.Method dispatch = Activity.class.getDeclaredMethod(
                "dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, request.requestCode, answer);
        ShadowLooper.idleMainLooper();
    }
}
