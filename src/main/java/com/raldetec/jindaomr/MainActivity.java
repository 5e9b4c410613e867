/*
 * Runs the main screen of an answer-sheet reader: it downloads a card layout, previews camera
 * frames, hands each frame to native code, confirms a result over two matching reads, grades it
 * against the answer key and stores the score. A download code entered in a dialog is saved in
 * SharedPreferences. That code gives the expiry date and, together with dz(), the download URL,
 * and downloadCardData then fills the card fields that later steps check. Table names built from
 * cardCode are kept in prefs under TBKEY, TBNAME and TBREC, and onResume reloads the key, roster
 * and record lists from them. Camera frames go to one background executor, which reads the shared
 * reading flag and card fields and posts screen updates back to the main thread.
 */
package com.raldetec.jindaomr;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraDevice;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.raldetec.jindaomr.camera.CameraCallback;
import com.raldetec.jindaomr.camera.CameraHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registered as the layout listener of the preview, so the camera starts only once the view has a
 * size. It is also the camera callback that receives each preview frame.
 */
public class MainActivity extends AppCompatActivity implements ViewTreeObserver.OnGlobalLayoutListener, CameraCallback {
    /**
     * 在该Activity需要的权限
     */
    private static final String[] CAMERA_PERMISSIONS = {
            Manifest.permission.CAMERA
    };

    static {
        // The native methods dz, Process and MarrC are bound from this library, so it has to be
        // loaded before onCreate calls MarrC.
        System.loadLibrary("native-lib");
    }

    /**
     * 判断是否已经赋予权限
     *
     * @param permissions 需要的权限
     * @return 是否赋予
     */
    private boolean hasPermissions(String[] permissions) {
        // An empty or null list of permissions counts as granted.
        if (permissions == null || permissions.length == 0) {
            return true;
        }
        boolean hasPermission = true;
        for (String p : permissions) {
            // The &= keeps checking every permission; a single denial makes the whole result
            // false.
            hasPermission &= ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED;
        }
        return hasPermission;
    }


    private CameraHelper cameraHelper;
    AutoFitTextureView cameraPreview;
    private SharedPreferences prefs;

    /**
     * Reused copy of the NV21 preview frame, allocated on the first frame handled while reading. A
     * 640x480 frame needs 640*480*3/2 = 460800 bytes.
     */
    private byte[] frameBuffer;
    /**
     * Toggled by the read button and cleared by navigation, onPause, onResume and one-shot
     * grading. The executor checks it before handling each frame.
     */
    private boolean reading;
    /**
     * A single thread, so frame decoding, native Process calls, grading, sound playback and record
     * saving run one after another.
     */
    private ExecutorService executor;
    /**
     * Set by onPreview when a frame task is queued and cleared when that task starts. It is
     * volatile because the camera callback and the executor thread both touch it.
     */
    private volatile boolean frameWaiting;

    private SoundPool soundPool;
    /**
     * Keys 1 to 9 map to the digit sounds, key 10 to the sound played for '0' and key 11 to the
     * sound played for '.'.
     */
    private HashMap<Integer, Integer> soundIds;

    private void loadSounds() {
        soundIds = new HashMap<>();
        SoundPool.Builder builder = new SoundPool.Builder();
        // Eleven streams, matching the eleven sounds loaded below.
        builder.setMaxStreams(11);
        this.soundPool = builder.build();
        this.soundIds.put(1, this.soundPool.load(this, R.raw.s1, 1));
        this.soundIds.put(2, this.soundPool.load(this, R.raw.s2, 1));
        this.soundIds.put(3, this.soundPool.load(this, R.raw.s3, 1));
        this.soundIds.put(4, this.soundPool.load(this, R.raw.s4, 1));
        this.soundIds.put(5, this.soundPool.load(this, R.raw.s5, 1));
        this.soundIds.put(6, this.soundPool.load(this, R.raw.s6, 1));
        this.soundIds.put(7, this.soundPool.load(this, R.raw.s7, 1));
        this.soundIds.put(8, this.soundPool.load(this, R.raw.s8, 1));
        this.soundIds.put(9, this.soundPool.load(this, R.raw.s9, 1));
        this.soundIds.put(10, this.soundPool.load(this, R.raw.s0, 1));
        this.soundIds.put(11, this.soundPool.load(this, R.raw.s10, 1));
    }

    private BorderImageView previewFrame;
    TextView statusView;
    private Button readButton;
    private Button resultButton;

    /**
     * First 10 characters of the 18-character download code. Its first six characters carry the
     * expiry date.
     */
    String dwCode;
    /**
     * Last 8 characters of the download code, passed to Process with every frame.
     */
    String userCode;
    String deviceId;
    String cardCode; //答题卡编码
    String examNo; //位准考证号
    String itemCount; //题目数
    public String itemString;//题目范围
    public String questionText;
    String scoreText;//每题分数
    String headSection;
    String tms;
    String statusText;//识别结果字符串
    String lastCard;
    String resultText;
    String studentId;
    String lastStudentId;
    /**
     * Read from READID in prefs. Above zero, reading continues card after card and rejects a
     * repeat of the last student id; otherwise one graded card stops reading.
     */
    int readId;
    /**
     * Read from prefs. Above zero, a partly right answer earns lpt per matching letter; otherwise
     * it earns a single lpt.
     */
    int pickMode;
    /**
     * Counts consecutive card decodes toward the two identical reads required before grading.
     */
    int readCount;
    String nameTable;
    String keyTable;
    String recTable;
    /**
     * Whole days until the expiry date in dwCode. Reading is allowed only while it is above zero.
     */
    long daysLeft;
    float scale;
    /**
     * Number of bracket fields at the start of a decoded card that form the student id. It is -1
     * until a card is downloaded, and zero or less means cards carry no id.
     */
    public int blockCount;
    public int questionCount;

