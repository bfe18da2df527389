/*
 * Runs a step-by-step updater: it shows the connection state, fetches the name of the newest
 * release and compares it with the installed client version. If the installed client is older, it
 * downloads the package's .md5 file and then the package into the download folder, verifies the
 * package by MD5 and hands it to the system installer. Each step is a numbered stage; displayStage
 * clears the layout and calls that stage's method, and the action-bar items move between stages,
 * keeping a stack so Previous can go back. Downloads run in DownloadService and report back
 * through a DownloadReceiver whose Runnables continue the stage. displayStage first runs when the
 * EMS service binds, and stage, history, flags, version and checksum are kept in a Bundle across
 * recreation.
 */
package de.priritor.yf_android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import de.priritor.Log;
import de.priritor.MD5;
import de.priritor.Misc;
import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateActivity extends Activity {

    /**
     * Every URL below is built from this base: the version file, the package and the package's
     * .md5 file.
     */
    private final static String PREFIX_URL = "https://www.your-freedom.net/ems-dist/";
    /**
     * The package is stored and checked here; the storage path is read once, when the class is
     * loaded.
     */
    private final static String DOWNLOAD_DIRECTORY = Environment.getExternalStorageDirectory().getPath() + "/Download";

    /**
     * Name of the remote file whose trimmed text is the newest version name.
     */
    private final static String SUFFIX_VERSION = "latest-android";
    /**
     * The package name is this prefix + version + FILENAME_ANDROID_SUFFIX, both on the server and
     * in DOWNLOAD_DIRECTORY; the checksum file adds SUFFIX_MD5.
     */
    private final static String FILENAME_ANDROID_PREFIX = "YF_Android-";
    private final static String FILENAME_ANDROID_SUFFIX = ".apk";
    private final static String SUFFIX_MD5 = ".md5";

    /**
     * Set when the service binds and cleared on disconnect; stage_welcome dereferences it, so
     * stages must not run before binding.
     */
    private volatile EMS ems;
    /**
     * Receiver of the most recent download; each download replaces it, and the completion
     * callbacks read their result from it.
     */
    DownloadReceiver sfcv_dr;
    LinearLayout ll;
    ScrollView sv;
    /**
     * Id of the stage currently shown; any value without a case in displayStage goes to
     * stage_default.
     */
    int stage;
    /**
     * Stages left via Next or Download, most recent on top; Previous pops from it.
     */
    final Stack<Integer> stageStack = new Stack<Integer>();
    /**
     * displayStage stops following stage switches at this value, and a next equal to it turns
     * Cancel into Finish.
     */
    int endStage = STAGE_DONE;
    /**
     * Target for the next Next/Download press instead of stage + 1; 0 means no override, so it
     * cannot point at STAGE_WELCOME.
     */
    int next;
    /**
     * These flags are kept here as well as in the menu, because the menu may be created after a
     * stage ran; setButtons reapplies them.
     */
    boolean allowNext;
    boolean allowDownload;
    boolean allowRefresh;
    /**
     * Expected MD5 of the package, parsed from the .md5 file; null until fetched, and once set it
     * is reused instead of being downloaded again.
     */
    byte[] correct_md5;
    /**
     * Trimmed text of the version file; every package URL and file name is built from it.
     */
    String most_current_version;
    /**
     * Null until onCreateOptionsMenu runs; every menu update checks for that.
     */
    Menu menu;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            EMS.EMSBinder emsbinder = (EMS.EMSBinder) binder;
            ems = emsbinder.getService();
            UpdateActivity.this.setTitle(Xlate.get("Updater_TITLE"));
            // Drawing waits until here because stage_welcome needs ems; after a recreation this
            // redraws the restored stage.
            displayStage();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            ems = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        Intent il = getIntent();
        Bundle extras = il.getExtras();
        // Intent extras are applied after the saved state, so their values win; restoreState reads
        // the stageStack array's length, so either bundle must carry it.
        if (extras != null) {
            restoreState(extras);
        }

        // Enable up navigation
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The views stay empty until the service connects and displayStage fills ll.
        setContentView(sv = new ScrollView(this));
        ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        sv.addView(ll);

    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, EMS.class);
        // BIND_AUTO_CREATE creates EMS if needed; the separate startService keeps it running after
        // onStop unbinds.
        bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE);
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // ems is not cleared here; only onServiceDisconnected sets it to null.
        unbindService(mConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_update, menu);
        // Kept so the allow/disallow helpers can update items later; setButtons applies flags set
        // before the menu existed.
        this.menu = menu;
        setButtons();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_next:
        case R.id.menu_download:
            // Push the stage being left so Previous can return; Next and Download advance the same
            // way, e.g. Download on stage 1 leads to STAGE_DOWNLOAD.
            stageStack.push(stage);
            int newStage = stage + 1;
            // A pending override is used once and then cleared.
            if (next != 0) {
                newStage = next;
                next = 0;
            }
            setStage(newStage);
            break;

        case R.id.menu_finish:
            finish();
            return true;

        case R.id.menu_cancel:
            finish();
            return true;

        case R.id.menu_previous:
            // Going back drops any pending override; with an empty stack nothing else changes.
            next = 0;
            if (!stageStack.empty()) {
                setStage(stageStack.pop());
            }
            break;

        case R.id.menu_refresh:
            // Re-runs the current stage from scratch, which repeats its download.
            setStage(stage);
            break;

        case android.R.id.home:
            // app icon in Action Bar clicked; close the updater
            finish();
            return true;

        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    void restoreState(Bundle in) {
        stage = in.getInt("stage");
        int[] stages = in.getIntArray("stageStack");
        stageStack.clear();
        // The array holds the top first, so it is pushed from its end to put stages[0] back on
        // top.
        for (int i = stages.length - 1; i >= 0; i--) {
            stageStack.push(stages[i]);
        }
        allowNext = in.getBoolean("allowNext");
        allowRefresh = in.getBoolean("allowRefresh");
        allowDownload = in.getBoolean("allowDownload");
        endStage = in.getInt("endStage");
        most_current_version = in.getString("most_current_version");
        correct_md5 = in.getByteArray("correct_md5");
    }

    void saveState(Bundle out) {
        out.putInt("stage", stage);
        int itemCount = stageStack.size();
        int[] stages = new int[itemCount];
        int i = 0;
        // Popping yields the stack top-first, e.g. bottom-to-top 0,1,2 gives stages {2,1,0};
        // pushing that array back from its last element restores 0,1,2.
        while (!stageStack.empty()) {
            stages[i++] = stageStack.pop();
        }
        for (i = itemCount - 1; i >= 0; i--) {
            stageStack.push(stages[i]);
        }
        out.putIntArray("stageStack", stages);
        out.putBoolean("allowNext", allowNext);
        out.putBoolean("allowRefresh", allowRefresh);
        out.putBoolean("allowDownload", allowDownload);
        out.putInt("endStage", endStage);
        out.putString("most_current_version", most_current_version);
        out.putByteArray("correct_md5", correct_md5);
    }

    /**
     * Every stage change redraws through displayStage; Refresh passes the same value to repeat a
     * stage.
     */
    void setStage(int newStage) {
        stage = newStage;
        displayStage();
    }

    void displayStage() {
        int shownStage;
        // a stage may switch to another one; show that too unless it is the end stage
        do {
            // Each pass starts from an empty layout and a disabled Next; the stage method
            // re-enables what it allows.
            ll.removeAllViews();
            allowNext = false;
            shownStage = stage;
            switch (shownStage) {
            case STAGE_WELCOME:
                stage_welcome();
                break;

            case STAGE_FIND_CURRENT_VERSION:
                stage_find_current_version();
                break;

            case STAGE_DOWNLOAD:
                stage_download();
                break;

            case STAGE_INSTALL:
                stage_install();
                break;

            default:
                stage_default();
                break;
            }
        } while (stage != shownStage && stage != endStage);
        // Buttons are refreshed once after the last pass, from the flags the stage set.
        setButtons();
    }

    /**
     * Translates the key with its arguments through Xlate, shows "(null)" when no text comes back,
     * and appends the result as an HTML line.
     */
    void setTitleText(String text, Object... args) {
        text = Xlate.get(text, args);
        if (text == null) {
            text = "(null)";
        }
        _setTitleText(text);
    }

    void setTitleText(String text) {
        text = Xlate.get(text);
        if (text == null) {
            text = "(null)";
        }
        _setTitleText(text);
    }

    /**
     * Each call appends a full-width line to ll, so text accumulates until displayStage clears it.
     */
    void _setTitleText(String text) {
        TextView tv = new TextView(this);
        tv.setText(Html.fromHtml(text));
        LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        ll.addView(tv, llp);
    }

    /**
     * Disabled items are also hidden, so only usable actions appear.
     */
    private void setEnabledAndVisible(MenuItem item, boolean e) {
        item.setEnabled(e);
        item.setVisible(e);
    }

    void setButtons() {

        if (menu != null) {
            // "previous" button
            MenuItem item = menu.findItem(R.id.menu_previous);
            // Previous appears whenever there is history.
            setEnabledAndVisible(item, !stageStack.empty());

            // "next" button
            boolean next_enabled = allowNext;
            if (next_enabled) {
                // Next is hidden when it would lead to endStage: either the override is endStage,
                // or there is no override (0) and stage + 1 is endStage.
                if (next == endStage || next == 0 && stage + 1 == endStage) {
                    next_enabled = false;
                }
            }
            item = menu.findItem(R.id.menu_next);
            setEnabledAndVisible(item, next_enabled);

            item = menu.findItem(R.id.menu_download);
            setEnabledAndVisible(item, allowDownload);

            item = menu.findItem(R.id.menu_refresh);
            setEnabledAndVisible(item, allowRefresh);

            item = menu.findItem(R.id.menu_cancel);
            // Cancel and Finish exclude each other; Finish shows only once next equals endStage,
            // as after finding the installation current.
            setEnabledAndVisible(item, next != endStage);

            item = menu.findItem(R.id.menu_finish);
            setEnabledAndVisible(item, next == endStage);
        }
    }

    /**
     * Sets the flag and updates the item at once, since stage callbacks can run after
     * displayStage's own setButtons.
     */
    void allowNext() {
        allowNext = true;
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.menu_next);
            setEnabledAndVisible(item, true);
        }
    }

    void allowRefresh() {
        allowRefresh = true;
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.menu_refresh);
            setEnabledAndVisible(item, true);
        }
    }

    void disallowRefresh() {
        allowRefresh = false;
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.menu_refresh);
            setEnabledAndVisible(item, false);
        }
    }

    void allowDownload() {
        allowDownload = true;
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.menu_download);
            setEnabledAndVisible(item, true);
        }
    }

    void disallowDownload() {
        allowDownload = false;
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.menu_download);
            setEnabledAndVisible(item, false);
        }
    }

    // ++++++++++++++++++++++++++++++++ stages ++++++++++++++++++++++++++++++++

    public static final int STAGE_WELCOME = 0;
    /**
     * Next and Download move to stage + 1, so the order of these values is the order of the
     * wizard; STAGE_DONE is the default endStage.
     */
    public static final int STAGE_FIND_CURRENT_VERSION = 1;
    public static final int STAGE_DOWNLOAD = 2;
    public static final int STAGE_INSTALL = 3;
    public static final int STAGE_DONE = -1;

    /**
     * Fallback for any stage id without a case, showing the raw number.
     */
    void stage_default() {
        setTitleText("");
        TextView tv = new TextView(this);
        tv.setText("Oops, missing stage " + stage);
        LayoutParams llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ll.addView(tv, llp);
    }

    private void stage_welcome() {
        setTitleText("Updater_Welcome");

        // A figureOutState value of 2 or more counts as connected; anything lower counts as not
        // connected.
        int connectd = ems.figureOutState();
        String connected = "Updater_ConnectionStatus_NotConnected";
        if (connectd >= 2) {
            connected = "Updater_ConnectionStatus_Connected";
        }
        connected = Xlate.get(connected);
        TextView tv = new TextView(this);
        tv.setText(Html.fromHtml(Xlate.get("Updater_ConnectionStatus", connected)));
        LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ll.addView(tv, llp);

        // Welcome is always left with Next, which leads to the version check.
        allowNext();
    }

    private void stage_find_current_version() {
        setTitleText("Updater_FindCurrentVersion");
        Runnable completed = new Runnable() {
            @Override
            public void run() {
                stage_find_current_version_found();
            }
        };
        Runnable error = new Runnable() {
            @Override
            public void run() {
                stage_find_current_version_error();
            }
        };
        // The Handler is made on the UI thread, so the receiver's callbacks run there and may
        // touch views.
        sfcv_dr = new DownloadReceiver(new Handler(), completed, error);
        String progress_message = Xlate.get("Updater_DownloadInProgress");
        // no file given, so download to memory and receive result in DownloadReceiver
        downloadFile(PREFIX_URL + SUFFIX_VERSION, null, sfcv_dr, progress_message);
    }

    /**
     * Compares names of the form yyyymmdd-bb followed by anything, field by field from year to
     * build, and returns true when installed is the same or newer. Newest 20130512-03 against
     * installed 20130512-02 matches in date, then build 2 < 3 gives false. Either name failing the
     * pattern also gives false, which offers a download.
     */
    private boolean isCurrent(String most_current, String installed) {
        Pattern p = Pattern.compile("(\\d\\d\\d\\d)(\\d\\d)(\\d\\d)-(\\d\\d).*");
        Matcher m = p.matcher(most_current);
        if (!m.matches()) {
            return false;
        }
        int most_year = Integer.parseInt(m.group(1));
        int most_month = Integer.parseInt(m.group(2));
        int most_day = Integer.parseInt(m.group(3));
        int most_build = Integer.parseInt(m.group(4));

        m = p.matcher(installed);
        if (!m.matches()) {
            return false;
        }
        int inst_year = Integer.parseInt(m.group(1));
        int inst_month = Integer.parseInt(m.group(2));
        int inst_day = Integer.parseInt(m.group(3));
        int inst_build = Integer.parseInt(m.group(4));

        if (inst_year < most_year) {
            return false;
        }
        if (inst_year > most_year) {
            return true;
        }
        if (inst_month < most_month) {
            return false;
        }
        if (inst_month > most_month) {
            return true;
        }
        if (inst_day < most_day) {
            return false;
        }
        if (inst_day > most_day) {
            return true;
        }
        if (inst_build < most_build) {
            return false;
        }
        return true;
    }

    private void stage_find_current_version_found() {
        // A finished download with no data ends the stage silently, leaving only the title.
        byte[] result = sfcv_dr.getResult();
        if (result == null) {
            return;
        }
        // Trimmed so whitespace or a line end in the file does not enter URLs and file names.
        most_current_version = new String(result).trim();
        TextView tv = new TextView(this);
        tv.setText(Html.fromHtml(Xlate.get("Updater_CurrentVersion", most_current_version)));
        LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ll.addView(tv, llp);

        // The installed version comes from EMS and is compared with the newest name in isCurrent.
        String version = EMS.getClientVersion();

        tv = new TextView(this);
        tv.setText(Html.fromHtml(Xlate.get("Updater_InstalledVersion", version)));
        llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ll.addView(tv, llp);

        // Out of date: show where the package will be saved and enable Download, which leads to
        // STAGE_DOWNLOAD.
        if (!isCurrent(most_current_version, version)) {
            String directory = DOWNLOAD_DIRECTORY;

            String filename = FILENAME_ANDROID_PREFIX + most_current_version + FILENAME_ANDROID_SUFFIX;
            String m = Xlate.get("Updater_InstallationNotCurrent", directory, filename);
            tv = new TextView(this);
            tv.setText(Html.fromHtml(m));
            llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            ll.addView(tv, llp);
            allowDownload();
        } else {
            tv = new TextView(this);
            tv.setText(Html.fromHtml(Xlate.get("Updater_InstallationIsCurrent")));
            llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            ll.addView(tv, llp);
            // Up to date: setting the override to endStage turns Cancel into Finish and hides
            // Next; Refresh can check again.
            next = endStage;
            setButtons();
            allowRefresh();
        }

    }

    private void stage_find_current_version_error() {
        TextView tv = new TextView(this);
        tv.setText(Html.fromHtml(Xlate.get("Updater_CannotDetermineCurrentVersion")));
        LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ll.addView(tv, llp);
        // Refresh repeats the check; Download stays hidden because no version is known.
        allowRefresh();
        disallowDownload();
    }

    private void stage_download() {
        setTitleText("Updater_Downloading", DOWNLOAD_DIRECTORY,
                FILENAME_ANDROID_PREFIX + most_current_version + FILENAME_ANDROID_SUFFIX);
        // A checksum kept from an earlier pass or from restored state skips the .md5 fetch.
        if (correct_md5 == null) {
            // The checksum file's URL is the package URL plus SUFFIX_MD5.
            String url = PREFIX_URL + FILENAME_ANDROID_PREFIX + most_current_version + FILENAME_ANDROID_SUFFIX + SUFFIX_MD5;

            Runnable completed = new Runnable() {
                @Override
                public void run() {
                    stage_download_md5_found();
                }
            };
            Runnable error = new Runnable() {
                @Override
                public void run() {
                    stage_download_md5_error();
                }
            };
            sfcv_dr = new DownloadReceiver(new Handler(), completed, error);
            String progress_message = Xlate.get("Updater_DownloadingMD5");
            downloadFile(url, null, sfcv_dr, progress_message);
        } else {
            downloadFileIfNecessary();
        }
    }

    private void stage_download_md5_error() {
        TextView tv = new TextView(this);
        tv.setText(Html.fromHtml(Xlate.get("Updater_MD5DownloadFailed")));
        LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ll.addView(tv, llp);
        allowRefresh();
        disallowDownload();
    }

    /**
     * Returns true only if the file is readable, 1 to 10,000,000 bytes long and its MD5 equals the
     * field correct_md5; any IOException gives false.
     */
    private boolean fileThereAndChecksumOK(String filename, byte[] md5) {
        try {
            File f = new File(filename);
            if (!f.canRead()) {
                Log.getLog().debug("file is not there: " + filename);
                return false;
            }
            long length = f.length();
            if (length <= 0) {
                Log.getLog().debug("file is not there: " + filename);
                return false;
            }
            if (length > 10000000) {
                Log.getLog().error("ridiculous file length: " + length);
                return false;
            }
            FileInputStream fis = new FileInputStream(f);
            byte[] buf = new byte[(int) length];
            int done = 0;
            // read may return fewer bytes than asked, so it loops until the whole length is in
            // buf; reaching end of stream first means the file is shorter than reported.
            while (done < length) {
                int now = fis.read(buf, done, buf.length - done);
                if (now < 0) {
                    Log.getLog().error("short file");
                    fis.close();
                    return false;
                }
                done += now;
            }
            fis.close();
            MD5 ctx = new MD5();
            ctx.init();
            ctx.update(buf);
            ctx.finish();
            byte[] md5_from_file = ctx.digestBits;
            if (Arrays.equals(correct_md5, md5_from_file)) {
                return true;
            }
            Log.getLog().debug("checksum is wrong");
            return false;
        } catch (IOException ioe) {
        }
        return false;
    }

    private void stage_download_md5_found() {
        byte[] result = sfcv_dr.getResult();
        if (result == null) {
            stage_download_md5_error();
            return;
        }
        // The text is trimmed before hex parsing, and text that hex2byte rejects is handled like a
        // failed .md5 download.
        String s = new String(result).trim();
        try {
            correct_md5 = Misc.hex2byte(s);
        } catch (IllegalArgumentException iae) {
            stage_download_md5_error();
            return;
        }
        downloadFileIfNecessary();
    }

    private void downloadFileIfNecessary() {
        String url = PREFIX_URL + FILENAME_ANDROID_PREFIX + most_current_version + FILENAME_ANDROID_SUFFIX;
        String filename = DOWNLOAD_DIRECTORY + "/" + FILENAME_ANDROID_PREFIX + most_current_version + FILENAME_ANDROID_SUFFIX;
        // Refresh is hidden while the package is checked or downloaded; the failure paths show it
        // again.
        disallowRefresh();
        // A matching copy already in the folder skips the download.
        if (!fileThereAndChecksumOK(filename, correct_md5)) {
            Runnable completed = new Runnable() {
                @Override
                public void run() {
                    stage_download_found();
                }
            };
            Runnable error = new Runnable() {
                @Override
                public void run() {
                    stage_download_error();
                }
            };
            sfcv_dr = new DownloadReceiver(new Handler(), completed, error);
            String progress_message = Xlate.get("Updater_DownloadingFile");
            // With a file name given, the download goes to that file, and stage_download_found
            // then checks the file on disk.
            downloadFile(url, filename, sfcv_dr, progress_message);
        } else {
            offerToInstall();
        }
    }

    private void stage_download_error() {
        TextView tv = new TextView(this);
        tv.setText(Html.fromHtml(Xlate.get("Updater_DownloadFailed")));
        LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ll.addView(tv, llp);
        allowRefresh();
        // Download stays hidden; Refresh re-runs STAGE_DOWNLOAD, which reuses the stored checksum.
        disallowDownload();
    }

    private void stage_download_found() {
        String filename = DOWNLOAD_DIRECTORY + "/" + FILENAME_ANDROID_PREFIX + most_current_version + FILENAME_ANDROID_SUFFIX;
        // The new file is verified before install is offered; on a mismatch Refresh repeats the
        // whole download stage.
        if (fileThereAndChecksumOK(filename, correct_md5)) {
            offerToInstall();
        } else {
            System.out.println("checksum is wrong or file is not there");
            TextView tv = new TextView(this);
            tv.setText(Html.fromHtml(Xlate.get("Updater_ChecksumWrong")));
            LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            ll.addView(tv, llp);
            allowRefresh();
            disallowDownload();
        }
    }

    private void offerToInstall() {
        TextView tv = new TextView(this);
        tv.setText(Html.fromHtml(Xlate.get("Updater_ChecksumOK")));
        LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ll.addView(tv, llp);
        // Next leads from STAGE_DOWNLOAD to STAGE_INSTALL.
        allowNext();
        disallowRefresh();
        disallowDownload();
    }

    private void stage_install() {
        String filename = FILENAME_ANDROID_PREFIX + most_current_version + FILENAME_ANDROID_SUFFIX;
        File file = new File(DOWNLOAD_DIRECTORY, filename);
        // The file lies in shared storage, so it is checked again right before the install.
        if (!fileThereAndChecksumOK(file.getPath(), correct_md5)) {
            // A mismatch shows the checksum message on this page instead of installing.
            stage_download_found();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // ACTION_VIEW with the package MIME type hands the file to the system installer; the
        // updater then closes.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
        finish();
    }

    // ++++++++++++++++++++++++++++++++ file download ++++++++++++++++++++++++++++++++

    void downloadFile(String url, String filename, DownloadReceiver dr, String progress_message) {
        // The dialog starts on a 0 to 100 scale; progress updates replace the maximum with the
        // service's progress_max.
        ProgressDialog mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(progress_message);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.show();
        dr.setProgressDialog(mProgressDialog);

        Intent intent = new Intent(UpdateActivity.this, DownloadService.class);
        intent.putExtra("url", url);
        intent.putExtra("filename", filename);
        // ResultReceiver is Parcelable, so the service can send progress and results back to it,
        // while the dialog it holds stays in this process.
        intent.putExtra("receiver", dr);
        startService(intent);
    }

    /**
     * Routes DownloadService results to the stage callbacks: UPDATE_PROGRESS moves the dialog,
     * UPDATE_FINISHED stores data and runs completed, and UPDATE_ERROR stores errdesc and runs
     * error. Both final codes dismiss the dialog first.
     */
    private class DownloadReceiver extends ResultReceiver {

        ProgressDialog mProgressDialog;
        Runnable completed;
        Runnable error;
        /**
         * Set just before the matching Runnable runs, so the callback can read it through
         * getResult or getErrorText.
         */
        volatile byte[] result;
        volatile String errortext;

        public DownloadReceiver(Handler handler, Runnable completed, Runnable error) {
            super(handler);
            this.completed = completed;
            this.error = error;
        }

        /*
         * The dialog can't be passed via the Intent, so it is set here.
         */
        protected void setProgressDialog(ProgressDialog pd) {
            mProgressDialog = pd;
        }

        protected byte[] getResult() {
            return result;
        }

        protected String getErrorText() {
            return errortext;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                // progress
                int progress = resultData.getInt("progress");
                int max = resultData.getInt("progress_max");
                // An IllegalArgumentException from the dialog is ignored, so result handling
                // always goes on.
                if (mProgressDialog != null) {
                    try {
                        mProgressDialog.setMax(max);
                        mProgressDialog.setProgress(progress);
                    } catch (IllegalArgumentException iae) {
                    }
                }
            }
            // when done or error, the result or error text is put into
            // this object
            else if (resultCode == DownloadService.UPDATE_FINISHED) {
                if (mProgressDialog != null) {
                    try {
                        mProgressDialog.dismiss();
                    } catch (IllegalArgumentException iae) {
                    }
                }
                // Stored before completed runs, because the callback reads it back through
                // sfcv_dr.
                result = resultData.getByteArray("data");
                completed.run();
            } else if (resultCode == DownloadService.UPDATE_ERROR) {
                if (mProgressDialog != null) {
                    try {
                        mProgressDialog.dismiss();
                    } catch (IllegalArgumentException iae) {
                    }
                }
                errortext = resultData.getString("errdesc");
                Log.getLog().error(errortext);
                error.run();
            }
        }
    }

}
