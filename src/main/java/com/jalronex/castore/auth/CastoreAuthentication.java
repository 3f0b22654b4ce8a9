package com.jalronex.castore.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.jalronex.castore.auth.tools.Network;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

public class CastoreAuthentication {
    private static final String TAG = CastoreAuthentication.class.getSimpleName();

    private static final String BASE_URL = System.getProperty("castore.url", "https://www.creditagricolestore.fr/");

    private static final String WS_OAUTH_REQUEST_TOKEN = "castore-oauth/resources/1/oauth/get_request_token";
    private static final String WS_OAUTH_GET_ACCESS_TOKEN = "castore-oauth/resources/1/oauth/get_access_token";
    private static final String WS_GET_SESSION_USER = "castore-data-provider/rest/V1/session";
    private static final String WS_INVALIDE_SESSION_USER = "castore-data-provider/rest/V1/utilisateurs/%1$s/logout";

    private static final String FORMULAIRE_AUTH_CASTORE = BASE_URL + "castore-data-provider/authentification?oauth_token=%1$s&oauth_callback=%2$s";

    // BroadcastReceiver sent when connecting into the user's specific credentials, contains the verifier
    protected static final String CASTORE_ACTION_AUTH_CALLBACK = "http://com.jalronex.castore.AUTH_CALLBACK"; 
    protected static final String CASTORE_EXTRA_OAUTH_VERIFIER = "com.jalronex.castore.OAUTH_VERIFIER";

    // Broadcast receiver when session expires and disconnect user
    public static final String CASTORE_ACTION_SESSION_EXPIRED = "http://com.jalronex.castore.SESSION_EXPIRED"; 

    // Broadcast receiver when user is connected and authenticated
    public static final String CASTORE_ACTION_AUTHENTICATION = "http://com.jalronex.castore.ACTION_AUTHENTICATION"; 
    public static final String CASTORE_ACTION_DECONNECTE = "http://com.jalronex.castore.ACTION_DISCONNECTED"; 
    public static final String CASTORE_EXTRA_USER_ID = "com.jalronex.castore.USER_ID";

    private String castoreAppKey;
    private String castoreAppSecret;

    long mTimestamp = 0;
    String mUuid = null;

    /**
     * The login dialog showing the Castore website.
     */
    LoginCastoreDialog mLoginCastoreDialog;

    /**
     *  Callback receiver called whenever login to the castore is successful
     *  and to get the verifier string from the callback
     */
    BroadcastReceiver mBr;

    Context mContext;

    private static final int DEFAULT_SESSION_DELAY = 15;

    private int mSessionDelay;

    /**
     * Timer before invalidating the session, this field is used to keep the reference to a timer
     */
    Timer mTimeInvalidateSession; 

    /**
     * Object containing all session input value (oauth_token, verifier, session_user_id and more)
     */
    public TokenObject mTokenSession;

    /**
     * Constructor
     *
     * @param context	        The application context
     * @param applicationKey    The application id issued by Castore
     * @param applicationSecret The application secret issued by Castore
     * @param sessionDelay      Timer in minutes before invalidating the session, 15 if not greater than 0. After this time, user must reconnect
     */
    public CastoreAuthentication(Context context, String applicationKey, String applicationSecret, int sessionDelay) {
        mContext = context;
        castoreAppKey = applicationKey;
        castoreAppSecret = applicationSecret;

        if (sessionDelay > 0) {
            mSessionDelay = sessionDelay;
        }
        else {
            mSessionDelay = DEFAULT_SESSION_DELAY;
        }
    }