    /**
     * The camera is not started here: the global-layout listener waits until the preview has a
     * size, then onGlobalLayout requests permission or starts the camera.
     */
    private void setupCamera() {
        cameraPreview = findViewById(R.id.camera_pre);
        cameraPreview.getViewTreeObserver().addOnGlobalLayoutListener(this);
        cameraPreview.setAspectRatio(640, 480);
    }

    /**
     * Shows its own toast on failure, so callers only need the return value.
     */
    private Boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            //当前网络是连接的
            return true;
        } else {
            Toast.makeText(this, "网络连接失败请点击菜单设置", Toast.LENGTH_LONG).show();
            return false;
        }

    }

    /*加载数据命令本地数据库数据到数据列表*/

    private List<AnswerKey> keyEntries = new ArrayList<>();

    /**
     * Reads every row of the current key table in stored order, with no sorting. computeScore
     * grades bracket j+1 against entry j, so this order decides which key applies to which
     * question.
     */
    private void loadKeyEntries() {
        keyEntries.clear();
        KeyDatabaseHelper dbHelper = new KeyDatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {"tmname", "mykey","zpt","lpt"};

        Cursor cursor =
                db.query(quoteIdentifier(keyTable), columns, null, null,
                        null, null,null);
        if (cursor.moveToFirst()) {
            do {
                String tmname = cursor.getString(cursor.getColumnIndex("tmname"));
                String mykey = cursor.getString(cursor.getColumnIndex("mykey"));
                float zpt = cursor.getFloat(cursor.getColumnIndex("zpt"));
                float lpt = cursor.getFloat(cursor.getColumnIndex("lpt"));
                AnswerKey one = new AnswerKey(tmname, mykey,zpt,lpt);
                keyEntries.add(one);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }

    private List<Student> nameEntries = new ArrayList<>();

    private void loadNameEntries() {
        nameEntries.clear();
        NameDatabaseHelper dbHelper = new NameDatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {"sid", "name"};

        // Rows come sorted by sid in descending order, and lookupName returns the first match in
        // that order. Each row is also appended to nameList as sid followed by name and a newline.
        Cursor cursor =
                db.query(quoteIdentifier(nameTable), columns, null, null,
                        null, null, "sid desc");
        if (cursor.moveToFirst()) {
            do {
                String nm = cursor.getString(cursor.getColumnIndex("name"));
                String sid = cursor.getString(cursor.getColumnIndex("sid"));
                nameList += sid + nm + "\n";
                Student one = new Student(sid, nm);
                nameEntries.add(one);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }

    private List<ExamRecord> recordEntries = new ArrayList<>();

    /**
     * Fills recordEntries from the record table; onResume uses its size to mark the results button
     * with an asterisk.
     */
    private void loadRecords() {
        recordEntries.clear();
        AnswerDatabaseHelper dbHelper = new AnswerDatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {"sid", "name", "score", "tms", "s_uuid"};

        Cursor cursor = db.query(quoteIdentifier(recTable), columns, null, null,
                null, null, null);
        if (cursor.moveToFirst()) {
            do {
                String sid = cursor.getString(cursor.getColumnIndex("sid"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                float score = cursor.getFloat(cursor.getColumnIndex("score"));
                String tms = cursor.getString(cursor.getColumnIndex("tms"));
                String sUuid = cursor.getString(cursor.getColumnIndex("s_uuid"));

                ExamRecord one = new ExamRecord(sid, name, score, tms, sUuid);
                recordEntries.add(one);

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }

    /**
     * Trims a fraction made only of zeros, so 85.0 is spoken as "85" while 85.5 keeps ".5". It
     * then plays one sound per character with a 300 ms pause after each. It sleeps on the calling
     * thread, which is the frame executor, so frame handling waits while the score is spoken.
     */
    private void playScore(float score) {
        String text = String.valueOf(score);
        int n = text.indexOf('.');
        if (n > -1) {
            int i = n + 1;
            while (i < text.length() && text.charAt(i) == '0') {
                i++;
            }
            // Only a fraction made entirely of zeros is dropped; any other digit keeps the whole
            // text.
            if (i == text.length()) {
                text = text.substring(0, n);
            }
        }
        for (int j = 0; j < text.length(); j++) {
            if (text.charAt(j) == '0') {
                this.soundPool.play(this.soundIds.get(10), 1.0f, 1.0f, 0, 0, 1.0f);
                SystemClock.sleep(300);
            }
            if (text.charAt(j) == '1') {
                this.soundPool.play(this.soundIds.get(1), 1.0f, 1.0f, 0, 0, 1.0f);
                SystemClock.sleep(300);
            }
            if (text.charAt(j) == '2') {
                this.soundPool.play(this.soundIds.get(2), 1.0f, 1.0f, 0, 0, 1.0f);
                SystemClock.sleep(300);
            }
            if (text.charAt(j) == '3') {
                this.soundPool.play(this.soundIds.get(3), 1.0f, 1.0f, 0, 0, 1.0f);
                SystemClock.sleep(300);
            }
            if (text.charAt(j) == '4') {
                this.soundPool.play(this.soundIds.get(4), 1.0f, 1.0f, 0, 0, 1.0f);
                SystemClock.sleep(300);
            }
            if (text.charAt(j) == '5') {
                this.soundPool.play(this.soundIds.get(5), 1.0f, 1.0f, 0, 0, 1.0f);
                SystemClock.sleep(300);
            }
            if (text.charAt(j) == '6') {
                this.soundPool.play(this.soundIds.get(6), 1.0f, 1.0f, 0, 0, 1.0f);
                SystemClock.sleep(300);
            }
            if (text.charAt(j) == '7') {
                this.soundPool.play(this.soundIds.get(7), 1.0f, 1.0f, 0, 0, 1.0f);
                SystemClock.sleep(300);
            }
            if (text.charAt(j) == '8') {
                this.soundPool.play(this.soundIds.get(8), 1.0f, 1.0f, 0, 0, 1.0f);
                SystemClock.sleep(300);
            }
            if (text.charAt(j) == '9') {
                this.soundPool.play(this.soundIds.get(9), 1.0f, 1.0f, 0, 0, 1.0f);
                SystemClock.sleep(300);
            }
            // The '.' uses sound 11. Characters other than digits and '.', such as 'E' or '-' from
            // String.valueOf, play nothing.
            if (text.charAt(j) == '.') {
                this.soundPool.play(this.soundIds.get(11), 1.0f, 1.0f, 0, 0, 1.0f);
                SystemClock.sleep(300);
            }
        }
    }

    /**
     * Applied to the student id: "00123" gives "123", and all zeros or an empty string give "0".
     */
    public String stripLeadingZeros(String str) {
        int i = 0;
        while (i < str.length() && str.charAt(i) == '0') {
            i++;
        }
        if (i == str.length()) {
            return "0";
        }
        return str.substring(i);
    }

    public native String dz();

    /**
     * Called from the executor with a frame bitmap, itemString, scale, deviceId and userCode. A
     * result starting with '[' is treated as a decoded card; anything else is shown as a status
     * message.
     */
    public native String Process(Bitmap bmp, String dw, float scale, String dCode, String yhm);

    public native void MarrC();

    /**
     * Checks the network, then fetches downloadUrl on a new thread and parses the text on the UI
     * thread into cardCode, blockCount, questionCount, scale, itemString and questionText.
     * downloadUrl must be set first, as showCodeDialog and onCreate do before calling.
     */
    public void downloadCardData() {
        if (!isNetworkAvailable()) {
            showToast("手机未联网！");
            return;
        }
        statusText = "下载中...";
        statusView.setText("下载中...");

        Thread getDataThread = new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(downloadUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");                //设置请求方法为 GET
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setRequestProperty("contentType", "GBK");        //指定传输数据编码为GBK
                    InputStream inputStream = conn.getInputStream();        //下载
                    // The loop re-adds "\n" after each line, so non-empty data always ends in a
                    // newline, which the parser below relies on.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "GBK"));

                    final StringBuilder builder = new StringBuilder();        //缓存
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line + "\n");
                    }

                    // Parsing and field updates run on the UI thread, where the buttons read
                    // cardCode.
                    runOnUiThread(new Runnable() {        //请主线程更新界面数据
                        @Override
                        public void run() {
                            String data = builder.toString();
                            if (data.length() > 0) {
                                int sumLine = 0;
                                int start = 0;
                                boolean valid = true;
                                for (int i = 0; i < data.length(); i++) {
                                    if (data.charAt(i) == '\n') {//答题卡编码
                                        sumLine++;
                                        if (sumLine == 1) {
                                            cardCode = data.substring(0, i);
                                            start = i + 1;
                                        }
                                        if (sumLine == 2) {//位准考证号
                                            examNo = data.substring(start, i);
                                            try {
                                                blockCount = Integer.valueOf(examNo);
                                            } catch (NumberFormatException e) {
                                                valid = false;
                                            }
                                            start = i + 1;
                                        }
                                        if (sumLine == 3) {//题目数
                                            itemCount = data.substring(start, i);
                                            try {
                                                questionCount = Integer.valueOf(itemCount);
                                            } catch (NumberFormatException e) {
                                                valid = false;
                                            }
                                            start = i + 1;
                                        }
                                        if (sumLine == 4) {//每题分数
                                            scoreText = data.substring(start, i);
                                            try {
                                                scale = Float.valueOf(scoreText);
                                            } catch (NumberFormatException e) {
                                                valid = false;
                                            }
                                            start = i + 1;
                                        }
                                        if (sumLine == (blockCount + questionCount) * 6 + 4) {//题目范围字符串
                                            itemString = data.substring(start, i + 1);
                                            start = i + 1;
                                            break;
                                        }
                                    }
                                }
                                if (valid) {
                                    // Subtracting 1 from data.length() drops the trailing newline
                                    // added by the reader loop.
                                    questionText = data.substring(start, data.length() - 1);//题目字符串
                                    statusText = "手机阅卷王：V12.8.0\n" + "答题卡编码：" + cardCode + "\n" + examNo + " 位准考证号\n" + itemCount + " 道题目\n";
                                    statusText += "剩余" + String.valueOf(daysLeft) + "天\n";
                                } else {
                                    statusText = "手机阅卷王：V12.8.0\n" + "获取答题卡格式数据失败，检查网络！\n";
                                    // Clearing the card fields makes every button that checks
                                    // cardCode ask for a card again.
                                    cardCode = "";
                                    examNo = "";
                                    itemCount = "";
                                }
                                statusView.setText(statusText);
                            } else {
                                showToast("未获取到答题卡数据！");
                            }
                        }
                    });
                    reader.close();
                    inputStream.close();

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Only an IOException reports on screen; a malformed URL is only logged.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            statusView.setText("获取答题卡格式数据失败，检查网络！");
                        }
                    });
                }
            }
        });
        getDataThread.start();
    }

    String downloadUrl;
    String nameList;

    /**
     * Linear search over nameEntries by exact sid. An id missing from the roster gets a fixed
     * not-in-roster text, which saveRecord then stores as the name.
     */
    public String lookupName(String sid) {
        int i = 0;
        while (i < nameEntries.size() && !sid.equals(nameEntries.get(i).getSid())) {
            i++;
        }
        if (i < nameEntries.size()) {
            return nameEntries.get(i).getName();
        }
        return "不在名册中";
    }
    /**
     * Returns the text inside the index-th '[' ... ']' pair, counting from 1. "[AB][][C]" gives
     * "AB" for 1, "#" for 2, "C" for 3 and "" for 4. An unclosed bracket also gives "".
     */
    public String extractBracketField(int index, String source) {
        int count = 0;
        int start, length;
        for (int i = 0; i < source.length(); i++) {
            if (source.charAt(i) == '[') {
                count++;
                if (count == index) {
                    start = i + 1;
                    for (int j = start; j < source.length(); j++) {
                        if (source.charAt(j) == ']') {
                            length = j - start;
                            if (length > 0) return source.substring(start, j);
                            else return "#";
                        }
                    }
                    return "";
                }
            }
        }
        return "";
    }

    /**
     * For each key entry j, bracket j+1 of the result is compared with its key. An exact match
     * adds zpt. An answer whose letters all occur in the key adds lpt, or count times lpt when
     * pickMode is above zero. Any other answer adds nothing. With key "ABD", the answer "AB" adds
     * lpt or 2 * lpt, while "AC" stops at C and adds nothing.
     */
    public float computeScore(String result) {
        int matched, count;
        float score;
        score = 0;
        String key, studentAns;
        for (int j = 0; j < keyEntries.size(); j++) {
            studentAns = extractBracketField(j + 1, result);
            key = keyEntries.get(j).getKey();
            if (!studentAns.equals(key))  {
                matched = 0;
                count = 0;
                // A missing bracket gives "", which never enters the loop and earns nothing.
                while (matched < studentAns.length()) {
                    // Stops at the first letter not found in the key, leaving matched short of the
                    // answer length, so the check below fails.
                    if (key.indexOf(studentAns.substring(matched, matched + 1)) < 0) break;
                    count++;
                    matched++;
                }
                if (matched > 0 && matched == studentAns.length()) {
                    if (pickMode > 0) score += count * keyEntries.get(j).getLpt();
                    else score += keyEntries.get(j).getLpt();
                }
            } else score += keyEntries.get(j).getZpt();
        }
        return score;
    }
    /**
     * Takes the MD5 of Build.MODEL as 32 uppercase hex digits, moves all letters ahead of all
     * digits, and keeps the last 8 characters. For example "A1B2" would reorder to "AB12". The
     * same model always yields the same code.
     */
    public  String deviceCode() {
        String model = Build.MODEL;
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        m.update(model.getBytes(), 0, model.length());
        byte[] b = m.digest();
        String digest = new String();
        for (int i = 0; i < b.length; i++) {
            // The 0xFF mask turns the signed byte into 0 to 255. Values up to 0x0F get a leading
            // zero, so each byte gives two hex digits.
            int value = 0XFF & b[i];
            if (value <= 0X0F) {
                digest += "0";
            }
            digest += Integer.toHexString(value);
        }
        digest = digest.toUpperCase();
        StringBuilder a = new StringBuilder();
        StringBuilder b2 = new StringBuilder();
        for (int k = 0; k < digest.length(); k++) {
            if (digest.charAt(k) >= '0' && digest.charAt(k) <= '9') {
                b2.append(digest.charAt(k));
            } else a.append(digest.charAt(k));
        }
        digest = a.toString() + b2.toString();
        digest = digest.substring(digest.length() - 8);
        return digest;
    }
    /**
     * Fixes the preview at 640x480 on camera "0" and passes the laid-out view size and the display
     * rotation. It therefore has to run after layout; onGlobalLayout and
     * onRequestPermissionsResult call it.
     */
    void startCamera() {
        CameraHelper.Builder builder = new CameraHelper.Builder();
        builder.cameraListener(this);
        builder.maxPreviewSize(new Point(640, 480));
        builder.minPreviewSize(new Point(640, 480));
        builder.specificCameraId("0");
        builder.context(getApplicationContext());
        builder.previewView(cameraPreview);
        builder.previewViewSize(new Point(cameraPreview.getWidth(), cameraPreview.getHeight()));
        builder.rotation(getWindowManager().getDefaultDisplay().getRotation());
        cameraHelper = builder.build();
        cameraHelper.start();
    }

    public void switchCamera(View view) {
        if (cameraHelper != null) {
            cameraHelper.switchCamera();
        }
    }

    /**
     * Adds the record to the in-memory list and inserts the same values into the current record
     * table. That table is created by gotoKEY, gotoName and gotoResult.
     */
    public void saveRecord(String sid, String name, float score, String tms, String uuid) {
        ExamRecord item = new ExamRecord(sid, name, score, tms, uuid);
        recordEntries.add(item);
        AnswerDatabaseHelper dbHelper = new AnswerDatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("sid", sid);
        values.put("name", name);
        values.put("score", score);
        values.put("tms", tms);
        values.put("s_uuid", uuid);
        db.insert(quoteIdentifier(recTable), null, values);
        values.clear();
        db.close();
    }

    /**
     * Prefills the field with the saved DWCODE and UCODE joined, and shows the user code from
     * deviceCode. On confirm, only an 18-character code is accepted: the first 10 characters
     * become dwCode and the last 8 userCode. Both are saved, the expiry is computed and the card
     * data downloaded.
     */
    public void showCodeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_edt, null, false);
        builder.setView(view); //设置自定义对话框中的布局
        final Dialog dialog = builder.create();
        builder.setPositiveButton("获取", null);

        final EditText editTextPassword = (EditText) view.findViewById(R.id.edt);
        TextView textYhm = (TextView) view.findViewById(R.id.edtcode);
        Button btnConfirm = (Button) view.findViewById(R.id.confirm);
        Button btnCancel = (Button) view.findViewById(R.id.cancel);

        prefs.edit();
        String shine= prefs.getString("DWCODE", "");
        shine+= prefs.getString("UCODE", "");
        editTextPassword.setText(shine);
        textYhm.setText("用户编码：" + deviceCode());
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //验证答题卡
                String code = editTextPassword.getText() == null ? "" : editTextPassword.getText().toString();
                if (code.length() == 18) {
                    dwCode = code.substring(0, 10);
                    userCode = code.substring(10);
                    if (dwCode != "") {
                        downloadUrl =dz() + dwCode + ".txt";
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("DWCODE", dwCode);
                        editor.putString("UCODE", userCode);
                        editor.commit();
                        Calendar myCalendar = Calendar.getInstance();
                        int todayYear = myCalendar.get(Calendar.YEAR);
                        int todayMonth = myCalendar.get(Calendar.MONTH) + 1;
                        int todayDay = myCalendar.get(Calendar.DAY_OF_MONTH);
                        // The first six characters of dwCode are read as a two-digit year, month
                        // and day, with "20" put before the year.
                        String indexYear = "20" + dwCode.substring(0, 2);
                        String indexMonth = dwCode.substring(2, 4);
                        String indexDay = dwCode.substring(4, 6);
                        int iYear = Integer.parseInt(indexYear);
                        int iMonth = Integer.parseInt(indexMonth);
                        int iDay = Integer.parseInt(indexDay);
                        Calendar c = Calendar.getInstance();
                        long timestamp = c.getTimeInMillis();
                        Calendar tc = Calendar.getInstance();
                        tc.set(Calendar.YEAR, iYear);
                        tc.set(Calendar.MONTH, iMonth - 1); //月份是从0开始的，-1校正
                        tc.set(Calendar.DAY_OF_MONTH, iDay);
                        // tc keeps the current time of day, so the difference is measured to the
                        // same clock time on the expiry date. Integer division drops part days: 36
                        // hours left gives 1 and 20 hours gives 0.
                        long lt = tc.getTimeInMillis();
                        daysLeft = (lt - timestamp) / (1000 * 60 * 60 * 24);
                        downloadCardData();
                    }
                } else {
                    showToast("下载码不正确！");
                }
                // The dialog closes after every confirm, whether the code was accepted or not.
                dialog.dismiss();
            }
        });
        //弹出右上点击取消
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The width is set in pixels after show(), once the dialog window exists.
        params.width = 1000;
        dialog.getWindow().setAttributes(params);
    }


    /**
     * Stops reading and clears the card fields before asking for a code, so the other buttons
     * report no card until a new download succeeds.
     */
    public void gotoSheet(View view) {
        readButton.setText("开始读卡");
        reading = false;
        dwCode = "";
        itemString = "";
        questionText = "";
        blockCount = -1;
        questionCount = -1;
        scale = 0;
        cardCode = "";
        examNo = "";
        itemCount = "";
        scoreText = "";
        showCodeDialog();
    }

    /**
     * Passes the native dz() string to the web view screen.
     */
    public void gotoTest(View view) {
        Intent intent = new Intent(this, webviewActivity.class);
        intent.putExtra("DZ", dz());
        startActivity(intent);
    }

    /**
     * Opens the detail screen with the record and key tables, the id and question counts, and
     * itemString; it needs a loaded card.
     */
    public void gotoDetail(View view) {
        readButton.setText("开始读卡");
        reading = false;
        if (cardCode.length() > 0) {
            Intent intent = new Intent(this, DetailActivity.class);
            intent.putExtra("TBREC", recTable);
            intent.putExtra("TBKEY", keyTable);
            intent.putExtra("NID", blockCount);
            intent.putExtra("NTM", questionCount);
            intent.putExtra("STRITEM", itemString);
            startActivity(intent);
        } else showToast("请先获取答题卡！");

    }

    /**
     * Creates the key table for this card. The first time for each table name, it seeds the table
     * from questionText with one row per line: an empty key, zpt 1.0 and lpt 0.0. A prefs counter
     * stored under the table name records the seeding, so coming back later keeps edited keys. It
     * also creates the record table so grading can save results.
     */
    public void gotoKEY(View view) {
        readButton.setText("开始读卡");
        reading = false;
        if (cardCode.length() > 0) {
            keyTable = "key" + cardCode;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("TBKEY", keyTable);
            editor.commit();
            int seeded = prefs.getInt(keyTable, 0);
            KeyDatabaseHelper dbHelper1 = new KeyDatabaseHelper(this);
            SQLiteDatabase db1 = dbHelper1.getReadableDatabase();
            db1.execSQL("CREATE TABLE IF NOT EXISTS " + quoteIdentifier(keyTable) + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, tmname NVARCHAR(36), mykey NVARCHAR(36), zpt  FLOAT, lpt FLOAT)");
            if (seeded < 1) {
                ContentValues values = new ContentValues();
                int k = 0;
                // Splits questionText on '\n', and the last row takes the rest through the final
                // character, so "Q1\nQ2" seeds "Q1" and "Q2". The counter below is raised even
                // when questionText is empty and no rows were inserted.
                for (int j = 0; j < questionText.length(); j++) {
                    if (questionText.charAt(j) == '\n' || j == (questionText.length() - 1)) {
                        String sumText;
                        if (j == (questionText.length() - 1)) {
                            sumText= questionText.substring(k);
                        } else sumText= questionText.substring(k, j);

                        values.put("tmname",sumText);
                        values.put("mykey", "");
                        values.put("zpt", 1.0);
                        values.put("lpt", 0.0);
                        db1.insert(quoteIdentifier(keyTable), null, values);
                        k = j + 1;
                    }
                }
                seeded++;
                editor.putInt(keyTable, seeded);
                editor.commit();
            }
            db1.close();
            recTable = "rec" + cardCode;
            editor.putString("TBREC", recTable);
            editor.commit();
            AnswerDatabaseHelper dbHelper2 = new AnswerDatabaseHelper(this);
            SQLiteDatabase db2 = dbHelper2.getReadableDatabase();
            db2.execSQL("CREATE TABLE IF NOT EXISTS " + quoteIdentifier(recTable) + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sid NVARCHAR(36), name NVARCHAR(36), score FLOAT, tms TEXT, s_uuid NVARCHAR(36))");
            db2.close();
            Intent intent = new Intent(this, KeyActivity.class);
            intent.putExtra("TBKEY", keyTable);
            intent.putExtra("NID", blockCount);
            startActivity(intent);

        } else showToast("请先获取答题卡！");

    }

    /**
     * Counts sqlite_master rows of type table with the trimmed name; null input and any exception
     * give false. The read button uses it to require an answer key before reading.
     */
    public boolean hasKeyTable(String tablename) {
        boolean exists = false;
        if (tablename == null) return false;
        try {
            KeyDatabaseHelper dbHelper = new KeyDatabaseHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = "select count(*) as c from " + " sqlite_master where type ='table' and name =? ";

            Cursor cursor = db.rawQuery(sql, new String[]{tablename.trim()});

            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) exists = true;
            }
            cursor.close();
            if (db != null) {
                db.close();
            }
        } catch (Exception e) {
        }
        return exists;
    }

    /**
     * Same check against the roster database. Reading needs it only when cards carry a student id.
     */
    public boolean hasNameTable(String tablename) {
        boolean exists = false;
        if (tablename == null) return false;
        try {
            NameDatabaseHelper dbHelper = new NameDatabaseHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String sql = "select count(*) as c from " + " sqlite_master where type ='table' and name =? ";

            Cursor cursor = db.rawQuery(sql, new String[]{tablename.trim()});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) exists = true;
            }
            cursor.close();
            if (db != null) {
                db.close();
            }
        } catch (Exception e) {
        }
        return exists;
    }

    /**
     * Creates the roster table and the record table for this card and saves both names to prefs
     * before opening the roster screen.
     */
    public void gotoName(View view) {
        readButton.setText("开始读卡");
        reading = false;
        if (cardCode.length() > 0) {
            nameTable = "name" + cardCode;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("TBNAME", nameTable);
            NameDatabaseHelper dbHelper1 = new NameDatabaseHelper(this);
            SQLiteDatabase db1 = dbHelper1.getReadableDatabase();
            db1.execSQL("CREATE TABLE IF NOT EXISTS " + quoteIdentifier(nameTable) + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sid NVARCHAR(36), name NVARCHAR(36))");
            db1.close();
            recTable = "rec" + cardCode;
            editor.putString("TBREC", recTable);
            editor.commit();
            AnswerDatabaseHelper dbHelper2 = new AnswerDatabaseHelper(this);
            SQLiteDatabase db2 = dbHelper2.getReadableDatabase();
            db2.execSQL("CREATE TABLE IF NOT EXISTS " + quoteIdentifier(recTable) + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sid NVARCHAR(36), name NVARCHAR(36), score FLOAT, tms TEXT, s_uuid NVARCHAR(36))");
            db2.close();
            Intent intent = new Intent(this, NameActivity.class);
            intent.putExtra("TBNAME", nameTable);
            startActivity(intent);


        } else showToast("请先获取答题卡！");
    }

    /**
     * Makes sure the record table exists, then opens the results screen with the table names,
     * questionText and pickMode, so it can show scores built the same way.
     */
    public void gotoResult(View view) {

        readButton.setText("开始读卡");
        reading = false;
        if (cardCode.length() > 0) {
            recTable = "rec" + cardCode;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("TBREC", recTable);
            editor.commit();
            AnswerDatabaseHelper dbHelper2 = new AnswerDatabaseHelper(this);
            SQLiteDatabase db2 = dbHelper2.getReadableDatabase();
            db2.execSQL("CREATE TABLE IF NOT EXISTS " + quoteIdentifier(recTable) + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sid NVARCHAR(36), name NVARCHAR(36), score FLOAT, tms TEXT, s_uuid NVARCHAR(36))");
            db2.close();
            Intent intent = new Intent(this, RecActivity.class);
            intent.putExtra("TBREC", recTable);
            intent.putExtra("TMNAME", questionText);
            intent.putExtra("TBKEY", keyTable);
            intent.putExtra("TBNAME", nameTable);
            intent.putExtra("LOUXUAN", pickMode);
            startActivity(intent);
        } else showToast("请先获取答题卡！");
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Wraps a table name in double quotes and doubles any quote inside, so a"b becomes "a""b".
     * Every table name built from cardCode goes through here before use in SQL.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }


    @Override
    public void onCameraOpened(CameraDevice camera, String cameraId, Size previewSize, int displayOrientation, boolean isMirror) {
        Log.i("MainActivity", "onCameraOpened:  previewSize = " + previewSize.getWidth() + "x" + previewSize.getHeight());
    }

    @Override
    public void onPreview(final byte[] data, final Size size) {
        // Frames are handled on one background thread, so native processing and the reading state
        // never run for two frames at once. Only one frame waits for that thread; frames that come
        // meanwhile are dropped, so they do not pile up.
        if (frameWaiting) return;
        frameWaiting = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Cleared first, so the next camera frame can be queued while this one is
                // processed.
                frameWaiting = false;
                if (reading) {
                    if (frameBuffer == null) {
                        // Sized from the first frame only; startCamera fixes the preview at
                        // 640x480.
                        frameBuffer = new byte[size.getWidth() * size.getHeight() * 3 / 2];
                    }
                    System.arraycopy(data, 0, frameBuffer, 0, size.getWidth() * size.getHeight() * 3 / 2);
                    YuvImage image = new YuvImage(frameBuffer, ImageFormat.NV21, size.getWidth(), size.getHeight(), null);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The NV21 frame goes through a full-quality JPEG so BitmapFactory can decode
                    // it into a Bitmap for Process and for display.
                    image.compressToJpeg(new Rect(0, 0, size.getWidth(), size.getHeight()), 100, bos);
                    byte[] rawImage = bos.toByteArray();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1; //若该值设置为2，则图片宽高均缩小为原来1/2
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);

                    statusText = Process(bitmap, itemString, scale, deviceId, userCode);
                    // Only a result starting with '[' counts as a card read. Other text is shown
                    // as is and leaves readCount unchanged.
                    if (statusText.startsWith("[")) {
                        readCount++;
                        // A card is graded only after two consecutive reads give identical text. A
                        // differing second read becomes the new first read.
                        if (readCount == 1) {
                            lastCard = statusText;
                        } else if (readCount == 2) {
                            if (!lastCard.equals(statusText)) {
                                lastCard = statusText;
                                resultText = "请检查答题卡拍摄质量...";
                                readCount = 1;
                            } else {
                                readCount = 0;
                                // When cards carry an id, the first blockCount bracket pairs are
                                // the id and the rest are the answers. "[0][1][2][A][BC]" with
                                // blockCount 3 gives headSection "[0][1][2]", tms "[A][BC]" and
                                // studentId "012", which is stripped to "12".
                                if (blockCount > 0) {
                                    studentId = "";
                                    int mm = 0;
                                    for (int i = 0; i < lastCard.length(); i++) {
                                        if (lastCard.charAt(i) == ']') {
                                            mm++;
                                            if (mm == blockCount) {
                                                headSection = lastCard.substring(0, i + 1);
                                                tms = lastCard.substring(i + 1);

                                                for (int k = 0; k < blockCount; k++) {
                                                    studentId += extractBracketField(k + 1, headSection);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    studentId = stripLeadingZeros(studentId);
                                    // With readId above zero reading stays on, and the same id
                                    // read twice in a row is rejected rather than saved again.
                                    if (readId > 0) {
                                        if (studentId.equals(lastStudentId)) {
                                            resultText = "已读取当前答题卡，请换一张!";
                                        } else {
                                            float cResult = computeScore(tms);
                                            resultText = String.valueOf(cResult);
                                            playScore(cResult);
                                            lastStudentId = studentId;
                                            String cUuId = UUID.randomUUID().toString();
                                            saveRecord(studentId, lookupName(studentId), cResult, tms, cUuId);
                                        }

                                    } else {
                                        // With readId zero or less, one card is graded and saved
                                        // with empty id and name, then reading stops.
                                        float cResult = computeScore(tms);
                                        resultText = String.valueOf(cResult);
                                        playScore(cResult);
                                        String cUuId = UUID.randomUUID().toString();
                                        saveRecord("", "", cResult, tms, cUuId);
                                        reading = false;
                                        readCount = 0;
                                        headSection = "";
                                        tms = "";
                                    }
                                } else {
                                    // Without id fields, the whole read is graded and saved with
                                    // empty id and name, and reading stops after each card.
                                    tms = lastCard;
                                    float cResult = computeScore(tms);
                                    resultText = String.valueOf(cResult);
                                    playScore(cResult);
                                    String cUuId = UUID.randomUUID().toString();
                                    saveRecord("", "", cResult, tms, cUuId);
                                    reading = false;
                                    readCount = 0;
                                    headSection = "";
                                    tms = "";
                                }
                            }
                        }
                    } else resultText = statusText;
                    // This pause spaces frame handling on the single executor thread; of the
                    // frames that come meanwhile, only the first waits.
                    SystemClock.sleep(100);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Grading or the button may have cleared reading meanwhile, in which
                            // case the frame is hidden instead of updated.
                            if (reading) {
                                previewFrame.setImageBitmap(bitmap);
                            } else {
                                previewFrame.setVisibility(View.GONE);
                                readButton.setText("开始读卡");
                            }
                            statusView.setText(resultText);
                        }
                    });
                }
            }
        });
    }


    @Override
    public void onCameraError(Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onCameraClosed() {
        Log.i("MainActivity", "onCameraClosed: ");
    }

    /**
     * Sets up the landscape full-screen window and creates the frame executor before the camera,
     * so frames have a thread to run on. It then calls MarrC for the native state and starts the
     * card fields at their empty values. A saved download code triggers the expiry check and a
     * card download right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getSupportActionBar().hide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        executor = Executors.newSingleThreadExecutor();
        setupCamera();

        MarrC();
        readButton = findViewById(R.id.btnRead);
        Button btnSheet = findViewById(R.id.btnSheet);
        resultButton = findViewById(R.id.btnResult);
        statusView = findViewById(R.id.tvPreview);
        statusView.setTextColor(Color.RED);
        previewFrame = findViewById(R.id.ivPreviewFrame);

        previewFrame.setAspectRatio(640, 480);
        previewFrame.setVisibility(View.GONE);
        statusText = "";
        statusView.setText("");

        reading = false;
        readButton.setText("开始读卡");

        dwCode = "";
        itemString = "";
        questionText = "";
        blockCount = -1;
        questionCount = -1;
        scale = 0;
        cardCode = "";
        examNo = "";
        itemCount = "";
        scoreText = "";
        prefs = getSharedPreferences("config", MODE_PRIVATE);
        dwCode = prefs.getString("DWCODE", "");
        userCode = prefs.getString("UCODE", "");
        deviceId = deviceCode();
        // onResume sets this label again after loading the record table.
        if (recordEntries.size() > 0) {
            resultButton.setText("查看成绩*");
        } else {
            resultButton.setText("查看成绩");
        }
        // Only a saved code leads to a download at start; otherwise the user has to enter one
        // through the sheet dialog.
        if (dwCode != "") {
            Calendar myCalendar = Calendar.getInstance();
            int todayYear = myCalendar.get(Calendar.YEAR);
            int todayMonth = myCalendar.get(Calendar.MONTH) + 1;
            int todayDay = myCalendar.get(Calendar.DAY_OF_MONTH);
            String indexYear = "20" + dwCode.substring(0, 2);
            String indexMonth = dwCode.substring(2, 4);
            String indexDay = dwCode.substring(4, 6);
            int iYear = Integer.parseInt(indexYear);
            int iMonth = Integer.parseInt(indexMonth);
            int iDay = Integer.parseInt(indexDay);
            Calendar c = Calendar.getInstance();
            long timestamp = c.getTimeInMillis();
            Calendar tc = Calendar.getInstance();
            tc.set(Calendar.YEAR, iYear);
            tc.set(Calendar.MONTH, iMonth - 1); //月份是从0开始的，-1校正
            tc.set(Calendar.DAY_OF_MONTH, iDay);
            long lt = tc.getTimeInMillis();
            daysLeft = (lt - timestamp) / (1000 * 60 * 60 * 24);
            downloadUrl = dz()+ dwCode + ".txt";
            downloadCardData();
        }

        readId = prefs.getInt("READID", 1);
        pickMode = prefs.getInt("LOUXUAN", 0);
        loadSounds();
        // Reading toggles only when a card is loaded, the code has days left, a key table exists
        // and, for cards with id fields, a roster table exists. Each missing step gets its own
        // toast, but when daysLeft is zero or less the tap does nothing.
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a card there is no download code to read the expiry from.
                if (cardCode.length() == 0) {
                    showToast("请先获取答题卡！");
                    return;
                }
                Calendar myCalendar = Calendar.getInstance();
                int todayYear = myCalendar.get(Calendar.YEAR);
                int todayMonth = myCalendar.get(Calendar.MONTH) + 1;
                int todayDay = myCalendar.get(Calendar.DAY_OF_MONTH);
                // The expiry is recomputed on every tap, so an expired code stops reading without
                // a reload.
                String indexYear = "20" + dwCode.substring(0, 2);
                String indexMonth = dwCode.substring(2, 4);
                String indexDay = dwCode.substring(4, 6);
                int iYear = Integer.parseInt(indexYear);
                int iMonth = Integer.parseInt(indexMonth);
                int iDay = Integer.parseInt(indexDay);
                Calendar c = Calendar.getInstance();
                long timestamp = c.getTimeInMillis();
                Calendar tc = Calendar.getInstance();
                tc.set(Calendar.YEAR, iYear);
                tc.set(Calendar.MONTH, iMonth - 1); //月份是从0开始的，-1校正
                tc.set(Calendar.DAY_OF_MONTH, iDay);
                long lt = tc.getTimeInMillis();
                daysLeft = (lt - timestamp) / (1000 * 60 * 60 * 24);

                if (daysLeft > 0) {
                    if (cardCode.length() > 0) {
                        if (hasKeyTable(keyTable)) {
                            if (blockCount <= 0 || hasNameTable(nameTable)) {
                                // Starting re-reads READID, so a value changed in prefs applies to
                                // this reading session.
                                reading = !reading;
                                if (reading) {
                                    readId = prefs.getInt("READID", 1);
                                    previewFrame.setVisibility(View.VISIBLE);
                                    statusView.setVisibility(View.VISIBLE);
                                    readButton.setText("停止读卡");
                                }
                                if (!reading) {
                                    previewFrame.setVisibility(View.GONE);
                                    statusView.setVisibility(View.GONE);
                                    statusText = "";
                                    statusView.setText(statusText);
                                    readButton.setText("开始读卡");
                                    // The renewal reminder appears only when stopping, and only in
                                    // the last 29 days.
                                    if (daysLeft < 30 && daysLeft > 0) {
                                        showToast("" + daysLeft + " 天后下载码失效，请续费。");
                                    }
                                }
                            } else showToast("请先设置名册！");
                        } else showToast("请先设置答案！");
                    } else showToast("请先获取答题卡！");
                }
            }
        });
    }

    /**
     * Shuts down the frame thread and releases the camera and sound resources before the activity
     * goes away.
     */
    @Override
    protected void onDestroy() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        if (cameraHelper != null) {
            cameraHelper.release();
        }
        if (this.soundPool != null) {
            this.soundPool.release();
        }
        super.onDestroy();
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so the camera starts only once, on the first layout that gives the preview
        // its size.
        cameraPreview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        //申请权限
        if (!hasPermissions(CAMERA_PERMISSIONS)) {
            // Request code 1 is matched in onRequestPermissionsResult, which starts the camera
            // when every permission is granted.
            ActivityCompat.requestPermissions(this, CAMERA_PERMISSIONS, 1);
        } else {
            startCamera();
        }
    }

    /**
     * Stops reading before stopping the camera, so no further frame is graded while paused.
     */
    @Override
    protected void onPause() {
        readButton.setText("开始读卡");
        reading = false;
        previewFrame.setVisibility(View.GONE);
        if (cameraHelper != null) {
            cameraHelper.stop();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            boolean hasAllGranted = true;
            for (int grantResult : grantResults) {
                hasAllGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }
            //如果全选中，那么说明全部权限被授予
            if (hasAllGranted) {
                startCamera();
            } else {
                Toast.makeText(this, "权限被拒绝", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reloads the table names from prefs and the key, roster and record lists. It then resets the
     * two-read state and lastStudentId, so a half-confirmed card or the last id from before the
     * pause is forgotten.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if (cameraHelper != null) {
            cameraHelper.start();
        }
        nameTable = prefs.getString("TBNAME", "");
        if (nameTable.length() > 0) loadNameEntries();
        keyTable = prefs.getString("TBKEY", "");
        if (keyTable.length() > 0) loadKeyEntries();
        recTable = prefs.getString("TBREC", "");
        if (recTable.length() > 0) loadRecords();
        readButton.setText("开始读卡");
        reading = false;
        readCount = 0;
        headSection = "";
        tms = "";
        lastStudentId = "";
        readId = prefs.getInt("READID", 1);
        pickMode = prefs.getInt("LOUXUAN", 0);
        if (recordEntries.size() > 0) {
            resultButton.setText("查看成绩*");
        } else {
            resultButton.setText("查看成绩");
        }
        previewFrame.setVisibility(View.GONE);
    }
}
