package com.raldetec.jindaomr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import stubs.CardServer;

/**
 * Drives the app as a user would: the main screen, its buttons and dialogs, the card server and
 * camera frames.
 */
final class Driver {
    /** The sample card's download code; its date, 2024-01-01, has passed. */
    static final String SAMPLE_CODE = "2401010001" + "ABCD1234";

    private Driver() {
    }

    /** A rule that runs the card server that dz() was built with on a copy of stubs/cards. */
    static TemporaryFolder cardServer() {
        return new TemporaryFolder() {
            private HttpServer server;

            @Override
            protected void before() throws Throwable {
                super.before();
                Files.copy(Paths.get("stubs/cards/2401010001.txt"), getRoot().toPath().resolve("2401010001.txt"));
                server = CardServer.start(new URL(System.getProperty("card.server")).getPort(), getRoot().toPath());
            }

            @Override
            protected void after() {
                server.stop(0);
                super.after();
            }
        };
    }

    /** The rows that the query gives, their columns joined by '|'. */
    static List<String> rows(SQLiteOpenHelper helper, String sql) {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder(cursor.getString(0));
            for (int i = 1; i < cursor.getColumnCount(); i++) {
                row.append('|').append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        db.close();
        return rows;
    }

    /** MainActivity started with the camera permission and one camera, its preview ready. */
    static ActivityController<MainActivity> startMain() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for 10 s at most; whether it holds. */
    static boolean poll(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        return condition.getAsBoolean();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", poll(condition));
    }

    /** Hands the preview its SurfaceTexture, as the host does once the view is drawn. */
    static void previewReady(MainActivity main) {
        main.cameraPreview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
    }

    /** How many of the main screen's log lines start so. */
    static long logCount(String start) {
        return ShadowLog.getLogsForTag("MainActivity").stream().filter(log -> log.msg.startsWith(start)).count();
    }

    static View find(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.removeIf(view -> !((TextView) view).getText().toString().equals(text));
        assertEquals(text, 1, views.size());
        return views.get(0);
    }

    static void click(Activity activity, String text) {
        find(activity, text).performClick();
        idle();
    }

    /** Types a code into the code dialog of 获取答题卡 and confirms it. */
    static void enterCode(MainActivity main, String code) {
        click(main, "获取答题卡");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt)).setText(code);
        dialog.findViewById(R.id.confirm).performClick();
        idle();
    }

    /** Fetches the sample card through the code dialog and waits for its download. */
    static void fetchSample(MainActivity main) throws InterruptedException {
        enterCode(main, SAMPLE_CODE);
        waitFor(() -> main.cardCode.equals("C2401"));
    }

    /** Clicks the view of that id in row position of a list. */
    static void clickRow(RecyclerView list, int position, int id) {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
        idle();
    }

    /** Confirms the androidx dialog shown last. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The sample card fetched, its key set through the tables that 设置答案 made (A, BCD, C, none,
     * A; 0.5 a right letter of a partial answer) and a roster through those of 设置名册.
     */
    static void prepareCard(ActivityController<MainActivity> controller) throws InterruptedException {
        MainActivity main = controller.get();
        fetchSample(main);
        click(main, "设置答案");
        click(main, "设置名册");
        String[] keys = {"A", "BCD", "C", "", "A"};
        SQLiteDatabase keyDb = new KeyDatabaseHelper(main).getWritableDatabase();
        for (int q = 0; q < keys.length; q++) {
            keyDb.execSQL("UPDATE keyC2401 SET mykey = ?, lpt = 0.5 WHERE tmname = ?", new Object[]{keys[q], "第" + (q + 1) + "题"});
        }
        keyDb.close();
        SQLiteDatabase nameDb = new NameDatabaseHelper(main).getWritableDatabase();
        nameDb.execSQL("INSERT INTO nameC2401 (sid, name) VALUES (?, ?), (?, ?), (?, ?)", new Object[]{"7", "张三", "12", "李四", "13", "王五"});
        nameDb.close();
        back(controller);
    }

    /**
     * Three records of the prepared card put into rec<card> the way MainActivity.saveRecord does:
     * 7 张三 twice, 12 李四 once; 13 王五 has none.
     */
    static void saveRecords(MainActivity main) {
        Object[][] records = {
                {"7", "张三", 4.0f, "[A][BCD][C][][A]", "u1"},
                {"12", "李四", 2.5f, "[A][BD][B][][A]", "u2"},
                {"7", "张三", 2.0f, "[B][BCD][B][][A]", "u3"}};
        for (Object[] record : records) {
            main.saveRecord((String) record[0], (String) record[1], (Float) record[2], (String) record[3], (String) record[4]);
        }
    }

    /** The texts of the view of that id in each row of a list. */
    static List<String> column(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Starts the activity that the last click started. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Back on the main screen after another one: MainActivity pauses and resumes. */
    static void back(ActivityController<MainActivity> main) {
        main.pause().resume();
        idle();
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A private field of the app's own code. */
    static Object get(Object owner, String name) throws ReflectiveOperationException {
        return field(owner, name).get(owner);
    }

    /** Sets a private field of the app's own code, as that code would. */
    static void set(Object owner, String name, Object value) throws ReflectiveOperationException {
        field(owner, name).set(owner, value);
    }

    /** Hands a 640x480 frame to onPreview as the camera does, and waits until it is handled. */
    static void frame(MainActivity main, byte[] nv21) throws Exception {
        main.onPreview(nv21, new Size(640, 480));
        ((ExecutorService) get(main, "executor")).submit(() -> { }).get();
        idle();
    }

    /**
     * An NV21 frame of the sample card on white paper: the frame's outer corners at (40, 30) and
     * (600, 450), a black mark in each corner, and the bubbles of the ID digits and the answers
     * filled ("" or ' ' leaves one blank).
     */
    static byte[] cardFrame(String id, String... answers) {
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, 0, 640 * 480, (byte) 235);
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 128);
        int[][] marks = {{40, 30}, {576, 30}, {40, 426}, {576, 426}};
        for (int[] mark : marks) {
            fill(nv21, mark[0], mark[1], mark[0] + 24, mark[1] + 24);
        }
        for (int d = 0; d < id.length(); d++) {
            if (id.charAt(d) != ' ') {
                bubble(nv21, 100 + d * 100, 150 + (id.charAt(d) - '0') * 80);
            }
        }
        for (int q = 0; q < answers.length; q++) {
            for (char option : answers[q].toCharArray()) {
                bubble(nv21, 400 + (option - 'A') * 120, 150 + q * 150);
            }
        }
        return nv21;
    }

    /** A filled bubble at (x, y) thousandths of the card frame. */
    private static void bubble(byte[] nv21, int x, int y) {
        int px = 40 + x * 560 / 1000;
        int py = 30 + y * 420 / 1000;
        fill(nv21, px - 7, py - 7, px + 8, py + 8);
    }

    private static void fill(byte[] nv21, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            Arrays.fill(nv21, y * 640 + left, y * 640 + right, (byte) 16);
        }
    }
}