    /**
     * Shows the Castore login dialog and starts the OAuth authentication
     *
     * @param dialogTitle	    Title of the dialog, if not null or empty.
     * @param waitMessage	    The message displayed while the page is loading
     * @param fullscreen        If true -> The login castore site is displayed as a fullscreen
     */
    public void authenticate(String dialogTitle, String waitMessage, boolean fullscreen) throws CastoreAuthenticationException, ClientProtocolException, IOException {
        if (mLoginCastoreDialog != null) {
            mLoginCastoreDialog.dismiss();
        }
        cleanCallbackReceiver();

        if (fullscreen) {
            mLoginCastoreDialog = new LoginCastoreFullDialog(mContext, dialogTitle, waitMessage);
        }
        else {
            mLoginCastoreDialog = new LoginCastoreDialog(mContext, dialogTitle, waitMessage);
        }

        mLoginCastoreDialog.show();

        // Define the BroadcastReceiver that will receive in intent the Verified string after making a successful request token
        mBr = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, android.content.Intent intent) {

                if (mTokenSession != null) {
                    mTokenSession.mVerifier = intent.getStringExtra(CASTORE_EXTRA_OAUTH_VERIFIER);
                }

                cleanCallbackReceiver();

                RequestAccessTokenAsync rata = new RequestAccessTokenAsync();

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        rata.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else {
                        rata.execute();
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }

            }
        };

        IntentFilter filter = new IntentFilter(CASTORE_ACTION_AUTH_CALLBACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mBr, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            mContext.registerReceiver(mBr, filter);
        }

        // Request authentication token before displaying authentication page
        RequestAuthToken rat = new RequestAuthToken();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                rat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                rat.execute();
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Log off user from Castore Session: invalidate session
     */
    public void logout() {
        cleanTimerSession();

        if (mLoginCastoreDialog != null) {
            mLoginCastoreDialog.reshow();
        }

        RequestLogoutUser rlu = new RequestLogoutUser();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                rlu.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                rlu.execute();
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Invalidate timer which checks validity of session
     */
    private void cleanTimerSession() {
        if (mTimeInvalidateSession != null) {
            mTimeInvalidateSession.cancel(); 
            mTimeInvalidateSession = null;
        }
    }

    /**
     * Unregister the receiver waiting for the verifier
     */
    private void cleanCallbackReceiver() {
        if (mBr != null) {
            mContext.unregisterReceiver(mBr);
            mBr = null;
        }
    }

    /**
     * Initialise timer on session
     */
    private void initTimerSession() {
        cleanTimerSession();

        mTimeInvalidateSession = new Timer();
        mTimeInvalidateSession.schedule(new TimerTask() {

            @Override
            public void run() {
                forceLogout();

                Intent i = new Intent(CASTORE_ACTION_SESSION_EXPIRED);
                mContext.sendBroadcast(i);
            }

        }, mSessionDelay * 60 * 1000); 
    }

    /**
     * Asynchronous request to invalidate session and log off user
     */
    class RequestLogoutUser extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {

            forceLogout();

            return null;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Void result) {
            Intent i = new Intent(CASTORE_ACTION_DECONNECTE);
            mContext.sendBroadcast(i);

            try {
                mLoginCastoreDialog.dismiss();
            } catch (Exception e) {
                // do nothing
            }
            
            mTokenSession = null;
        }
    }

    /**
     * Invalidate session and log off user
     */
    private void forceLogout() {
        String url;

        // Build parameters list for communication and signature calculation
        List<NameValuePair> paramsAuth = new ArrayList<NameValuePair>();

        paramsAuth.add(new BasicNameValuePair("oauth_consumer_key", castoreAppKey));

        mUuid = new DeviceUuidFactory(mContext).getDeviceUuidString();
        paramsAuth.add(new BasicNameValuePair("oauth_nonce", mUuid));
        paramsAuth.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));

        paramsAuth.add(new BasicNameValuePair("oauth_timestamp", "" + System.currentTimeMillis()));
        paramsAuth.add(new BasicNameValuePair("oauth_version", "1.0"));

        TokenObject tokenSession = mTokenSession;
        if (tokenSession != null) {
            paramsAuth.add(new BasicNameValuePair("oauth_token", tokenSession.oAuthToken));

            url = BASE_URL + String.format(WS_INVALIDE_SESSION_USER, tokenSession.userId);
            paramsAuth = finalizeOAuthParams("GET", url, castoreAppSecret, tokenSession.oAuthTokenSecret, paramsAuth);

            // Call the WS
            Network.makeGetRequest(url, paramsAuth);
        }

    }

    /**
     * Send a signed GET request to the castore
     * 
     * @param url               The web service URL to call
     * 
     * @return The response from the http request
     */
    public String makeGetRequestOnCastore(String url) {
        // Build parameters list for communication and signature calculation
        List<NameValuePair> paramsAuth = new ArrayList<NameValuePair>();

        paramsAuth.add(new BasicNameValuePair("oauth_consumer_key", castoreAppKey));

        mUuid = new DeviceUuidFactory(mContext).getDeviceUuidString();
        paramsAuth.add(new BasicNameValuePair("oauth_nonce", mUuid));
        paramsAuth.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));

        paramsAuth.add(new BasicNameValuePair("oauth_timestamp", "" + System.currentTimeMillis()));
        paramsAuth.add(new BasicNameValuePair("oauth_version", "1.0"));
        paramsAuth.add(new BasicNameValuePair("oauth_token", mTokenSession.oAuthToken));

        paramsAuth = finalizeOAuthParams("GET", url, castoreAppSecret, mTokenSession.oAuthTokenSecret, paramsAuth);

        return Network.makeGetRequest(url, paramsAuth);
    }

    /**
     * Asynchronous request to get a request token and load the authentication page
     */
    class RequestAuthToken extends AsyncTask<Void, Void, TokenObject>{

        @Override
        protected TokenObject doInBackground(Void... params) {

            try {
                mTokenSession = getRequestToken();
                return mTokenSession;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(TokenObject tokenObject) {

            if (tokenObject != null && tokenObject.mToken != null){

                String urlCall = String.format(FORMULAIRE_AUTH_CASTORE, tokenObject.mToken, CASTORE_ACTION_AUTH_CALLBACK);

                mLoginCastoreDialog.loadCastoreWebsite(urlCall);
            }
            else {
                Log.e(TAG, new CastoreAuthenticationException(CastoreAuthenticationException.ERR_REQ_TOKEN).getMessage());
                cleanCallbackReceiver();
                mLoginCastoreDialog.dismiss();
            }
        }
    }

    /**
     * Asynchronous request to finalize a session for a user already validated on the castore
     */
    class RequestGetSessionUser extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            getUserSession();

            return null;
        }


        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Void result) {
            if (mTokenSession == null || mTokenSession.userId == null) {
                mLoginCastoreDialog.dismiss();
                return;
            }

            Intent i = new Intent(CASTORE_ACTION_AUTHENTICATION);
            i.putExtra(CASTORE_EXTRA_USER_ID, mTokenSession.userId);

            mContext.sendBroadcast(i);

            if (mLoginCastoreDialog != null) {
                mLoginCastoreDialog.dismiss();
            }
            
            initTimerSession();
        }
    }

    /**
     * Get User Session
     */
    private void getUserSession() {
        // Build parameters list for communication and signature calculation
        List<NameValuePair> paramsAuth = new ArrayList<NameValuePair>();
        paramsAuth.add(new BasicNameValuePair("oauth_consumer_key", castoreAppKey));

        mUuid = new DeviceUuidFactory(mContext).getDeviceUuidString();
        paramsAuth.add(new BasicNameValuePair("oauth_nonce", mUuid));
        paramsAuth.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));

        paramsAuth.add(new BasicNameValuePair("oauth_timestamp", "" + System.currentTimeMillis()));
        paramsAuth.add(new BasicNameValuePair("oauth_version", "1.0"));
        paramsAuth.add(new BasicNameValuePair("oauth_token", mTokenSession.oAuthToken));

        paramsAuth = finalizeOAuthParams("GET", BASE_URL + WS_GET_SESSION_USER, castoreAppSecret, mTokenSession.oAuthTokenSecret, paramsAuth);

        String response = Network.makeGetRequest(BASE_URL + WS_GET_SESSION_USER, paramsAuth);
        if (response == null) {
            return;
        }
        try {
            mTokenSession.setUserId(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asynchronous request to get the access token
     */
    class RequestAccessTokenAsync extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            try {
                getAccessToken();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            return null;
        }

        /* (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(Void result) {
            // Request the User's Session if everything is set
            if (mTokenSession != null && mTokenSession.oAuthToken != null && mTokenSession.oAuthTokenSecret != null) {
                RequestGetSessionUser rgsu = new RequestGetSessionUser();

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        rgsu.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else {
                        rgsu.execute();
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            else {
                mLoginCastoreDialog.dismiss();
            }
        }
    }

    /**
     * Get an Access Token from Castore from previous request token and verifier string.
     * 
     * Method: POST
     * Sign: Yes
     * URL: https://www.creditagricolestore.fr/castore-oauth/resources/<VERSION>/oauth/get_access_token
     * 
     * @Params oauth_consumer_key
     *                  oauth_token
     *                  oauth_signature_method: HMAC-SHA1
     *                  oauth_verifier
     *                  oauth_signature
     *                  oauth_timestamp
     *                  oauth_nonce
     * 
     */
    private void getAccessToken() throws IOException, ClientProtocolException {
        String url;

        // Build parameters list for communication and signature calculation
        List<NameValuePair> paramsAuth = new ArrayList<NameValuePair>();
        paramsAuth.add(new BasicNameValuePair("oauth_consumer_key", castoreAppKey));

        mUuid = new DeviceUuidFactory(mContext).getDeviceUuidString();
        paramsAuth.add(new BasicNameValuePair("oauth_nonce", mUuid));
        paramsAuth.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));

        paramsAuth.add(new BasicNameValuePair("oauth_timestamp", "" + System.currentTimeMillis()));
        paramsAuth.add(new BasicNameValuePair("oauth_version", "1.0"));
        paramsAuth.add(new BasicNameValuePair("oauth_token", mTokenSession.mToken));

        paramsAuth.add(new BasicNameValuePair("oauth_verifier", mTokenSession.mVerifier));
        
        url = BASE_URL + WS_OAUTH_GET_ACCESS_TOKEN;
        paramsAuth = finalizeOAuthParams("POST", url, castoreAppSecret, mTokenSession.mTokenSecret, paramsAuth);

        // Call the WS
        String reponse = Network.postData(url, paramsAuth);
        String[] rep = reponse.split("&");
        mTokenSession.oAuthToken = rep[0].split("=")[1];
        mTokenSession.oAuthTokenSecret = rep[1].split("=")[1];
    }

    /** 
     * Process and prepare all the final information (hash signature) to be added in the Auth parameter 
     * 
     * @param protocole             The HTTP protocol used to interact with the methods
     * @param URLCall               The URL destination of the call
     * @param appSecret             The SecretKey for the application
     * @param tokenSecret           The SecretKey for the user's session
     * @param params                List of BasicNameValuePair that needs to be hashed in the signature
     * 
     * @return                      A list of BasicNameValuePair in alphabetical order, followed by the signature
     */
    private static List<NameValuePair> finalizeOAuthParams(String protocole, String URLCall, String appSecret, String tokenSecret, List<NameValuePair> params) {
        // Order the list 
        Comparator comp = new Comparator<BasicNameValuePair>() {

            @Override
            public int compare(BasicNameValuePair o1, BasicNameValuePair o2) {
                return o1.getName().compareTo(o2.getName());
            }
        };

        Collections.sort(params, comp);

        // Generate the encoded string
        String toEncode = createStringToEncodeForSignature(protocole, URLCall, params);
        String encode = null;

        if ((appSecret != null) && (tokenSecret != null)) {
            try {
                encode = generateHmacSha1(URLEncoder.encode(appSecret, "UTF-8") + "&" + URLEncoder.encode(tokenSecret, "UTF-8"), toEncode);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Add the signature
        params.add(new BasicNameValuePair("oauth_signature", encode));

        return params;
    }

    /**
     * Get a new RequestToken from the Castore where the values will be stored in a new global
     * TokenObject called mTokenSession to be used: mToken, mTokenSecret
     * 
     * Method: POST
     * Sign: Yes
     * URL: https://www.creditagricolestore.fr/castore-oauth/resources/<VERSION>/oauth/get_request_token
     * 
     * @Params oauth_callback: <Callback of browser calling>
     *                  oauth_consumer_key
     *                  oauth_nonce
     *                  oauth_signature_method: HMAC-SHA1
     *                  oauth_signature: <Generated signature>
     *                  oauth_timestamp: <Current miliseconds>
     *                  oauth_version
     *     
     * @return The TokenObject used for authentication and user's information
     */
    private TokenObject getRequestToken() throws IOException, ClientProtocolException {
        String url;

        // Build parameters list for communication and signature calculation
        List<NameValuePair> paramsAuth = new ArrayList<NameValuePair>();
        paramsAuth.add(new BasicNameValuePair("oauth_callback", CASTORE_ACTION_AUTH_CALLBACK));

        paramsAuth.add(new BasicNameValuePair("oauth_consumer_key", castoreAppKey));

        mUuid = new DeviceUuidFactory(mContext).getDeviceUuidString();
        paramsAuth.add(new BasicNameValuePair("oauth_nonce", mUuid));
        paramsAuth.add(new BasicNameValuePair("oauth_signature_method", "HMAC-SHA1"));

        paramsAuth.add(new BasicNameValuePair("oauth_timestamp", "" + System.currentTimeMillis()));
        paramsAuth.add(new BasicNameValuePair("oauth_version", "1.0"));

        url = BASE_URL + WS_OAUTH_REQUEST_TOKEN;
        paramsAuth = finalizeOAuthParams("POST", url, castoreAppSecret, "", paramsAuth);

        // Call the WS
        String reponse = Network.postData(url, paramsAuth);
        return new TokenObject(reponse);
    }

    /**
     * Build the String to sign
     * 
     * @param method Normalement POST ou GET
     * @param url L'URL du WS
     * @param paramsAuth Les paramètres essentiels pour l'authentification
     * @return Toutes les informations pour créer le signature
     */
    private static String createStringToEncodeForSignature(String method, String url,
            List<NameValuePair> paramsAuth) {
        String s = null;
        try {

            StringBuffer sb = new StringBuffer(URLEncoder.encode(method, "UTF-8"));

            sb.append("&");

            sb.append(URLEncoder.encode(url, "UTF-8"));

            sb.append("&");

            for (NameValuePair obj : paramsAuth) {
                if (obj != null) {
                    String valeur = obj.getValue();
                    if (valeur != null) {
                        if (valeur.contains("://")) {
                            valeur = URLEncoder.encode(valeur, "UTF-8");
                        }

                        sb.append(URLEncoder.encode(obj.getName() + "=" + valeur + "&", "UTF-8"));
                    }
                }
            }

            s = sb.toString();
            s = s.substring(0, s.length() - 3); // on enleve le "%26" a la fin

        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        return s;
    }

    /** 
     * Generate the new signature based on hash algo (HmacSHA1)
     * 
     * @param hashKey The secret key
     * @param stringToEncode The String to be signed
     * @return the Base64 encoded signature, or null on error
     */
    private static String generateHmacSha1(String hashKey, String stringToEncode) {
        final String HASH_ALGORITHM = "HmacSHA1";

        Mac mac;
        try {
            mac = Mac.getInstance(HASH_ALGORITHM);

            SecretKeySpec secret = new SecretKeySpec(hashKey.getBytes(), mac.getAlgorithm());
            try {
                mac.init(secret);

                byte[] digest = mac.doFinal(stringToEncode.getBytes());

                byte[] result = Base64.encode(digest, Base64.DEFAULT);

                return new String(result).trim();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        return null;
    }
}
