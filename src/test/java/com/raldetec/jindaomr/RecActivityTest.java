/*
 * Tests of the results screen on three seeded records for card C2401: u1 is 7 张三 4.0, u2 is 12 李四
 * 2.5 and u3 is 7 张三 2.0. They cover sorting, CSV sharing through a chooser, the roster students
 * with no record, the answer detail, regrading against the current key, and deletion. stored()
 * reads recC2401 as s_uuid|score in insertion order, while the list shows the current sort.
 */
package com.raldetec.jindaomr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecActivityTest {
    @Rule
    public TemporaryFolder cards = Driver.cardServer();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        ActivityController<MainActivity> controller = Driver.startMain();
        main = controller.get();
        Driver.prepareCard(controller);
        Driver.saveRecords(main);
    }

    private RecActivity openResults() {
        Driver.click(main, "查看成绩");
        return Driver.next(main, RecActivity.class);
    }

    private static RecyclerView list(RecActivity results) {
        return results.findViewById(R.id.Rec_rlv);
    }

    private List<String> stored() {
        return Driver.rows(new AnswerDatabaseHelper(main), "SELECT s_uuid, score FROM recC2401 ORDER BY id");
    }

    private static CharSequence message(Dialog dialog) {
        // android.R.id.message is the message view of a standard alert dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText();
    }

    /** Shares in the style of that item and reads back the file that the chooser offers. */
    private static String share(RecActivity results, int style) throws Exception {
        Driver.click(results, "分享");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the export style by its position and then confirms. The chooser wraps the send
        // intent whose EXTRA_STREAM is the exported file.
        dialog.getListView().performItemClick(null, style, style);
        Driver.confirm();
        Intent chooser = shadowOf(results).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.raldetec.jindaomr.fileProvider/files/scores.csv", uri.toString());
        try (InputStream in = results.getContentResolver().openInputStream(uri)) {
            // The file is decoded as GBK, and its Chinese headers are compared in that charset.
            return new String(in.readAllBytes(), Charset.forName("GBK"));
        }
    }

    @Test
    public void resultsAreListedSortedAndShared() throws Exception {
        RecActivity results = openResults();
        assertEquals("查看成绩(共3条记录)", results.getTitle().toString());
        // Before any sort, the list keeps record order.
        assertEquals(List.of("张三", "李四", "张三"), Driver.column(list(results), R.id.name_tv));

        Driver.click(results, "按考号");
        // A second click on the same button reverses the order.
        assertEquals(List.of("12", "7", "7"), Driver.column(list(results), R.id.sid_tv));
        Driver.click(results, "按考号");
        assertEquals(List.of("7", "7", "12"), Driver.column(list(results), R.id.sid_tv));
        Driver.click(results, "按分数");
        assertEquals(List.of("2.0", "2.5", "4.0"), Driver.column(list(results), R.id.score_tv));
        Driver.click(results, "按分数");
        assertEquals(List.of("4.0", "2.5", "2.0"), Driver.column(list(results), R.id.score_tv));

        // In list order; an empty key leaves its cell blank.
        assertEquals("准考证号,姓名,得分,第1题,第2题,第3题,第4题,第5题\n"
                + "7,张三,4.0,A,BCD,C,,A\n12,李四,2.5,A,BD(BCD),B(C),,A\n7,张三,2.0,B(A),BCD,B(C),,A", share(results, 0));
        // Style 1 writes points per question, so 李四's row is 1.0+0.5+0.0+1.0 = 2.5.
        assertEquals("准考证号,姓名,得分,第1题,第2题,第3题,第4题,第5题\n"
                + "7,张三,4.0,1.0,1.0,1.0,,1.0\n12,李四,2.5,1.0,0.5,0.0,,1.0\n7,张三,2.0,0.0,1.0,0.0,,1.0", share(results, 1));
    }

    @Test
    public void missingStudentsAndAnswerDetail() {
        RecActivity results = openResults();

        Driver.click(results, "未交名单");
        Dialog missing = ShadowDialog.getLatestDialog();
        assertEquals("未交名单", ((TextView) missing.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The roster holds 7, 12 and 13, and only 13 has no record.
        assertEquals("13 王五\t", message(missing).toString());

        Driver.clickRow(list(results), 1, R.id.detail_btn);
        CharSequence detail = message(ShadowDialog.getLatestDialog());
        // Question 4, whose key is empty, is left out, and the two wrong answers are the two red
        // spans.
        assertEquals("第1题.A \t第2题.BD(BCD) \t第3题.B(C) \t第5题.A \t", detail.toString());
        ForegroundColorSpan[] red = ((Spanned) detail).getSpans(0, detail.length(), ForegroundColorSpan.class);
        assertEquals(2, red.length);
        assertEquals(0xFFFF0000, red[0].getForegroundColor());
    }

    @Test
    public void regradeUsesTheCurrentKey() {
        SQLiteDatabase keyDb = new KeyDatabaseHelper(main).getWritableDatabase();
        keyDb.execSQL("UPDATE keyC2401 SET mykey = ? WHERE tmname = ?", new Object[]{"B", "第1题"});
        keyDb.close();
        // A record with no bracket for the last question earns nothing for it.
        main.saveRecord("13", "王五", 0f, "[B][BCD][C][]", "u4");
        RecActivity results = openResults();

        Driver.click(results, "重新计分");

        // With question 1's key now B, u1 and u2 lose 1 for A (4 to 3, 2.5 to 1.5), u3 gains 1 for
        // B (2 to 3), and u4 scores B, BCD and C for 3.
        assertEquals(List.of("u1|3", "u2|1.5", "u3|3", "u4|3"), stored());
        assertEquals(List.of("3.0", "1.5", "3.0", "3.0"), Driver.column(list(results), R.id.score_tv));
    }

    @Test
    public void recordsAreDeletedOneOrAll() {
        RecActivity results = openResults();

        // Deletes u1, the top row, after the confirm step.
        Driver.clickRow(list(results), 0, R.id.delete_btn);
        Driver.confirm();
        assertEquals(List.of("u2|2.5", "u3|2"), stored());
        assertEquals(List.of("12", "7"), Driver.column(list(results), R.id.sid_tv));

        Driver.click(results, "全部删除");
        // Deleting all asks for confirmation first.
        assertTrue(message(ShadowDialog.getLatestDialog()).toString().contains("全部删除"));
        Driver.confirm();
        assertEquals(List.of(), stored());
    }
}
