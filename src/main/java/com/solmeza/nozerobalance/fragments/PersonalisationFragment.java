/*
 * Collects the user's first name, last name and optional email during installation, either typed
 * into a form card or filled in from a Google, Facebook or Twitter sign-in. onCreateView wires the
 * buttons and builds the Facebook, Twitter and Google clients. A successful sign-in writes into
 * the three EditTexts through fillAuthData and then reports to InstallationActivity.successAuth.
 * The host reads the form back through the DataManager methods validateData and getData. Toggling
 * the email card swaps it with the social card and divider, and tells the NavigationListener to
 * hide or show its own controls.
 */
package com.solmeza.nozerobalance.fragments;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.solmeza.nozerobalance.R;
import com.solmeza.nozerobalance.activities.InstallationActivity;
import com.solmeza.nozerobalance.utils.Utils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.User;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by InstallationActivity, because the sign-in callbacks cast getActivity() to it
 * without a check.
 */
public class PersonalisationFragment extends Fragment implements DataManager {

    private EditText mEtEmail;
    private EditText mEtFName, mEtLName;

    private CallbackManager callbackManager;
    private TwitterAuthClient mTwitterAuthClient;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code for the Google sign-in intent. onActivityResult uses it to tell Google results
     * apart from the Facebook and Twitter ones, which get every other code.
     */
    private static final int RC_SIGN_IN = 1025;

