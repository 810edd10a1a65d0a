/*
 * Builds base URLs for backend services according to the active deployment environment, and holds
 * shared keys, content URIs and flag values used elsewhere. Every URL getter ends up calling
 * detectEnvironment, which caches its answer in a static field until resetEnvironment clears it.
 * Detection first looks for an environment-selector package signed with this app's signature and
 * reads Developer or Sandbox from its content provider. Otherwise it reads a stored region from
 * SharedPreferences to pick China or international production. When no environment can be
 * resolved, the getters fall back to the international production hosts.
 */
package com.talribex.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

import tw.com.velrenia.io.FileIO_Common_Variable;



/**
 * Holds only static members; the private constructor keeps it from being instantiated, so callers
 * use the getters and constants directly.
 */
public final class EnvironmentConfig {

    public static final String OPTION_QQ = "com.goyourlife.account.options.qq";
   
    
    public static final String OPTION_COMMUNITY = "com.goyourlife.account.options.community";
    
    
    
    
    public static final String OPTION_FACEBOOK_V2 = "com.goyourlife.account.options.facebookv20141007";
    
    
    public static final String OPTION_WEIBO = "com.goyourlife.account.options.weibo";
    public static final String DOWNLOAD_FINISH_MESSAGE = "Download APK Finish";


    
    /**
     * Must be set by the application before hasSandboxApp is called; while it is null, that method
     * returns false.
     */
    public static Context appContext;
    
    public enum ResultStatus {none, finish, fail};
    public static int lastStatus = -1;
    public static int sessionFlag = 0;

    
    private EnvironmentConfig(){
        
    }
    
    
    
    public static final String getWsfmsUrl(Context ctx) {
        Environment2 env = detectEnvironment(ctx);
        
        switch(env){
        case Production_International:
            return HTTPS_SCHEME + PROD_WSFMS_HOST; 
            
        case Production_China:
            return HTTPS_SCHEME + CHINA_WSFMS_HOST;
            
        case Sandbox:
            return HTTPS_SCHEME + SANDBOX_WSFMS_HOST; 
            
            
        case Developer:
            return HTTPS_SCHEME + DEV_WSFMS_HOST; 

        }
        
        // Reached only when the environment is none; that is, ctx was null and no earlier call had
        // cached a value.
        return HTTPS_SCHEME + PROD_WSFMS_HOST;
        
    }

    
    /**
     * Follows the same pattern as getWsfmsUrl, but uses the accounts host of each environment.
     */
    public static final String getAccountsUrl(Context ctx) {
        Environment2 env = detectEnvironment(ctx);
        switch(env){
        case Production_International:
            return HTTPS_SCHEME + PROD_ACCOUNTS_HOST;
            
        case Production_China:
            return HTTPS_SCHEME + CHINA_ACCOUNTS_HOST;
            
        case Sandbox:
            return HTTPS_SCHEME + SANDBOX_ACCOUNTS_HOST;
            
        case Developer:
            return HTTPS_SCHEME + DEV_ACCOUNTS_HOST;
        }
        
        return HTTPS_SCHEME + PROD_ACCOUNTS_HOST;
        
    }

    /**
     * Unlike most getters here, it uses the plain http scheme; getPhotoThumbUrl builds on this
     * value.
     */
    public static final String getResUrl(Context ctx) {
        Environment2 env = detectEnvironment(ctx);
        
        switch(env){
        case Production_International:
            return HTTP_SCHEME + PROD_RES_HOST;
            
        case Production_China:
            return HTTP_SCHEME + CHINA_RES_HOST;
            
        case Sandbox:
            return HTTP_SCHEME + SANDBOX_RES_HOST;
            
            
        case Developer:
            return HTTP_SCHEME + DEV_RES_HOST;
        }
        
        return HTTP_SCHEME + PROD_RES_HOST;
    }
    
