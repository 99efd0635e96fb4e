/*
 * Fetches a JSON version document over HTTP and compares its version string with the one the app
 * reports, keeping the outcome in one shared instance. Callers get the instance through
 * getInstance, call setCurrentVersion, then checkVersion, and afterwards read isUpdateAvailable
 * and getMessage. checkVersion blocks the calling thread on network I/O until the response is read
 * or an exception ends it.
 */
package com.lormezo.manager.debug;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class VersionChecker  {

    private String      latestVersion   = null;
    private String      currentVersion  = null;
    private String      name            = null;
    private String      title           = null;
    private String      message         = null;
    private String      url             = null;
    private String      link            = null;
    private int         type            = 1;
    private int         status          = 0;
    private int         errorCode       = -1;
    private boolean     updateAvailable = false;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads; the second null check inside the lock stops two racing threads from each
     * creating an instance.
     */
    private volatile static VersionChecker instance = null;

    public static VersionChecker getInstance() {

        if (instance == null) {
            synchronized (VersionChecker.class) {
                if (instance == null) {

                    instance = new VersionChecker();
                }
            }
        }
        return instance;
    }

    public static String getPackageName(Context context) {

        return context.getPackageName();
    }

    public void setCurrentVersion( String version ) {

        currentVersion = version;
    }


    /**
     * Returns true only when the document was downloaded and all three keys were read. Any
     * exception, such as a missing key or a non-JSON body, is logged and yields false. Fields
     * assigned before a failing key keep their new values, and updateAvailable is recomputed only
     * on success.
     */
    public boolean checkVersion( Context context ) {

        HttpURLConnection   conn    = null;
        BufferedInputStream buf     = null;
        BufferedReader      reader  = null;
        String              json    = "";

        try {
            // The address comes from the system property when it is set, otherwise from the
            // built-in default. Only a connect timeout is set, so a stalled read is not bounded by
            // it.
            URL url  = new URL(System.getProperty("lormezo.update.url", "https://update.example/download/manager/android/version.json"));
            conn     = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(5000);
            conn.setUseCaches(false);

            buf = new BufferedInputStream(conn.getInputStream());
            reader = new BufferedReader(new InputStreamReader(buf, "UTF-8"));

            String line;
            // readLine drops line terminators, so lines are joined without separators, which JSON
            // parsing tolerates.
            while ((line = reader.readLine()) != null) {
                json = json+line;
            }

            json = json.trim();

            JSONObject jObj = new JSONObject(json);

            latestVersion = jObj.getString("version");
            message       = jObj.getString("msg");
            link          = jObj.getString("link");
            updateAvailable = !isUpToDate();

            return true;

        } catch (Exception e) {

            Log.v("Tracer", String.format("[Main<->Web] get mobileinfo <error1 : %s>", e.toString()));
            return false;

        } finally {

            if (conn != null) {
                conn.disconnect();
            }
            // Each close has its own try, so a failure closing the reader still lets the buffered
            // stream be closed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e ) {

                    Log.v("Tracer", String.format("[Main<->Web] get mobileinfo <error2 : %s>", e.toString()));
                }
            }
            if (buf != null) {
                try {
                    buf.close();
                } catch (Exception e ) {
                    Log.v("Tracer", String.format("[Main<->Web] get mobileinfo <error3 : %s>", e.toString()));
                }
            }

        }
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Exact string equality, so "1.2" and "1.2.0" count as different. If setCurrentVersion was
     * never called, the null reference throws inside the try and the result is false, which makes
     * checkVersion report an update.
     */
    public boolean isUpToDate() {

        try {
            return currentVersion.equals(latestVersion);
        }
        catch (Exception e) {
            return false;
        }

    }



}