    private NavigationListener mListener;
    private CardView mCardAuthFields, mCardSocialAuth;
    private RelativeLayout mRlOrDivider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personalisation, container, false);

        mRlOrDivider = (RelativeLayout) view.findViewById(R.id.rlOrDivider);

        mEtEmail = (EditText) view.findViewById(R.id.etEmail);

        mEtEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
           @Override
           public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
               // Pressing Done on the email keyboard finishes email setup in InstallationActivity
               // with a null argument. The action is consumed even when the host is some other
               // activity.
               if (actionId == EditorInfo.IME_ACTION_DONE) {
                   if (getActivity() != null && getActivity() instanceof InstallationActivity) {
                       ((InstallationActivity) getActivity()).completeEmailSetup(null);
                   }
                   return true;
               }
               return false;
           }
       });

        mEtFName = (EditText) view.findViewById(R.id.etFName);
        mEtLName = (EditText) view.findViewById(R.id.etLName);

        mCardSocialAuth = (CardView) view.findViewById(R.id.cardSocialAuth);
        CardView cardAuthEmail = (CardView) view.findViewById(R.id.cardAuthEmail);
        cardAuthEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the fields card and divider, which are looked up further below. isShown
                // decides the direction: a visible card closes and a hidden one opens.
                if ((mCardAuthFields != null) && (mRlOrDivider != null)) {
                    if (mCardAuthFields.isShown()) hideEmailAuth();
                    else showEmailAuth();
                }
            }
        });
        mCardAuthFields = (CardView) view.findViewById(R.id.cardAuthFields);
        LinearLayout llGoogle = (LinearLayout) view.findViewById(R.id.llAuthGoogle);
        llGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PersonalisationFragment.this.signInGoogle();
            }
        });

        // onActivityResult passes non-Google results to this manager so the callback registered in
        // signInFacebook can fire.
        callbackManager = CallbackManager.Factory.create();
        LinearLayout llFaceBook = (LinearLayout) view.findViewById(R.id.llAuthFacebook);
        llFaceBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signInFacebook();
            }
        });


        String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
        String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

        TwitterAuthConfig authConfig = new TwitterAuthConfig(CONSUMER_KEY, CONSUMER_SECRET);
        // Fabric is initialised with the Twitter kit before the TwitterAuthClient below is
        // constructed.
        Fabric.with(getContext(), new Twitter(authConfig));
        mTwitterAuthClient = new TwitterAuthClient();

        LinearLayout llTwitter = (LinearLayout) view.findViewById(R.id.llAuthTwitter);
        llTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signInTwitter();
            }
        });
        // Builds mGoogleApiClient, which signInGoogle needs before the Google row can be used.
        initGoogleAuth();
        return view;
    }

    /**
     * Reverses showEmailAuth: it hides the keyboard first, then restores the social card and
     * divider and lets the host show its controls again.
     */
    public void hideEmailAuth() {
        hideKeyboard(mCardAuthFields);
        if (mCardAuthFields != null) mCardAuthFields.setVisibility(View.GONE);
        if (mCardSocialAuth != null) mCardSocialAuth.setVisibility(View.VISIBLE);
        if (mRlOrDivider != null) mRlOrDivider.setVisibility(View.VISIBLE);
        if (mListener != null) mListener.show();
    }

    public void showEmailAuth() {
        // Prefills the email only when the field is empty, so a typed or social-login address is
        // not overwritten here. getEmail may return "" while a permission request is pending;
        // onRequestPermissionsResult then fills the field later.
        if (mEtEmail != null && mEtEmail.getText().toString().isEmpty()) {
            mEtEmail.setText(getEmail());
        }
        if (mCardSocialAuth != null) mCardSocialAuth.setVisibility(View.GONE);
        if (mRlOrDivider != null) mRlOrDivider.setVisibility(View.GONE);
        if (mCardAuthFields != null) mCardAuthFields.setVisibility(View.VISIBLE);
        if (mListener != null) mListener.hide();
    }

    /**
     * Asks the Graph API for the signed-in user's profile asynchronously. The result arrives in
     * onCompleted, not when this method returns.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        GraphRequest request = GraphRequest.newMeRequest(
                token, new GraphRequest.GraphJSONObjectCallback() {

            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                String name = null;
                try {
                    // name is read before email. A response without an email field therefore
                    // throws after name is set, and the catch still completes sign-in with an
                    // empty email. If name itself is missing, nothing is filled and success is not
                    // reported.
                    name = object.getString("name");
                    String email = object.getString("email");

                    fillAuthData(name, email);
                    ((InstallationActivity) getActivity()).successAuth("Facebook");

                } catch (JSONException jExc) {
                    Utils.getInstance(getActivity()).d("Facebook auth error: " + jExc.getMessage());
                    if (name != null) {
                        fillAuthData(name, "");
                        ((InstallationActivity) getActivity()).successAuth("Facebook");
                    }
                }
            }
        });

        Bundle parameters = new Bundle();
        // The Graph request returns only the fields listed here, and of these only name and email
        // are used.
        parameters.putString("fields", "id,name,email,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public Map<String, Object> getData() {
        Map<String, Object> data = new HashMap<>();
        // Returns an empty map when validateData fails, so an invalid form shows up as missing
        // keys. Email is added only when the field is non-empty.
        if (validateData()) {
            data.put("first_name", mEtFName.getText().toString());
            data.put("last_name", mEtLName.getText().toString());
            if (mEtEmail.getText().length() != 0)
                data.put("email", mEtEmail.getText().toString());
        }
        return data;
    }

    private void signInGoogle() {
        // The result goes to the activity's onActivityResult with RC_SIGN_IN. mGoogleApiClient
        // must already exist from initGoogleAuth.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        getActivity().startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void signInFacebook() {
        LoginManager.getInstance().logInWithReadPermissions(
                getActivity(),
                Arrays.asList("email", "public_profile"));
        // Success continues in handleFacebookAccessToken. Cancel and error leave the form
        // unchanged.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.e("S", "signInFacebook onSuccess() " + loginResult);
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("S", "signInFacebook onError() " + error);
            }
        });
    }

    private void signInTwitter() {
        // On success the session goes to handleTwitterSession; a failure is only logged.
        mTwitterAuthClient.authorize(getActivity(), new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> twitterSessionResult) {
                handleTwitterSession(twitterSessionResult.data);
            }

            @Override
            public void failure(TwitterException exc) {
                Utils.getInstance(getActivity()).d("Twitter error: " + exc.getMessage());
            }
        });
    }


    private void handleTwitterSession(final TwitterSession session) {
        // Two chained requests: verifyCredentials supplies the display name, then requestEmail
        // supplies the address. If the first step fails, the flow ends with nothing filled.
        Twitter.getApiClient(session).getAccountService()
                .verifyCredentials(true, true)
                .enqueue(new Callback<User>() {
                    @Override
                    public void failure(TwitterException exception) {
                    }

                    @Override
                    public void success(Result<User> userResult) {
                        final String name = userResult.data.name;
                        mTwitterAuthClient.requestEmail(session, new Callback<String>() {
                            @Override
                            public void success(Result<String> result) {

                                fillAuthData(name, result.data);
                                ((InstallationActivity) getActivity()).successAuth("Twitter");

                            }

                            @Override
                            public void failure(TwitterException exception) {
                                // A refused email still counts as a Twitter sign-in, and the email
                                // field is set to empty.
                                fillAuthData(name, "");
                                ((InstallationActivity) getActivity()).successAuth("Twitter");
                            }
                        });
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // Google results are handled here; all other request codes go to both the Facebook and
            // Twitter clients.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Handle Google auth result
    private void handleSignInResult(GoogleSignInResult result) {
        // A failed sign-in, or a result without an account, leaves the form untouched and reports
        // no success.
        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                fillAuthData(acct.getGivenName(), acct.getFamilyName(), acct.getEmail());
                if (getActivity() != null)
                    ((InstallationActivity) getActivity()).successAuth("Google");
            }
        }
    }

    private void fillAuthData(String name, String email) {
        // Splits on runs of whitespace and uses only the first two words. For example, "First
        // Middle Last" gives first "First" and last "Middle", while a single word "First" fills
        // both name fields with it.
        String arr[] = name.split("\\s+");
        if (arr.length == 1) fillAuthData(name, name, email);
        else fillAuthData(arr[0], arr[1], email);
    }

    /**
     * Null-checks each view, since the fields are only assigned in onCreateView.
     */
    private void fillAuthData(String firstName, String lastName, String email) {
        if (mEtFName != null) mEtFName.setText(firstName);
        if (mEtLName != null) mEtLName.setText(lastName);
        if (mEtEmail != null) mEtEmail.setText(email);
    }

    private void initGoogleAuth() {
        // Adds the email scope to the default sign-in so handleSignInResult can read the account's
        // email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * On Android M and later without GET_ACCOUNTS, it requests the permission with code 2 and
     * returns "" at once. Otherwise it returns the name of the first account whose type is
     * "com.google", or "" if there is none.
     */
    private String getEmail() {
        Utils.showLogs("get Email");
        AccountManager manager = AccountManager.get(getActivity());
        String email = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (getActivity().checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 2);
        } else {
            Account[] accounts = manager.getAccounts();
            for (Account account : accounts) {
                // TODO: Check possibility for validation of email
                String name = account.name;
                String accountType = account.type;

                if (accountType.equals("com.google")) {
                    return name;
                }
            }
        }
        return email;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 2 matches the request made in getEmail. Once the permission is granted, getEmail
        // runs again and now reads the accounts, overwriting whatever is in the email field.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            String email = getEmail();
            if (mEtEmail != null)
                mEtEmail.setText(email);
        }
    }


    @Override
    public boolean validateData() {

        hideKeyboard(mEtEmail); //if keyboard on -> set Error isnt shown
        hideKeyboard(mEtLName);
        hideKeyboard(mEtFName);

        // Each flag starts false, so a field whose view is missing makes the whole check fail.
        boolean email = false, lastName = false, firstName = false;
        if (mEtEmail != null) {
            // Email is optional: an empty field counts as valid, and a non-empty one must match
            // Patterns.EMAIL_ADDRESS.
            if (mEtEmail.getText().length() > 0) {
                if (!Patterns.EMAIL_ADDRESS.matcher(mEtEmail.getText().toString()).matches()) {
                    mEtEmail.setError(getText(R.string.field_error));
                    mEtEmail.requestFocus();
                } else {
                    email = true;
                    mEtEmail.setError(null);
                }
            } else {
                email = true;
                mEtEmail.setError(null);
            }
        }
        if (mEtLName != null) {
            // A name needs at least two characters and must match Utils.Expressions.NAME.
            if (mEtLName.getText().length() < 2 || !Utils.regExp(mEtLName.getText().toString(), Utils.Expressions.NAME)) {
                // Errors are shown only while the form card is visible; otherwise the name check
                // fails without any message.
                if (mCardAuthFields.isShown()) {
                    mEtLName.setError(getText(R.string.field_error));
                    mEtLName.requestFocus();
                }
            } else {
                lastName = true;
                mEtLName.setError(null);
            }
        }
        // First name is checked last, so when both names are bad the focus ends on the first-name
        // field.
        if (mEtFName != null) {
            if (mEtFName.getText().length() < 2 || !Utils.regExp(mEtFName.getText().toString(), Utils.Expressions.NAME)) {
                if (mCardAuthFields.isShown()) {
                    mEtFName.requestFocus();
                    mEtFName.setError(getText(R.string.field_error));
                }
            } else {
                firstName = true;
                mEtFName.setError(null);
            }
        }
        // All three must pass: a valid email with a one-letter last name returns false.
        return email && lastName && firstName;
    }

    protected void hideKeyboard(View view) {
        // A null view is ignored; otherwise the keyboard tied to that view's window is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    public boolean isEmailAuth() {
        // True only while the fields card is actually on screen, that is, when the email form is
        // open instead of the social options.
        return (mCardAuthFields != null && mRlOrDivider != null) && mCardAuthFields.isShown();
    }

    @Override
    public void onAttach(Context context) {
        // A host that does not implement NavigationListener is only logged and leaves mListener
        // null. Both uses of mListener are null-checked.
        try {
            mListener = (NavigationListener) context;
        } catch (ClassCastException e) {
            Utils.getInstance(context).d(e.getMessage());
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    /**
     * Implemented by the host activity to hide its own controls while the email form is open and
     * show them again afterwards.
     */
    public interface NavigationListener {
        public void show();

        public void hide();
    }


}