    /**
     * The %s placeholder is filled with the profile ID before encoding.
     */
    private static final String PHOTO_THUMB_PATH_FORMAT = "profiles/%s/photo.thumb.jpg";
    /**
     * Builds the resource-host URL for a profile's thumbnail. UTF-8 is a charset every Java
     * platform must support, so the declared exception does not occur with this charset name.
     */
    public static final String getPhotoThumbUrl(String profileID, Context ctx) throws UnsupportedEncodingException {
        // The resource path is URL-encoded twice.
        String encodePhotoPath = URLEncoder.encode(String.format(PHOTO_THUMB_PATH_FORMAT, profileID), "UTF-8");
        // Example: profileID "a b" gives "profiles/a b/photo.thumb.jpg". The first pass makes
        // "profiles%2Fa+b%2Fphoto.thumb.jpg", and this second pass turns each '%' into "%25" and
        // '+' into "%2B", giving "profiles%252Fa%2Bb%252Fphoto.thumb.jpg".
        encodePhotoPath = URLEncoder.encode(encodePhotoPath, "UTF-8");
        
        // Result shape: res base URL, then "/app/get/res/", then the doubly encoded path.
        return getResUrl(ctx) + RES_PATH_PREFIX + encodePhotoPath;
    }
    
    
    /**
     * Follows the same pattern as getWsfmsUrl, but uses the API host of each environment.
     */
    public static final String getApiUrl(Context ctx) {
        Environment2 env = detectEnvironment(ctx);
        
        switch(env){
        case Production_International:
            return HTTPS_SCHEME + PROD_API_HOST;
            
        case Production_China:
            return HTTPS_SCHEME + CHINA_API_HOST;
            
        case Sandbox:
            return HTTPS_SCHEME + SANDBOX_API_HOST;
            
            
        case Developer:
            return HTTPS_SCHEME + DEV_API_HOST;
        }
        return HTTPS_SCHEME + PROD_API_HOST;
        
    }
    
    /**
     * Returns the shop host's payment-confirm page. The saleItem query value is 1 for both
     * production regions and for the fallback, and 20 for Sandbox and Developer.
     */
    public static final String getPaymentUrl(Context ctx) {
        Environment2 env = detectEnvironment(ctx);
        
        switch(env){
        case Production_International:
            return HTTPS_SCHEME + PROD_SHOP_HOST + "/purchase/paymentConfirm?saleItem=1";
            
        case Production_China:
            return HTTPS_SCHEME + CHINA_SHOP_HOST + "/purchase/paymentConfirm?saleItem=1";
            
        case Sandbox:
            return HTTPS_SCHEME + SANDBOX_SHOP_HOST + "/purchase/paymentConfirm?saleItem=20";
            
            
        case Developer:
            return HTTPS_SCHEME + DEV_SHOP_HOST + "/purchase/paymentConfirm?saleItem=20";
        }
        return HTTPS_SCHEME + PROD_SHOP_HOST + "/purchase/paymentConfirm?saleItem=1";
    }
    
    /**
     * Returns the bare shop host, without the payment path that getPaymentUrl appends.
     */
    public static final String getShopUrl(Context ctx) {
        Environment2 env = detectEnvironment(ctx);
        
        switch(env){
        case Production_International:
            return HTTPS_SCHEME + PROD_SHOP_HOST;
            
        case Production_China:
            return HTTPS_SCHEME + CHINA_SHOP_HOST;
            
        case Sandbox:
            return HTTPS_SCHEME + SANDBOX_SHOP_HOST;
        case Developer:
            return HTTPS_SCHEME + DEV_SHOP_HOST;
            
        	}
       return HTTPS_SCHEME + PROD_SHOP_HOST;
        
    }
    
    /**
     * Returns the run host over https; getRunHttpUrl returns the same host over plain http.
     */
    public static final String getRunUrl(Context ctx) {
        Environment2 env = detectEnvironment(ctx);
        
        switch(env){
        case Production_International:
            return HTTPS_SCHEME + PROD_RUN_HOST;
            
        case Production_China:
            return HTTPS_SCHEME + CHINA_RUN_HOST;
            
        case Sandbox:
            return HTTPS_SCHEME + SANDBOX_RUN_HOST;
            
            
        case Developer:
            return HTTPS_SCHEME + DEV_RUN_HOST;
        }
        
        return HTTPS_SCHEME + PROD_RUN_HOST;
        
    }
    
    /**
     * Returns the same run hosts as getRunUrl, but with the http scheme.
     */
    public static final String getRunHttpUrl(Context ctx) {
        Environment2 env = detectEnvironment(ctx);
        
        switch(env){
        case Production_International:
            return HTTP_SCHEME + PROD_RUN_HOST;
            
        case Production_China:
            return HTTP_SCHEME + CHINA_RUN_HOST;
            
        case Sandbox:
            return HTTP_SCHEME + SANDBOX_RUN_HOST;
            
            
        case Developer:
            return HTTP_SCHEME + DEV_RUN_HOST;
        }
        
        return HTTP_SCHEME + PROD_RUN_HOST;
        
    }
    
