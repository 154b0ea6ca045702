/*
 * Application subclass that, when the process starts, resets a large set of static flags and maps
 * that the rest of the app reads. It also records the main thread, its looper and a Handler, and
 * initializes the mobile ads SDK. On a background AsyncTask it starts a local web server,
 * registers its file, storage and default request handlers with the static Router, and registers
 * its error page names. Static helpers set the device ringtone: setRingtone copies the chosen file
 * into a fixed Ringtone folder on a new thread. It then registers the copy with MediaStore,
 * through addRingtoneToMediaStore on Android 10 and later or an inline insert before that, and
 * shows a toast on the UI thread. getInstance and getAppContext depend on sInstance, which is only
 * assigned in onCreate.
 */
package com.example.coman;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.example.videoplayer.model.VideoItem;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.mpclassic.mpc.hd.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import localserver.http.core.routing.Router;
import localserver.http.core.routing.handlers.DefaultHandler;
import localserver.http.core.routing.handlers.FileHandler;
import localserver.http.core.routing.handlers.StorageHandler;
import sia.filetransfer.pcserver.AppConfig;
import sia.filetransfer.pcserver.server.WebServer;
import sia.filetransfer.pcserver.server.NameSet;
import sia.filetransfer.sharefile.utils.Logger;
import sia.filetransfer.sharefile.utils.NetworkUtils;
import sia.filetransfer.sharefile.utils.RandomUtils;

public class MyApplication extends MultiDexApplication {

    /**
     * Assigned in onCreate; until then getInstance returns null and getAppContext throws a
     * NullPointerException.
     */
    private static MyApplication sInstance;
    public static boolean flag;
    public static boolean showpopup;
    private static Thread main;
    private static Handler handler;
    private static Looper mainLooper;
    private static long mainTid;
    public static LayoutInflater inflater;
    public static Context mainContext;
    public static String alpValue;
    public static boolean alpFlag;
    public static boolean alpReset;
    public static int alpClick;
    public static boolean alpDialogFlag;
    public static boolean themeTrigger;
    public static boolean frmAd;
    public static boolean frmHid;
    public static boolean frmDilog;
    public static boolean frmGCird;
    public static boolean frmFModle;
    public static HashMap<String, String> map;
    public static HashMap<String, String> map2;
    public static boolean frmLoc;
    public static int selectedPosition;
    public static int defaultWidth = 720;
    public static int defaultHeight = 480;
    public static final ArrayList<Object> mainList = new ArrayList<>();
    /**
     * Ten locales in a fixed-size list from Arrays.asList: set works, but add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<Locale> languagelist = Arrays.asList(new Locale("en", "US"), new Locale("ar", "IQ"), new Locale("gu", "IN"), new Locale("hi", "IN"), new Locale("kn", "IN"), new Locale("ml", "IN"), new Locale("mr", "IN"), new Locale("pa", "IN"), new Locale("ta", "IN"), new Locale("te", "IN"));
    public ArrayList<String> pathList = new ArrayList<>();
    public boolean pathFlag = false;
    public int maxCount = Integer.MAX_VALUE;
    public static ArrayList<String> alpConfiglist = new ArrayList();
    public static boolean limit = true;
    public static boolean shw = true;
    public static boolean showRate = true;
    public static boolean showShare = true;
    public static boolean showExit = true;
    private String sPrefix = "";
    private int counter;
    /**
     * Resolved once, when the class loads, from the primary external storage root.
     */
    public static File downloadDestination = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
    public static String appFolderName = "MpC-HC";
    /**
     * The app folder name placed under downloadDestination; pathApp below builds the same location
     * as a string.
     */
    public static File appFolder = new File(downloadDestination, appFolderName);
    /**
     * Same folder as appFolder, as a string. StoragePaths.appRootFolder repeats this formula.
     */
    public static String pathApp = Environment.getExternalStorageDirectory() + File.separator + MyApplication.appFolderName;

