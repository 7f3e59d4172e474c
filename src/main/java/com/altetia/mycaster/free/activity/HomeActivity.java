/*
 * Runs the home screen where the user picks a streaming destination and starts a broadcast. Each
 * destination icon carries its list position as a tag. A click on an icon either signs in (Google
 * for YouTube, or Facebook login followed by an account or page chooser), opens a settings screen
 * for server-based services, or shows a notice. The chosen position is kept in mIdSelection and
 * persisted under ID_SELECTION by setSelection, while a position that is waiting for a sign-in or
 * settings result sits in mIdSelectionTemp until onActivityResult or the Facebook chooser commits
 * it. The start button checks the selection and the network, then launches RecordActivity and
 * finishes this screen; recordActivityStarted keeps the several asynchronous YouTube paths from
 * launching it twice.
 */
package com.altetia.mycaster.free.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.altetia.mycaster.free.R;
import com.altetia.mycasterpro.dialog.AccountInfoDialog;
import com.altetia.mycasterpro.dialog.YouTubeAccountInfoDialog;
import com.altetia.mycasterpro.dialog.ActionListener;
import com.altetia.mycasterpro.auth.GoogleSignInHelper;
import com.altetia.mycasterpro.util.AppUtils;
import com.altetia.mycasterpro.util.LogUtils;
import com.altetia.mycasterpro.util.NetworkType;
import com.altetia.mycasterpro.util.PreferenceHelper;
import com.altetia.mycasterpro.util.UiUtils;
import com.altetia.mycasterpro.youtube.GoogleAuthManager;
import com.altetia.mycasterpro.youtube.YouTubeClient;
import com.altetia.streamer.CameraUtils;
import com.altetia.streamer.RtmpStreamer;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.api.services.youtube.model.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = HomeActivity.class.getName();
    private Activity activity;
    protected GoogleApiClient googleApiClient;
    /**
     * Index of the selected destination, or -1 for none. It is static, so its value is shared by
     * every instance of this screen and outlives a recreated activity within the same process. It
     * is reloaded from ID_SELECTION in onCreate and after the web view screen returns.
     */
    private static int mIdSelection = -1;
    /**
     * Position that the user tapped but that is not committed yet. It is copied into mIdSelection
     * only after the matching sign-in, settings screen or Facebook account choice succeeds.
     */
    private static int mIdSelectionTemp = -1;

    /**
     * Ordered icon list: a view's index here is also its tag, and setSelection matches tags
     * against the selected index.
     */
    private List<ImageView> serviceImages = new ArrayList<>();

    private ImageView pandoraImage;

    private ImageView youtubeImage;

    private ImageView facebookImage;

    private ImageView afreecaImage;

    private ImageView ustreamImage;

    private ImageView wowzaImage;

    private ImageView rtmp1Image;

    private ImageView rtmp2Image;
    private ProgressBar mLoading;

    private CallbackManager mFbCallbackManager;
    private LoginButton mLoginButton;

    /**
     * Token of the Facebook user or page picked in the chooser dialog. It is also used to build a
     * page AccessToken when a page is picked.
     */
    private String mPageAccessToken;
    private boolean mYtLogin = false;
    private boolean isYtStartPressed = false;
    private boolean mFbLogin = false;
    /**
     * True when the stored selection is YouTube, or after the start button is pressed with YouTube
     * selected. onStart then runs a silent YouTube sign-in and may jump straight to the record
     * screen.
     */
    private boolean mSignInOnStart = false;
    /**
     * Set to true before the first launch of RecordActivity from the YouTube start, token-task and
     * onStart callbacks, so that whichever of them finishes first wins and the others do nothing.
     */
    private AtomicBoolean recordActivityStarted =  new AtomicBoolean();

    private ImageView homeTitleImage;
    RelativeLayout homeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LogUtils.logDebug(TAG, "onCreate: ");
        activity = this;
        // A launch that only brings an existing task to the front carries
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT. For example, flags containing that bit give a non-zero
        // result from the mask, so the launch counts as coming from history.
        boolean isLaunchedByHistory = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
        boolean isCreatedOver = getIntent().getExtras() == null;
        // Both conditions must hold: a history launch that carries extras still builds the screen.
        // Either way this is a plain AND of the two flags.
        boolean shouldFinish = isLaunchedByHistory & isCreatedOver;

        // Finishing before setContentView means none of the views or listeners are created for
        // this throwaway instance.
        if (shouldFinish) {
            finish();
            return;
        }
        // The language is applied before the layout is inflated, so that the layout's strings come
        // out in the chosen language.
        UiUtils.applyLanguage(this);
        getWindow().setStatusBarColor(UiUtils.getColor(R.color.black,this));
        setContentView(R.layout.activity_home);
        // -1 is the default when nothing has been stored yet, which means no destination is
        // chosen.
        mIdSelection = PreferenceHelper.getInt2("ID_SELECTION", -1);
        LogUtils.logDebug(TAG, "mIdSelection: " + CameraUtils.serviceAt(mIdSelection));
        mLoading = findViewById(R.id.loading);
        // Tints the spinner by multiplying its colours with a light grey.
        mLoading.getIndeterminateDrawable().setColorFilter(0xFFCCCCCC, PorterDuff.Mode.MULTIPLY);
        mFbCallbackManager = CallbackManager.Factory.create();
         // Only a stored YouTube selection arms the automatic sign-in in onStart. Any other stored
         // service, or none, leaves mSignInOnStart false.
         if (mIdSelection != -1)
            mSignInOnStart = CameraUtils.serviceAt(mIdSelection) == RtmpStreamer.StreamService.YOUTUBE;
        // Cleared on every creation so that this new screen can launch RecordActivity once.
        recordActivityStarted.set(false);
        initViews();
    }

    /**
     * Fetches the signed-in Facebook user with its page accounts and shows a chooser. The user's
     * own account is at index 0 and each page follows at index i + 1. Picking an entry stores that
     * account, commits the pending selection and marks Facebook as logged in. Cancelling the
     * chooser, or any error while building it, logs the user out of Facebook.
     */
    private void requestFacebookAccountInfo() {
        Log.d(TAG, "doFacebookRequest: ");

        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject user, GraphResponse response) {
                LogUtils.logDebug(TAG, "doFacebookRequest onCompleted");

                // A null user object, for example after a failed Graph call, skips the whole
                // chooser, so no account is saved and the selection stays unchanged.
                if (user != null) {
                    LogUtils.logDebug(TAG, "doFacebookRequest onCompleted" + user.toString());

                    try {
                        JSONArray pageAccounts = null;
                        // The user's own entry is built from the current login token. Its email is
                        // stored as an empty string rather than read from the response.
                        JSONObject userAccount = new JSONObject();
                        userAccount.put("name", user.getString("name"));
                        userAccount.put("access_token", AccessToken.getCurrentAccessToken().getToken());
                        LogUtils.logDebug(TAG, "doFacebookRequest onCompleted mUser AccessToken " + AccessToken.getCurrentAccessToken().toString());

                        userAccount.put("email", "");
                        userAccount.put("id", user.getString("id"));
                        // save user account
                        saveFacebookAccount(userAccount);
                        String[] items;
                        JSONObject[] accountArray;
                        if (user.has("accounts")) {
                            // The arrays get one extra slot for the user. For example, a response
                            // with 2 pages gives arrays of length 3: the user at index 0 and the
                            // pages at indexes 1 and 2.
                            JSONObject accounts = new JSONObject(user.toString()).getJSONObject("accounts");
                            LogUtils.logDebug(TAG, "doFacebookRequest onCompleted accounts" + accounts.toString());
                            pageAccounts =
                                    accounts.getJSONArray("data");

                            items = new String[pageAccounts.length() + 1];
                            accountArray = new JSONObject[
                                    pageAccounts.length() + 1];
                        } else {
                            // Without an accounts field, only the user's own entry is offered.
                            items = new String[1];
                            accountArray = new JSONObject[1];
                        }
                        accountArray[0] = userAccount;
                        items[0] = user.getString("name");

                        if (pageAccounts != null) {
                            for (int i = 0; i < pageAccounts.length(); i++) {

                                JSONObject account = pageAccounts.getJSONObject(i);
                                LogUtils.logDebug(TAG, "doFacebookRequest onCompleted name:" + account.getString("name") +
                                        ",id:" + account.getString("id"));
                                // Page names fill items and page tokens fill accountArray at the
                                // same index, so the choice index `which` selects matching entries
                                // in both arrays.
                                items[i + 1] = account.getString("name");
                                accountArray[i + 1] = new JSONObject();
                                accountArray[i + 1].put("name", account.getString("name"));
                                accountArray[i + 1].put("access_token", account.getString("access_token"));
                                accountArray[i + 1].put("email", "");
                                accountArray[i + 1].put("id", account.getString("id"));

                                Log.d(TAG, "doFacebookRequest onCompleted:  AccessToken : ");
                                LogUtils.logDebug(TAG, "doFacebookRequest onCompleted set mPageAccessToken:");

                            }
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder
                                (HomeActivity.this, R.style.AppCompatAlertDialogStyle);

                        builder.setTitle(UiUtils.getString3(R.string.facebook_select_account, HomeActivity.this));
                        // Final copies are needed for use inside the anonymous listener below.
                        final String[] accountNames = items;
                        final JSONObject[] finalAccountArray = accountArray;
                        // -1 means that no entry starts checked, so the listener fires only on a
                        // real tap.
                        builder.setSingleChoiceItems(items, -1,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LogUtils.logDebug(TAG, "doFacebookRequest " +
                                                "onClick facebook_select_account accountNames: " +
                                                accountNames[which]);
                                        try {
                                            mPageAccessToken = finalAccountArray[which].getString("access_token");
                                            Log.d(TAG, "doFacebookRequest " +
                                                    "onClick:facebook_select_account ");
                                            // Save current selected account ( Page or
                                            // User ) account access token
                                            saveFacebookAccount(finalAccountArray[which]);
                                            // If user select one of all business pages
                                            // set new access token for that page
                                            if (which != 0) {
                                                // The page token replaces the current Facebook
                                                // token. It keeps the permissions, declined
                                                // permissions, source, expiry and last refresh of
                                                // the user's login and takes the page's id as its
                                                // user id. Choosing index 0 keeps the user token
                                                // unchanged.
                                                AccessToken accessToken = new AccessToken(mPageAccessToken, getString(R.string.facebook_app_id),
                                                        finalAccountArray[which].getString("id"), AccessToken.getCurrentAccessToken().getPermissions(),
                                                        AccessToken.getCurrentAccessToken().getDeclinedPermissions(),AccessToken.getCurrentAccessToken().getSource(),
                                                        AccessToken.getCurrentAccessToken().getExpires(),AccessToken.getCurrentAccessToken().getLastRefresh());
                                                AccessToken.setCurrentAccessToken(accessToken);
                                                Log.d(TAG, "doFacebookRequest " +
                                                        "onClick mPageAccessToken facebook_select_account onClick toke: ");
                                            }
                                            mFbLogin = true;
                                            // Commits the position stored when the Facebook icon
                                            // was tapped before login had finished.
                                            mIdSelection = mIdSelectionTemp;
                                            setSelection(mIdSelection);

                                        } catch (JSONException e) {
                                            LogUtils.logError(TAG, Log.getStackTraceString(e));
                                        }
                                        dialog.dismiss();
                                    }
                                });
                        builder.setNegativeButton(UiUtils.getString3(R.string.cancel, HomeActivity.this), new DialogInterface.OnClickListener()

                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // If user cancel select facebook account
                                // signOut It
                                Log.d(TAG, "doFacebookRequest " +
                                        "onClick facebook_select_account cancel : ");
                                LoginManager.getInstance().logOut();
                                dialog.dismiss();
                            }
                        });

                        builder.show();


                    } catch (Exception e) {
                        LogUtils.logError(TAG, Log.getStackTraceString(e));

                        LoginManager.getInstance().logOut();
                        LogUtils.logDebug(TAG, "doFacebookRequest Facebook signOuted due to error");

                    }
                }
            }
        });
        Bundle parameters = new Bundle();
        // The accounts field is what brings back the page list and page tokens that the chooser
        // uses.
        parameters.putString("fields", "id,name,email,accounts");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Stores the display name, email and profile picture URL for the given account. A later call
     * overwrites an earlier one: requestFacebookAccountInfo saves the user first and then the
     * chosen account. A missing key stops at that key and only logs the error, so keys written
     * before it stay stored.
     */
    private void saveFacebookAccount(JSONObject account) {
        Log.d(TAG, "saveFacebookAccInfo: ");
        try {
            Log.d(TAG, "saveFacebookAccInfo: ");
            Log.d(TAG, "saveFacebookAccInfo: " + account.getString("name"));
            Log.d(TAG, "saveFacebookAccInfo: " + account.getString("email"));
            PreferenceHelper.putString2("FB_DISPLAY_NAME", account.getString("name"));
            PreferenceHelper.putString2("FB_EMAIL",account.getString("email"));
            // The photo URL is derived from the account id, not read from the response.
            PreferenceHelper.putString2("FB_ACCOUNT_PHOTO_URL", AppUtils.facebookPictureUrl(account.getString("id")));
        } catch (JSONException e) {
            LogUtils.logError(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the language setting again, so that a change made on another screen takes effect
        // on return.
        UiUtils.applyLanguage(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs only when the stored or pressed selection is YouTube. With YT_START_STATE at 1 or
        // more and a successful sign-in, the broadcast screen opens without another tap.
        if (mSignInOnStart) {
            signInYouTube(new SignInCallback() {
                @Override
                public void onResult(boolean signedIn) {
                    if (signedIn &&  PreferenceHelper.getInt2("YT_START_STATE", 0) >= 1) {
                        if (!recordActivityStarted.get()) {
                            recordActivityStarted.set(true);
                            startRecordActivity();
                        }
                    }
                }
            });
        }
    }

    /**
     * Checks the YouTube login and reports the outcome through the callback. Without device_login,
     * a silent Google sign-in runs: it fetches the API client off the main thread, then handles an
     * already finished or a pending result on the main thread. With device_login, a stored refresh
     * token alone counts as signed in, and the access token is refreshed when it expires within
     * 30.
     */
    private void signInYouTube(final SignInCallback callback) {
        LogUtils.logDebug(TAG, "doYouTubeSignIn");
        if (!PreferenceHelper.getBoolean2("device_login", false)) {
            new AsyncTask<Void, Void, OptionalPendingResult<GoogleSignInResult>>() {
                @Override
                protected void onPreExecute() {
                    // The spinner stays visible until handleSilentResult hides it. For a pending
                    // result it is hidden at once, before the result callback arrives.
                    mLoading.setVisibility(View.VISIBLE);
                    LogUtils.logDebug(TAG, "doYouTubeSignIn - mLoading");

                }

                @Override
                protected OptionalPendingResult<GoogleSignInResult> doInBackground(Void... params) {
                    googleApiClient = GoogleSignInHelper.getInstance(activity).getApiClient();
                    OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
                    LogUtils.logDebug(TAG, "doYouTubeSignIn - silentSignIn");
                    return opr;
                }

                @Override
                protected void onPostExecute(OptionalPendingResult<GoogleSignInResult> opr) {
                    handleSilentResult(opr);
                }

                protected void handleSilentResult(OptionalPendingResult<GoogleSignInResult> opr) {
                    if (opr != null) {
                        // A finished result is cached sign-in data and is handled at once.
                        // Otherwise the callback fires when Google answers.
                        if (opr.isDone()) {
                            LogUtils.logDebug(TAG, "Got cached sign-in");
                            GoogleSignInResult result = opr.get();
                            // false: a silent sign-in does not force the auth code exchange in
                            // YouTubeTokenTask.
                            boolean signedIn = handleSignInResult(result, false);
                            callback.onResult(signedIn);
                        } else {
                            LogUtils.logDebug(TAG, "Sign in");
                            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                                @Override
                                public void onResult(GoogleSignInResult signInResult) {
                                    boolean signedIn = handleSignInResult(signInResult, false);
                                    callback.onResult(signedIn);
                                }
                            });
                        }
                    } else {
                        callback.onResult(false);
                        LogUtils.logDebug(TAG, "doYouTubeSignIn opr == null");

                    }
                    mLoading.setVisibility(View.INVISIBLE);
                }
            }.execute();
        } else {
            boolean signedIn;
            // An empty stored refresh token means the device login is no longer usable.
            if (!PreferenceHelper.getString2("refresh_token", "").isEmpty()) {
                mYtLogin = true;
                signedIn = true;
                if (GoogleAuthManager.getInstance().isTokenExpiringWithin(30)){
                    GoogleAuthManager.getInstance().refreshAccessToken(activity);
                }
                callback.onResult(signedIn);
                LogUtils.logDebug(TAG, "doYouTubeSignIn YT_REFRESH_TOKEN != null");
            } else {
                signedIn = false;
                callback.onResult(signedIn);
                // Clears the device-login flag, so that the next sign-in attempt uses the Google
                // sign-in path.
                PreferenceHelper.putBoolean2("device_login", false);
            }
        }
    }

    /**
     * Starts a Facebook login when no access token exists, by registering a callback on the hidden
     * login button and clicking it from code. The result arrives later through mFbCallbackManager,
     * fed from onActivityResult. When a token already exists, it only marks Facebook as logged in,
     * synchronously.
     */
    private void signInFacebook() {
        LogUtils.logDebug(TAG, "doFacebookSignIn");

        if (AccessToken.getCurrentAccessToken() == null) {
            mLoginButton = findViewById(R.id.login_button);
            // Asks for video publishing permission and forces the web login flow.
            mLoginButton.setPublishPermissions(Arrays.asList("publish_video"));
            mLoginButton.setLoginBehavior(LoginBehavior.WEB_ONLY);
            LogUtils.logDebug(TAG, "mLoginButton:");
            mLoginButton.registerCallback(mFbCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            LogUtils.logDebug(TAG, "AccessToken:" + AccessToken.getCurrentAccessToken().getUserId());
                            // The account chooser is what commits the selection and sets mFbLogin.
                            // The login itself only reports RESULT_OK.
                            requestFacebookAccountInfo();
                            setResult(RESULT_OK);
                        }

                        @Override
                        public void onCancel() {
                            setResult(RESULT_CANCELED);
                            LogUtils.logDebug(TAG, "onCancel");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            LogUtils.logDebug(TAG, "onError");
                        }
                    });

            mLoginButton.performClick();

            LogUtils.logDebug(TAG, "doFacebookSignIn1");

        } else {
            mFbLogin = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the Facebook callback manager first, so a Facebook login
        // result reaches its callback whatever request code it uses.
        mFbCallbackManager.onActivityResult(requestCode, resultCode, data);
        // 9001 is the request code used by startGoogleSignIn. true forces the code exchange, and
        // the pending position is committed only on success.
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                handleSignInResult(result, true);
                mIdSelection = mIdSelectionTemp;
                setSelection(mIdSelection);
            }
        } else if (requestCode == 9002) {
            if (resultCode == RESULT_OK) {
                LogUtils.logDebug(TAG, "Signed In");
                mIdSelection = mIdSelectionTemp;
                setSelection(mIdSelection);
            }

        } else if (requestCode == 10) {
            Log.d(TAG, "onActivityResult: " + resultCode);
            if (resultCode == 1) {
                mIdSelection = mIdSelectionTemp;
                setSelection(mIdSelection);
            }
        } else if (requestCode == 11) {
            Log.d(TAG, "onActivityResult: " + resultCode);
            mIdSelection = PreferenceHelper.getInt2("ID_SELECTION", -1);

            if (mIdSelection >= 0) {
                setSelection(mIdSelection);
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen with a reverse slide and consumes the key. Other keys fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.transition_left_to_right, R.anim.transition_left_to_right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the tapped icon's tag as pending and opens the destination settings screen with the
     * service's ordinal as an extra. The choice is committed in onActivityResult under request 10.
     */
    private void openServerSettings(View view, RtmpStreamer.StreamService destination) {
        mIdSelectionTemp = (int) view.getTag();
        Intent intent = new Intent(this, SettingServerDestionationActivity.class);
        intent.putExtra(SettingServerDestionationActivity.serverCodeExtra, destination.ordinal());
        startActivityForResult(intent, 10);
        overridePendingTransition(R.anim.transition_right_to_left, R.anim.transition_right_to_left_out);
    }


    private void initViews() {
        youtubeImage = findViewById(R.id.img_youtube);
        afreecaImage = findViewById(R.id.img_afreeca);
        facebookImage = findViewById(R.id.img_fb);
        pandoraImage = findViewById(R.id.img_pandora);
        ustreamImage = findViewById(R.id.img_ustream);
        wowzaImage = findViewById(R.id.img_wowza);

        rtmp1Image = findViewById(R.id.img_rtmp1);
        rtmp2Image = findViewById(R.id.img_rtmp2);

        homeTitleImage = findViewById(R.id.img_home_title);
        // Language 1 selects the Korean logo, and any other value selects the English one.
        // Portrait and landscape each have their own image; for example, language 1 in landscape
        // gets ic_home_logo_korean_land.
        int currentLang = PreferenceHelper.getInt2("app_language", 0);

        int orientation = getResources().getConfiguration().orientation;
        if (currentLang==1){
            if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                homeTitleImage.setImageDrawable(UiUtils.getDrawable(R.mipmap.ic_home_logo_korean,this));

            } else {
                //landscape
                homeTitleImage.setImageDrawable(UiUtils.getDrawable(R.mipmap.ic_home_logo_korean_land,this));

            }
        }else  {
            if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                homeTitleImage.setImageDrawable(UiUtils.getDrawable(R.mipmap.ic_home_logo_english,this));

            } else {
                //landscape
                homeTitleImage.setImageDrawable(UiUtils.getDrawable(R.mipmap.ic_home_logo_english_land,this));

            }
        }

        // The order here gives the tags 0 to 7 (YouTube 0, Afreeca 1, Facebook 2, Pandora 3,
        // Ustream 4, Wowza 5, RTMP2 6, RTMP1 7). The YouTube and Facebook paths store
        // StreamService ordinals in mIdSelection, so this order has to agree with that enum.
        serviceImages.clear();
        serviceImages.add(youtubeImage);
        serviceImages.add(afreecaImage);
        serviceImages.add(facebookImage);
        serviceImages.add(pandoraImage);
        serviceImages.add(ustreamImage);
        serviceImages.add(wowzaImage);
        serviceImages.add(rtmp2Image);
        serviceImages.add(rtmp1Image);

        tagServiceImages();

        youtubeImage.setOnClickListener(this);
        afreecaImage.setOnClickListener(this);
        facebookImage.setOnClickListener(this);
        pandoraImage.setOnClickListener(this);
        ustreamImage.setOnClickListener(this);
        wowzaImage.setOnClickListener(this);
        rtmp1Image.setOnClickListener(this);
        rtmp2Image.setOnClickListener(this);

        findViewById(R.id.rl_start).setOnClickListener(this);

        // Highlights the stored selection. Tags must be set first, since setSelection compares
        // each tag with it.
        setSelection(mIdSelection);

        youtubeImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press opens the account dialog only while logged in. Returning false
                // leaves the press unconsumed.
                if (mYtLogin) {
                    YouTubeAccountInfoDialog dialog = YouTubeAccountInfoDialog.newInstance();
                    dialog.setListener(youtubeSignOutListener);
                    dialog.show(getFragmentManager(), HomeActivity.class.getName());
                }
                return false;
            }
        });
        facebookImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Uses the live Facebook token instead of mFbLogin, so a token left over from an
                // earlier session also opens the dialog.
                if (AccessToken.getCurrentAccessToken() != null) {
                    AccountInfoDialog dialog = AccountInfoDialog.newInstance();
                    dialog.setListener(facebookSignOutListener);
                    dialog.show(getFragmentManager(), HomeActivity.class.getName());
                }
                return false;
            }
        });
        homeLayout = findViewById(R.id.rl_home);
    }

    /**
     * Must run after serviceImages is filled and before any code reads a tag, because setSelection
     * and the click handlers cast each tag to int.
     */
    private void tagServiceImages() {
        for (int i = 0; i < serviceImages.size(); i++) {
            serviceImages.get(i).setTag(i);
        }
    }

    /**
     * Persists the position, even -1, and marks only the icon whose tag equals it. For example, 2
     * selects the Facebook icon and clears the other seven, while -1 matches no tag and clears all
     * of them.
     */
    private void setSelection(Integer selectedPos) {
        Log.d(TAG, "setSelection: " + selectedPos);
        PreferenceHelper.putInt2("ID_SELECTION", selectedPos);
        for (int i = 0; i < serviceImages.size(); i++) {
            if ((int) serviceImages.get(i).getTag() == selectedPos) {
                serviceImages.get(i).setSelected(true);
            } else {
                serviceImages.get(i).setSelected(false);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.img_youtube:
                // An unknown network type is taken to mean no connection. A message is shown and
                // no sign-in starts.
                if (NetworkType.getNetworkType(HomeActivity.this) != NetworkType.unknownType) {
                    signInYouTube(new SignInCallback() {
                        @Override
                        public void onResult(boolean signedIn) {

                            if (signedIn) {
                                // When signed in, YouTube is selected right away, unless it is
                                // already selected. When not signed in, the interactive Google
                                // sign-in is started and the tapped position is held for request
                                // 9001.
                                if (CameraUtils.serviceAt(mIdSelection) != RtmpStreamer.StreamService.YOUTUBE) {
                                    mIdSelection = RtmpStreamer.StreamService.YOUTUBE.ordinal();
                                    setSelection(mIdSelection);
                                }
                            } else {
                                startGoogleSignIn();
                                mIdSelectionTemp = (int) view.getTag();
                            }
                        }
                    });
                }else{
                    UiUtils.showMessageDialog(UiUtils.getString3(R.string.noconnection,this)
                            ,UiUtils.getString3(R.string.ok,this),this);
                }
                break;
            case R.id.img_fb:
                if (NetworkType.getNetworkType(HomeActivity.this) != NetworkType.unknownType) {
                // signInFacebook sets mFbLogin synchronously only when a token already exists. On
                // a first login the flag is still false here, so the tag is parked in
                // mIdSelectionTemp, and the account chooser commits it later.
                signInFacebook();
                if (CameraUtils.serviceAt(mIdSelection) != RtmpStreamer.StreamService.FACEBOOK && mFbLogin) {
                        Log.d(TAG, "onClick:signin ");

                        mIdSelection = RtmpStreamer.StreamService.FACEBOOK.ordinal();
                        setSelection(mIdSelection);
                } else {
                        Log.d(TAG, "onClick:img_fb ");
                        if (!mFbLogin) {
                            mIdSelectionTemp = (int) view.getTag();
                            Log.d(TAG, "onClick:img_fb  mIdSelectionTemp" + mIdSelectionTemp);
                        }

                }
                }else {
                    UiUtils.showMessageDialog(UiUtils.getString3(R.string.noconnection,this)
                            ,UiUtils.getString3(R.string.ok,this),this);
                }
                break;
            case R.id.img_afreeca:
                openServerSettings(view, RtmpStreamer.StreamService.AFREECATV);
                break;
            case R.id.img_pandora:
                // Pandora has no direct selection here. Its result comes back through request 11,
                // which re-reads the stored choice.
                openWebviewActivity();
                break;
            case R.id.img_ustream:
                openServerSettings(view, RtmpStreamer.StreamService.USTREAM);

                break;
            case R.id.img_wowza:
                openServerSettings(view, RtmpStreamer.StreamService.WOWZA);
                break;

            case R.id.img_rtmp1:
                // RTMP1 only shows a notice and never changes the selection.
                String message = UiUtils.getString3(R.string.rtsp_warning, this);
                String okButtonTitle = UiUtils.getString3(R.string.ok, this);
                UiUtils.showMessageDialog(message, okButtonTitle, HomeActivity.this);
                break;
            case R.id.img_rtmp2:
                openServerSettings(view, RtmpStreamer.StreamService.RTMP);
                break;
            case R.id.rl_start:

                // With nothing selected, a warning is shown and no check or launch happens.
                if (mIdSelection == -1) {
                    String warning = UiUtils.getString3(R.string.warning_require_to_select_broadcast_channel, HomeActivity.this);
                    String ok = UiUtils.getString3(R.string.ok, HomeActivity.this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(warning);
                    builder.setNegativeButton(ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    return;
                }
                if (NetworkType.getNetworkType(HomeActivity.this) != NetworkType.unknownType) {
                    // The flag is reset on every start and set back to true only in the WOWZA
                    // case, so a stale value from an earlier Wowza broadcast does not carry over.
                    PreferenceHelper.putBoolean2("WOWZA_SELECTED", false);
                    switch (RtmpStreamer.StreamService.values()[mIdSelection]) {
                        case YOUTUBE:
                            // Setting mSignInOnStart makes a later onStart repeat the automatic
                            // YouTube sign-in check.
                            mSignInOnStart = true;

                            // Asks for a token that stays valid for 15. Either outcome reported
                            // through onResult opens the record screen, at most once. onFailure
                            // instead warns that a YouTube login is needed and clears the
                            // selection to -1.
                            GoogleAuthManager.getInstance().ensureValidToken(15, activity, new GoogleAuthManager.AuthCallback() {
                                @Override
                                public void onResult(final boolean success) {
                                    if (!recordActivityStarted.get()) {
                                        recordActivityStarted.set(true);
                                        startRecordActivity();
                                    }
                                }
                                @Override
                                public void onFailure() {
                                    UiUtils.showMessageDialog(
                                            UiUtils.getString3(R.string.youtube_waring_login, HomeActivity.this.activity),
                                            UiUtils.getString3(R.string.ok, HomeActivity.this.activity),
                                            HomeActivity.this.activity
                                    );
                                    mIdSelection = -1;
                                    setSelection(mIdSelection);
                                }
                            });
                            return;
                        case FACEBOOK:
                            Log.d(TAG, "onClick: FACEBOOK ");
                            if (AccessToken.getCurrentAccessToken() == null) {
                                String warning = UiUtils.getString3(R.string.facebook_warning_require_to_login, HomeActivity.this);
                                String ok = UiUtils.getString3(R.string.ok, HomeActivity.this);
                                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this, R.style.AppCompatAlertDialogStyle);
                                builder.setMessage(warning);
                                builder.setNegativeButton(ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                            // The record screen is started after the login warning is built as
                            // well, so the Facebook case always leaves this screen.
                            startRecordActivity();

                            return;
                        case WOWZA:
                            // Falls through to default, which then reaches startRecordActivity
                            // like every other service.
                            PreferenceHelper.putBoolean2("WOWZA_SELECTED", true);
                        default:
                            //Do nothing
                    }


                    startRecordActivity();
                } else {
                    UiUtils.showMessageDialog(UiUtils.getString3(R.string.noconnection, this)
                            , UiUtils.getString3(R.string.ok, this), this);
                }
                break;
        }
    }

    /**
     * Finishes this screen after starting RecordActivity, so Back from the record screen does not
     * return to this instance.
     */
    private void startRecordActivity() {
        startActivity(new Intent(this, RecordActivity.class));
        overridePendingTransition(R.anim.transition_right_to_left, R.anim.transition_right_to_left_out);
        finish();
    }

    private void openWebviewActivity() {
        Intent intent = new Intent(this, WebviewActivity.class);
        startActivityForResult(intent, 11);
        overridePendingTransition(R.anim.transition_right_to_left, R.anim.transition_right_to_left_out);
    }

    /**
     * Stores the Google profile and auth code on success and marks YouTube as logged in. The auth
     * code is exchanged through YouTubeTokenTask only when the current token expires within 30. On
     * failure it clears the login flag and drops a YouTube selection to -1. The returned flag is
     * what the SignInCallback users act on.
     */
    private boolean handleSignInResult(GoogleSignInResult signInResult, final boolean isEnforced) {
        LogUtils.logDebug(TAG, "handleSignInResult:" + signInResult.isSuccess());
       boolean success = false;
        if (signInResult != null && signInResult.isSuccess()) {
            GoogleSignInAccount acct = signInResult.getSignInAccount();
            String authCode = acct.getServerAuthCode();
            String displayName = acct.getDisplayName();
            String email = acct.getEmail();
            Uri photoUrl = acct.getPhotoUrl();
            PreferenceHelper.putString2("YT_DISPLAY_NAME", displayName);
            PreferenceHelper.putString2("YT_ACCOUNT_GMAIL", email);
            // A missing photo is stored as an empty string.
            PreferenceHelper.putString2("YT_ACCOUNT_PHOTO_URL", photoUrl == null ? "" : photoUrl.toString());
            PreferenceHelper.putString2("youtube_auth", authCode);
             if (GoogleAuthManager.getInstance().isTokenExpiringWithin(30)){
                 new YouTubeTokenTask(authCode, activity, isEnforced).execute();
            }
            success = true;
            mYtLogin = true;
            LogUtils.logDebug(TAG, "mYtLogin:" + mYtLogin);
        } else {
            mYtLogin = false;
            // Only a YouTube selection is cleared; a failed Google sign-in leaves any other
            // service selected.
            if (mIdSelection == RtmpStreamer.StreamService.YOUTUBE.ordinal()) {
                mIdSelection = -1;
                setSelection(mIdSelection);
            }
        }

        return success;
    }

    /**
     * Only the Google sign-in path opens the chooser; with device_login set, nothing is started.
     * The result returns to onActivityResult under 9001.
     */
    private void startGoogleSignIn() {
        if (!PreferenceHelper.getBoolean2("device_login", false)) {
            googleApiClient = GoogleSignInHelper.getInstance(getApplicationContext()).getApiClient();
            Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            startActivityForResult(intent, 9001);
        }
    }


    /**
     * Exchanges a Google auth code for tokens off the main thread and then stores the YouTube
     * channel id. When YT_START_STATE is 1 or more, it shows the spinner while running and opens
     * the record screen once it finishes.
     */
    private class YouTubeTokenTask extends AsyncTask<Void, Void, Void> {

        private String authCode;
        private Context context;
        private boolean isEnforced;

        public YouTubeTokenTask(String authCode, Context context, boolean isEnforced) {
            this.authCode = authCode;
            this.context = context;
            this.isEnforced = isEnforced;
        }

        @Override
        protected void onPreExecute() {
            if (PreferenceHelper.getInt2("YT_START_STATE", 0) >= 1) {
                mLoading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The exchange uses client id, secret and redirect values from string resources.
            // isEnforced is passed through as received: true after an interactive sign-in, false
            // after a silent one.
            GoogleAuthManager.getInstance().exchangeAuthCode(
                isEnforced,
                UiUtils.getString3(R.string.server_client_id,context),
                    UiUtils.getString3(R.string.client_secret,context),
                    authCode,
                    UiUtils.getString3(R.string.redirect_uri,context)
            );
             // A failure to fetch the channel is only logged, and YT_CHANNEL_ID keeps its previous
             // value.
             try {
                Channel channel = YouTubeClient.fetchChannel(null, null);
                LogUtils.logDebug(TAG, "Channel:" + channel.toString());
                PreferenceHelper.putString2("YT_CHANNEL_ID", channel.getId());
            } catch (Exception e) {
                LogUtils.logError(TAG, Log.getStackTraceString(e));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onTokenTaskFinished(aVoid);
        }

        protected void onTokenTaskFinished(Void aVoid) {
            // With YT_START_STATE below 1, the task only stores data, leaving the spinner and the
            // navigation as they were.
            if (PreferenceHelper.getInt2("YT_START_STATE", 0) >= 1) {
                mLoading.setVisibility(View.INVISIBLE);
                if (!recordActivityStarted.get()) {
                    recordActivityStarted.set(true);
                    startRecordActivity();
                }
            }
        }
    }

    private interface SignInCallback {
        void onResult(boolean signedIn);
    }

    /**
     * Signs out of YouTube only when the dialog reports startNow. Any other action is ignored.
     */
    ActionListener youtubeSignOutListener = new ActionListener() {
        @Override
        public void onAction(String action, boolean startNow, Object extras) {
            if (startNow) {
                LogUtils.logDebug(TAG, "doSignOut:" + CameraUtils.serviceAt(mIdSelection));
                signOutYouTube();
            }
        }
    };

    /**
     * On startNow, logs out of Facebook and clears the selection to -1, whichever service was
     * selected.
     */
    ActionListener facebookSignOutListener = new ActionListener() {
        @Override
        public void onAction(String action, boolean startNow, Object extras) {
            if (startNow) {
                LogUtils.logDebug(TAG, "doSignOut:" + CameraUtils.serviceAt(mIdSelection));
                LoginManager.getInstance().logOut();
                LogUtils.logDebug(TAG, "doFacebookSignOut");
                mIdSelection = -1;
                setSelection(mIdSelection);
                mFbLogin = false;
            }
        }
    };


    /**
     * With device_login, the state is reset at once and the token is marked expired. Otherwise the
     * Google sign-out runs first, and the selection, login flag and token are reset only after it
     * reports success.
     */
    private void signOutYouTube() {
        if (PreferenceHelper.getBoolean2("device_login", false)) {
            PreferenceHelper.putBoolean2("device_login", false);
            mIdSelection = -1;
            setSelection(mIdSelection);
            mYtLogin = false;
            GoogleAuthManager.getInstance().markExpiredNow();
        } else {
            googleApiClient = GoogleSignInHelper.getInstance(this).getApiClient();
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            LogUtils.logDebug(TAG, "signOut:onResult:" + status);
                            if (status.isSuccess()) {
                                mIdSelection = -1;
                                setSelection(mIdSelection);
                                mYtLogin = false;
                                GoogleAuthManager.getInstance().markExpiredNow();
                            }
                        }
                    });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.logDebug(TAG, "mGoogleApiClient-onDestroy");
        // Disconnects the shared sign-in helper's client when this screen is destroyed.
        GoogleSignInHelper.getInstance(HomeActivity.this).disconnect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {


    }
}