    /**
     * The default base is the wsfms URL, so it follows the same environment rules and fallback.
     */
    public static final String getDefaultUrl(Context ctx) {
        return getWsfmsUrl(ctx);
        
    }
    
    
    /**
     * Refers to ACCOUNT_PACKAGE, which is declared further down. This works because that field is
     * a compile-time constant. If it stopped being a constant, it would still be null at this
     * point of class initialization, and the URI would be built from "null".
     */
    public static final Uri PROPERTIES_URI = Uri.parse("content://"+EnvironmentConfig.ACCOUNT_PACKAGE+"/me/properties");
    
    
    /**
     * none means "not yet detected"; any other value is returned directly by detectEnvironment
     * without rechecking the selector or the preferences.
     */
    private static Environment2 currentEnvironment = Environment2.none;
    
    /**
     * After this, the next URL getter runs detection again, for example to pick up a changed
     * region preference or selector choice.
     */
    public static void resetEnvironment()
    {
        currentEnvironment = Environment2.none;
    }
    
    private enum Environment2 { none, Production_International, Production_China, Sandbox, Developer
    };
    
    /**
     * Returns the cached environment if one is set. Otherwise it tries the selector provider and
     * then the stored region, caching whichever it picks. With a null ctx it returns none and
     * caches nothing.
     */
    private static Environment2 detectEnvironment(Context ctx) {
        
        // Becomes true once the selector yields Developer or Sandbox; while it stays false, the
        // preference-based production choice runs.
        boolean CheckSelectEnvironment = false;
        
        if ( currentEnvironment != Environment2.none ) return currentEnvironment;
        
        // Returning here leaves the cache at none, so a later call that supplies a context still
        // performs full detection.
        if ( ctx == null ) return currentEnvironment;

        
            // The provider is consulted only when the selector package is installed and its
            // signature matches this app's.
            if (hasEnvironmentSelector(ctx))
            {
                
                // The loop body runs at most once, because the break at the end is unconditional;
                // the loop only allows early exits with break.
                while (true)
                {
                    
                    
                    Uri statesUri = Uri.parse("content://com.melridor.selectenvironment/tb_GOLiFEforQueryEnvironment");
                    // Resolves which package owns the provider authority; if none is found, or
                    // another package owns it, the provider is not queried.
                    ProviderInfo selectorProvider = ctx.getPackageManager().resolveContentProvider(statesUri.getAuthority(), 0);
                    if (selectorProvider == null || !"com.melridor.selectenvironment".equals(selectorProvider.packageName))
                    {
                        break;
                    }
                    // Queries all columns with no selection or sort order; only column 0 of the
                    // first row is read below.
                    Cursor statesCursor = ctx.getContentResolver().query(
                            statesUri,
                            null, null,
                            null, null);
                    
                    if (statesCursor != null)
                    {
                        // The count check that follows guards against an empty result, where
                        // moveToFirst has no row to position on.
                        statesCursor.moveToFirst();
                        
                        
                        if (statesCursor.getCount() > 0)
                        {
                            String wsfmsEnvironment = statesCursor.getString(0);
                            if (wsfmsEnvironment != null)
                            {                                
                                
                                // Matching ignores case, so "developer" also selects Developer.
                                // Any other text, such as "Production", leaves the flag false and
                                // falls through to the preferences.
                                if(wsfmsEnvironment.equalsIgnoreCase("Developer")){
                                    currentEnvironment = Environment2.Developer;
                                    CheckSelectEnvironment = true;
                                    break;
                                }
                                else if (wsfmsEnvironment.equalsIgnoreCase("Sandbox")) {
                                    currentEnvironment = Environment2.Sandbox;
                                    CheckSelectEnvironment = true;
                                    break;
                                }
                                
                            }
                        }
                        
                    }
                    
                    break;

                    
                }
                
            }
            
        
            // Without a selected test environment, the stored production region is used.
            if ( !CheckSelectEnvironment )
            {
                
      
                // The region is read from this app's private preferences file; code outside this
                // class is expected to write it.
                SharedPreferences sp1=ctx.getSharedPreferences(CLOUD_ENV_PREFS, Context.MODE_PRIVATE);
                // When the key is absent, the default is CLOUD_ENV_INT_KEY. That is not equal to
                // the China value, so the result is international production.
                String mode1 = sp1.getString(CLOUD_ENV_WHICH_KEY, CLOUD_ENV_INT_KEY);
                // Only an exact, case-sensitive match of the China value selects the China hosts;
                // any other stored string means international.
                if(mode1.equals(CLOUD_ENV_CHINA_VALUE))
                    
                    currentEnvironment = Environment2.Production_China;
                else
                    currentEnvironment = Environment2.Production_International;
                
                if ( currentEnvironment.equals(Environment2.Production_International) )
                {
                    CheckSelectEnvironment = true;
                    Log.e("Select Environment","International");
                    
                }
                else if ( currentEnvironment.equals(Environment2.Production_China) )
                {
                    CheckSelectEnvironment = true;
                    Log.e("Select Environment","China");
                    
                }
                else
                    Log.e("Select Environment","what?");
            }
            
        
        // Whatever was chosen here stays cached in currentEnvironment until resetEnvironment is
        // called.
        return currentEnvironment;
    }
    
    
    