    public static boolean loaded = false;
    public static boolean running = false;
    public static String alpPvalue = null;
    public static String alpPvalue1 = null;
    public static String baseUrl = null;
    public static String from = null;
    public static String to = null;
    public static String callback = null;
    public static String url = null;
    public static String placeremailadress = "?";
    private Activity currentActivity = null;
    public static int frmValueLimit = 50;
    public static ArrayList<Object> mainList2 = new ArrayList<>();
    public static boolean file = false;
    public static boolean edit;
    public static int vtM = 0;
    public static boolean selected = false;
    public static int vmp = -1;
    public static int vmpd = -1;
    public static boolean updating = false;
    public static String vstrth = "com.master.pkmaster.custom_action_app_update";
    public static boolean screenRecord = true;
    public static int vertica = 0;
    public static boolean flagrecylerpassed = true;
    public static String vd = "";
    public static boolean latest = false;
    public static boolean evideo = false;
    public static boolean showcustomboardfrist = true;
    public static HashMap<String, Integer> exts = new HashMap<>();
    public static boolean alpNhs = false;
    public static String delet = "CropVideo";
    public static boolean alpFlagP = true;
    public static boolean breakNum = false;
    public static String xfer = "";
    public static ArrayList<VideoItem> sAudioList = new ArrayList<>();
    public static ArrayList<VideoItem> sVideoList = new ArrayList<>();
    /** Ringtone path waiting for the write-settings grant before setRingtone applies it. */
    public static String pendingRingtone;
    /** Minutes a cached games list stays fresh before GameZopActivity fetches it again. */
    public static int sGamesRefreshMinutes = 60;


    public static MyApplication getInstance() {
        return MyApplication.sInstance;
    }

    /**
     * Tries the SIM country first. If that is not exactly two letters, it asks the CDMA operator
     * property on CDMA phones and the network country on other phones. If the result is still not
     * two letters, it uses the first configured locale's country, and "us" is the last resort.
     * Every returned code is lowercased, so a CDMA match of "US" comes back as "us", and an empty
     * SIM value falls through to the next source.
     */
    private static String getCountryCode(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String countryCode = null;
        if (telephonyManager != null) {

            // Get the value
            countryCode = telephonyManager.getSimCountryIso();

            // Make sure we have a valid 2-letter country code
            if (countryCode == null || countryCode.length() != 2) {
                int phoneType = telephonyManager.getPhoneType();
                if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                    countryCode = getCdmaOperatorCountry();
                } else {
                    countryCode = telephonyManager.getNetworkCountryIso();
                }
            }

            // Ensure valid code before we return
            if (countryCode != null && countryCode.length() == 2) {
                return countryCode.toLowerCase();
            }
        }