    /**
     * getPackageInfo throws if the package is not installed; the catch turns that into false. The
     * package must also carry the same signing certificate as this app.
     */
    private static boolean hasEnvironmentSelector(Context ctx)
    {
        
        try{
        
            if (ctx != null)
            {
                ctx.getPackageManager().getPackageInfo("com.melridor.selectenvironment", PackageManager.GET_ACTIVITIES);
                return ctx.getPackageManager().checkSignatures(ctx.getPackageName(), "com.melridor.selectenvironment")
                        == PackageManager.SIGNATURE_MATCH;
            }
            return false;
        
        }catch ( Exception e)
        {
            return false;
        }
    }
    
    
    /**
     * Runs the same installed-and-signature-match test as hasEnvironmentSelector for the sandbox
     * package, but uses the static appContext instead of a parameter.
     */
    public static boolean hasSandboxApp()
    {
        try{
        
            if (appContext != null)
            {
             appContext.getPackageManager().getPackageInfo("com.melridor.sandbox", PackageManager.GET_ACTIVITIES);
                return appContext.getPackageManager().checkSignatures(appContext.getPackageName(), "com.melridor.sandbox")
                        == PackageManager.SIGNATURE_MATCH;
            }
            return false;
        
        }catch ( Exception e)
        {
            return false;
        }
        
    }
    