        android.content.res.Configuration config = context.getResources().getConfiguration();
        // Configuration.getLocales exists from API 24; older versions read the single locale field
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            countryCode = config.getLocales().get(0).getCountry();
        } else {
            countryCode = config.locale.getCountry();
        }
        if (countryCode != null && countryCode.length() == 2) {
            return countryCode.toLowerCase();
        }

        // Default to US if we have no clue
        return "us";
    }

    /**
     * Returns the text after the last '/'. With no slash, lastIndexOf gives -1 and the whole
     * string is returned, so "a/b.mp3" and "b.mp3" both give "b.mp3"; "a/" gives an empty string.
     */
    public static String getFileName(String str) {
        return str.substring(str.lastIndexOf("/") + 1);

    }


    /**
     * Creates a new external audio MediaStore row titled with the file name and marked as a
     * ringtone. It copies the file's bytes into that row through the content resolver, makes the
     * row's URI the default ringtone, and toasts on the UI thread. context must be an Activity
     * because of the runOnUiThread cast, and the file size must fit in an int because the whole
     * file goes into one array.
     */
    public static void addRingtoneToMediaStore(File file, Context context) {
        Log.d("Ringtone", "version  29");

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

        // insert returns the new row's URI, and the output stream below writes the audio into that
        // row.
        final Uri newUri = context.getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try {
            try (OutputStream os = context.getContentResolver().openOutputStream(newUri)) {

                // Holds the whole file in memory; for example, a 5 MB ringtone needs a 5 MB array.
                byte[] buffer = new byte[(int) file.length()];

                BufferedInputStream is = null;

                try {
                    is = new BufferedInputStream(new FileInputStream(file));
                    is.read(buffer, 0, buffer.length);
                    is.close();
                    os.write(buffer);
                    os.close();
                    os.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after the copy attempt whether or not it succeeded, because both catch blocks
        // above only print the exception.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {


                Toast.makeText(context, context.getString(R.string.rintone_seted), Toast.LENGTH_SHORT).show();

            }
        });

        Log.d("Ringtone", "New Uri : " + newUri);
    }

    /**
     * Returns at once and does all the work on a new thread, so file copying and resolver calls
     * stay off the caller's thread. A null path does nothing. The source is first copied to
     * ringtone_unpress.mp3 in a Ringtone folder under StoragePaths.appRootFolder, and that copy,
     * not the original file, is what gets registered. Any exception in the thread is printed and
     * no toast is shown.
     */
    public static void setRingtone(String path, Context context) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    if (path != null) {


                        File newUriFile;
                        // A fixed file name, so each call overwrites the previous copy instead of
                        // adding new files.
                        String send_path = StoragePaths.appRootFolder + File.separator + "Ringtone" + File.separator + "ringtone_unpress.mp3";

                        newUriFile = new File(send_path);
                        String path_folder = StoragePaths.appRootFolder + File.separator + "Ringtone";


                        // copyFile creates path_folder if it is missing; its errors are only
                        // logged, so the registration steps below still run.
                        copyFile(path, send_path, path_folder);


                        Log.d("Ringtone", "path : " + path);


                        // On Android 10 and later the bytes are written through a new MediaStore
                        // URI, instead of pointing a row at a file path with the DATA column as
                        // the branch below does.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                            addRingtoneToMediaStore(newUriFile, context);

                        } else {

                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MediaStore.MediaColumns.DATA, newUriFile.getAbsolutePath());
                            contentValues.put(MediaStore.MediaColumns.TITLE, "" + newUriFile.getName());
                            contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");


                            // getContentUriForPath picks the audio table that matches this file's
                            // path.
                            Uri ringtoneUri = MediaStore.Audio.Media.getContentUriForPath("file://" + newUriFile.getAbsolutePath());
                            // Deleting any row that already points at this path first keeps
                            // repeated calls from leaving several rows for the same file.
                            context.getContentResolver().delete(ringtoneUri, MediaStore.MediaColumns.DATA + "=\"" + newUriFile.getAbsolutePath() + "\"", null);
                            Uri uri = context.getContentResolver().insert(ringtoneUri, contentValues);
                            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);

                            Log.d("Ringtone", "New Uri : " + uri);

                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {


                                    Toast.makeText(context, context.getString(R.string.rintone_seted), Toast.LENGTH_SHORT).show();

                                }
                            });

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).

                start();

    }

    /**
     * Copies inputPath to the file named by outputFile, creating the folder outputFolder first.
     * Failures are only logged, and a partly written destination may remain.
     */
    private static void copyFile(String inputPath, String outputFile, String outputFolder) {

        InputStream in = null;
        OutputStream out = null;

        try {
            //create output directory if it doesn't exist
            File dir = new File(outputFolder);
            if (!dir.exists()) {
                dir.mkdirs();
            }


            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputFile);


            // Copies in 1 KB chunks and writes only the count that read returned, because the last
            // chunk can be shorter; a 2500-byte file goes as 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            // write the output file
            out.flush();
            out.close();

        } catch (FileNotFoundException fnfe1) {
            Log.e("tag", fnfe1.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }

    }


    public void setCurrentActivity(Activity mCurrentActivity) {
        this.currentActivity = mCurrentActivity;
    }


    /**
     * Dereferences sInstance, so it only works after onCreate has assigned it.
     */
    public static Context getAppContext() {
        return MyApplication.sInstance.getApplicationContext();
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex in attachBaseContext makes the classes in secondary dex files
        // loadable before onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the inflater line, which reaches the context through getAppContext and
        // would throw without sInstance.
        MyApplication.sInstance = this;
        Log.d("AdTest", "OnCreate MyApplication");
        MyApplication.frmDilog = true;
        MyApplication.flag = false;
        MyApplication.inflater = (LayoutInflater) MyApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        MyApplication.getCountryCode(this);
        MyApplication.frmAd = true;
        MyApplication.themeTrigger = true;
        MyApplication.alpValue = "";
        MyApplication.alpClick = 0;
        MyApplication.alpFlag = false;
        try {
            if (!MyApplication.alpReset) {
                MyApplication.alpReset = false;
            }
        } catch (Exception e) {
            MyApplication.alpReset = false;
            e.printStackTrace();
        }
        counter = 0;
        MyApplication.edit = true;
        MyApplication.showpopup = false;
        MyApplication.frmHid = false;
        MyApplication.frmGCird = false;
        MyApplication.frmFModle = false;
        MyApplication.callback = "";
        MyApplication.alpDialogFlag = false;
        MyApplication.frmLoc = false;
        MyApplication.map = new HashMap();
        MyApplication.map2 = new HashMap();
        requestStoragePermission();
        MyApplication.mainContext = this.getApplicationContext();
        // The empty listener means nothing waits for ads initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // The web server start and handler registration run off the main thread so Application
        // startup is not held up; onPostExecute only logs.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                initServices();
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                Log.d("TAg", "WsActivity: from handler...");
            }
        }.execute();
        // onCreate runs on the main thread, so these fields capture that thread, its id and its
        // looper; new Handler() with no argument binds to this thread's looper.
        main = Thread.currentThread();
        mainTid = Process.myTid();
        mainLooper = getMainLooper();
        handler = new Handler();
        // Only when no name is stored yet: it stores "SIA_" followed by
        // RandomUtils.randomString(3), so later starts keep the same name.
        if (NetworkUtils.getPreferenceName(this).equals("")) {
            NetworkUtils.setPreferenceName(this, "SIA_" + RandomUtils.randomString(3));
            Logger.log("TAG", "Preference Name=>" + NetworkUtils.getPreferenceName(this));
        }
    }



    private void requestStoragePermission() {
        try {
            // Only checks the permission; the result is not used
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } catch (Exception e) {
        }
    }


    /**
     * Order: start the server, register the request handlers with the static Router, then register
     * the error page names with NameSet.
     */
    private void initServices() {
        startWebServer();
        registerRequestHandlers();
        configureServerErrorPages();
    }

    /**
     * An IOException from start is only printed, so initServices still registers the handlers when
     * the server did not start.
     */
    private void startWebServer() {
        try {
            new WebServer(this).start("ws", AppConfig.Settings.rootDir, true);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void registerRequestHandlers() {
        Router.register(new FileHandler(this));
        Router.register(new StorageHandler(this));

        Router.register(new DefaultHandler());
    }

    private void configureServerErrorPages() {
        NameSet.addNames("403.html", "404.html", "503.html");
    }





    @SuppressLint("PrivateApi")
    private static String getCdmaOperatorCountry() {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method methodGet = systemProperties.getMethod("get", new Class[]{String.class});

            // The Class object is passed as the receiver; for a static method like get the
            // receiver is ignored.
            String operatorCountry = (String) methodGet.invoke(systemProperties, new Object[]{"ro.cdma.home.operator.numeric"});

            try {
                // substring throws for values under three characters and parseInt throws for
                // non-digits; the inner catch swallows both, and the method returns null.
                switch (Integer.parseInt(operatorCountry.substring(0, 3))) {
                    case 310:
                    case 311:
                    case 312:
                    case 316:
                        return "US"; // United States
                    case 330:
                        return "PR"; // Puerto Rico
                    case 232:
                        return "AT"; // Austria
                    case 255:
                        return "UA"; // Ukraine
                    case 204:
                        return "NL"; // Netherlands
                    case 262:
                        return "DE"; // Germany
                    case 247:
                        return "LV"; // Latvia
                    case 455:
                        return "MO"; // Macau
                    case 450:
                        return "KR"; // South Korea
                    case 619:
                        return "SL"; // Sierra Leone
                    case 634:
                        return "SD"; // Sudan
                    case 434:
                        return "UZ"; // Uzbekistan
                    case 414:
                        return "MM"; // Myanmar
                    case 460:
                        return "CN"; // China
                    case 283:
                        return "AM"; // Armenia
                    default:
                }
            } catch (Exception e) {
            }


        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        } catch (NullPointerException e) {
        }


        return null;
    }

}