    /**
     * Loads a properties file from a filesystem path. It returns EMPTY when the file is missing,
     * reading fails, or the key is absent. Errors are only printed, never rethrown, and
     * try-with-resources closes the stream in each case.
     */
    public static String readProperty(String fileName, String key) {
        
        String property = EMPTY;
        Properties properties = new Properties();
        try (FileInputStream input = new FileInputStream(fileName)) {
            properties.load(input);
            property = properties.getProperty(key, EMPTY);
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return property;
    }
    
    
    
    
    public static final String WSFMS_PACKAGE = "com.goyourlife.wsfms";
    
    /**
     * Name of the SharedPreferences file that detectEnvironment reads the production region from.
     */
    public static final String CLOUD_ENV_PREFS = "CLOUD_ENVIRONMENT_SP";
    /**
     * The key under which that file stores the region value.
     */
    public static final String CLOUD_ENV_WHICH_KEY = "CLOUD_ENVIRONMENT_WHICH";
    /**
     * Used both as the default value when the region key is absent and as the marker for
     * international production.
     */
    public static final String CLOUD_ENV_INT_KEY = "CLOUD_ENVIRONMENT_INT";
    /**
     * The only stored value that makes detectEnvironment choose the China hosts.
     */
    public static final String CLOUD_ENV_CHINA_VALUE = "CLOUD_ENVIRONMENT_CHINA";
    
    
    /**
     * Used by getResUrl and getRunHttpUrl; the other getters use HTTPS_SCHEME.
     */
    private static final String HTTP_SCHEME= "http://";
    
    /**
     * Hosts for Production_International; the getters also fall back to these when the environment
     * is none.
     */
    private static final String PROD_RUN_HOST = "run.appvendor.example";
    private static final String PROD_FIT_HOST = "fit.appvendor.example";
    private static final String PROD_ACCOUNTS_HOST = "accounts.appvendor.example";
    private static final String PROD_TRAVEL_HOST = "travel.appvendor.example";
    private static final String PROD_VIDEO_HOST = "video.appvendor.example";
    private static final String PROD_WSFMS_HOST = "wsfms.appvendor.example";
    private static final String PROD_API_HOST = "apiapi.appvendor.example";
    private static final String PROD_RES_HOST= "res.appvendor.example";
    private static final String PROD_SHOP_HOST = "shop.appvendor.example";
    private static final String PROD_DL_HOST = "dl.appvendor.example";
    
    /**
     * Hosts for Production_China, selected when the stored region equals CLOUD_ENV_CHINA_VALUE.
     */
    private static final String CHINA_RUN_HOST = "run.cn.appvendor.example";
    private static final String CHINA_FIT_HOST = "fit.cn.appvendor.example";
    private static final String CHINA_ACCOUNTS_HOST = "accounts.cn.appvendor.example";
    private static final String CHINA_TRAVEL_HOST = "travel.cn.appvendor.example";
    private static final String CHINA_VIDEO_HOST = "video.cn.appvendor.example";
    private static final String CHINA_WSFMS_HOST = "wsfms.cn.appvendor.example";
    private static final String CHINA_API_HOST = "apiapi.cn.appvendor.example";
    private static final String CHINA_RES_HOST = "res.cn.appvendor.example";
    private static final String CHINA_SHOP_HOST = "shop.cn.appvendor.example";
    private static final String CHINA_DL_HOST = "dl.cn.appvendor.example";
    
    /**
     * Hosts for the Sandbox environment, selected only through the signed selector provider.
     */
    private static final String SANDBOX_RUN_HOST = "run.sandbox.appvendor.example";
    private static final String SANDBOX_FIT_HOST = "fit.sandbox.appvendor.example";
    private static final String SANDBOX_ACCOUNTS_HOST = "accounts.sandbox.appvendor.example";
    private static final String SANDBOX_TRAVEL_HOST = "travel.sandbox.appvendor.example";
    private static final String SANDBOX_VIDEO_HOST = "video.sandbox.appvendor.example";
    private static final String SANDBOX_WSFMS_HOST = "wsfms.sandbox.appvendor.example";
    private static final String SANDBOX_API_HOST = "apiapi.sandbox.appvendor.example";
    private static final String SANDBOX_RES_HOST = "res.sandbox.appvendor.example";
    private static final String SANDBOX_SHOP_HOST = "shop.sandbox.appvendor.example";
    private static final String SANDBOX_GM_HOST = "gm.sandbox.appvendor.example";
    
    /**
     * Hosts for the Developer environment, selected only through the signed selector provider.
     */
    private static final String DEV_RUN_HOST = "run.dev.appvendor.example";
    private static final String DEV_FIT_HOST = "fit.dev.appvendor.example";
    private static final String DEV_ACCOUNTS_HOST = "accounts.dev.appvendor.example";
    private static final String DEV_TRAVEL_HOST = "travel.dev.appvendor.example";
    private static final String DEV_VIDEO_HOST = "video.dev.appvendor.example";
    private static final String DEV_WSFMS_HOST = "wsfms.dev.appvendor.example";
    private static final String DEV_API_HOST = "apiapi.dev.appvendor.example";
    private static final String DEV_RES_HOST = "res.dev.appvendor.example";
    private static final String DEV_SHOP_HOST = "shop.dev.appvendor.example";
    private static final String DEV_GM_HOST = "gm.dev.appvendor.example";
    
    private static final String HTTPS_SCHEME= "https://";
    
    private static final String RES_PATH_PREFIX= "/app/get/res/";
    
    /**
     * Returned by readProperty whenever a value cannot be read.
     */
    public static final String EMPTY = "";
    
    
    
    
    /**
     * The authority that all the account content URIs below are built from.
     */
    public static final String ACCOUNT_PACKAGE = "com.goyourlife.account";
    private static final String ACCOUNT_CONTRACT_NAME = "IAccountContract";
    
    public static final int NO_VALUE = -1;
    public static final int ZERO_VALUE = 0;
    
    public static final String VALUE_KEY = "value";
    
    
    /**
     * Evaluates to ACCOUNT_PACKAGE plus ".properties".
     */
    public static final String ACCOUNT_PROPERTIES = ACCOUNT_PACKAGE+".properties";
    /**
     * Base prefix for feature keys; FEATURE_ULTIMA appends ".ultima" to it.
     */
    public static final String FEATURE = ACCOUNT_PACKAGE+".feature";
    
    public static final String IMAP_PACKAGE = "com.goyourlife.imap";
    public static final String IMAP_DEV_MODE_KEY = "IMAP_DEV_MODE";
    
    public static final String IMAP_SERVER_REPLACE_KEY = "IMAP_DEV_MODE_SERVER_URL_REPLACE";
    public static final String IMAP_SERVER = IMAP_PACKAGE + ".server";
    
    
    
    /**
     * Taken from FileIO_Common_Variable once, when this class is initialized.
     */
    public static final String EXTERNAL_STORAGE_PATH = FileIO_Common_Variable.external_storage;
    
    public static final String FEATURE_ULTIMA = FEATURE+".ultima";
    
    public static final String ULTIMA_PROPERTIES_FILE = ACCOUNT_PACKAGE+".features.ultima.properties";

    /**
     * Holds exactly one entry, FEATURE_ULTIMA.
     */
    public static final String[] ULTIMA_FEATURES = new String [] { FEATURE_ULTIMA };
    
    public static final int FLAG_OFF = 0;
    public static final int FLAG_ON = 1;
    
    /**
     * Both URIs share the "/me/features/ultima" path, and the properties URI adds "/properties".
     */
    public static final Uri ULTIMA_PROPERTIES_URI = Uri.parse("content://"+ACCOUNT_PACKAGE+"/me/features/ultima/properties");
    public static final Uri ULTIMA_FEATURE_URI = Uri.parse("content://"+ACCOUNT_PACKAGE+"/me/features/ultima");
    
    public static final String MEMBERSHIP = ACCOUNT_PACKAGE+".membership";
    /**
     * The three membership levels are the MEMBERSHIP prefix followed by ".restricted", ".full" or
     * ".premium".
     */
    public static final String MEMBERSHIP_RESTRICTED = MEMBERSHIP+".restricted";
    public static final String MEMBERSHIP_FULL = MEMBERSHIP+".full";
    public static final String MEMBERSHIP_PREMIUM = MEMBERSHIP+".premium";
    
    public static final Uri MEMBERSHIP_URI = Uri.parse("content://"+ACCOUNT_PACKAGE+"/me/membership");
    
    
    
    
    
    public static final String APP_ID_KEY = "com.goyourlife.com.wsfms.appID";
    
    
    public static final Uri COMMUNITY_PROPERTIES_URI = Uri.parse("content://"+ACCOUNT_PACKAGE+"/me/account/community/properties");
    
    
    public static final Uri FACEBOOK_PROPERTIES_URI = Uri.parse("content://"+ACCOUNT_PACKAGE+"/me/account/facebook/properties");
    public static final String OPTION_FACEBOOK = ACCOUNT_PACKAGE+".options.facebook";
    public static final String RESULT_HTTP_STATUS_CODE = "com.goyourlife.wsfms.auth.result.httpStatusCode";
    public static final String RESULT_DETAIL_MESSAGE = "com.goyourlife.wsfms.auth.result.detailMessage";
    
    
    /**
     * The path segment matches the suffix used in OPTION_FACEBOOK_V2, which keeps it separate from
     * the plain facebook URI above.
     */
    public static final Uri FACEBOOK_V2_PROPERTIES_URI = Uri.parse("content://"+ACCOUNT_PACKAGE+"/me/account/facebookv20141007/properties");
    
    public static final Uri WEIBO_PROPERTIES_URI = Uri.parse("content://"+ACCOUNT_PACKAGE+"/me/account/weibo/properties");

    public static final Uri QQ_PROPERTIES_URI = Uri.parse("content://"+ACCOUNT_PACKAGE+"/me/account/qq/properties");

    public static final String ONLY_ONE_ACCOUNT_MESSAGE = "Only one AppVendor account is allowed system wide";
    
    
    
    /**
     * Field keys share the ACCOUNT_PACKAGE + ".field." prefix, followed by the field name.
     */
    public static final String FIELD_EMAIL = "com.goyourlife.account.field.email";
    public static final String FIELD_PASSWORD = "com.goyourlife.account.field.password";
    public static final String FIELD_FULLNAME = "com.goyourlife.account.field.fullname";

    
}
