/*
 * Robolectric tests of the per-question statistics screen behind 查看选项, the results list behind
 * 查看成绩 and the usage guide, all driven from a running MainActivity through Driver. Each test gets
 * its own card server and a MainActivity with one camera. Most fetch the sample card, set its keys
 * and roster, and save three records before opening the screen under test.
 */
package com.raldetec.jindaomr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    /**
     * Runs a new card server for each test, on its own copy of the card files.
     */
    @Rule
    public TemporaryFolder cards = Driver.cardServer();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        controller = Driver.startMain();
        main = controller.get();
    }

    /**
     * The activity is built from the intent that the click recorded, not started by the click
     * itself.
     */
    private DetailActivity openDetail() {
        Driver.click(main, "查看选项");
        return Driver.next(main, DetailActivity.class);
    }

    private static List<String> column(DetailActivity detail, int id) {
        RecyclerView list = detail.findViewById(R.id.Detail_rlv);
        return Driver.column(list, id);
    }

    @Test
    public void statisticsPerQuestionSortedAndExported() throws Exception {
        Driver.prepareCard(controller);
        Driver.saveRecords(main);
        DetailActivity detail = openDetail();

        // Per question, the share of the three records that match the key, truncated to one
        // decimal: two of three is 66.6%, not 66.7%. Question 4 has no key and shows 0.0%.
        assertEquals(List.of("66.6%", "66.6%", "33.3%", "0.0%", "100.0%"), column(detail, R.id.zql_tv));
        assertEquals("A=2 B=1 C=0 D=0", column(detail, R.id.result_tv).get(0));
        assertEquals("A=0 B=3 C=2 D=3", column(detail, R.id.result_tv).get(1));

        Driver.click(detail, "按正确率");
        // The first click sorts by rate, highest first; questions 1 and 2 tie at 66.6% and keep
        // their number order.
        assertEquals(List.of("第5题", "第1题", "第2题", "第3题", "第4题"), column(detail, R.id.tmname_tv));
        Driver.click(detail, "按正确率");
        // The second click reverses to lowest first, and the tie still lists question 1 before
        // question 2.
        assertEquals(List.of("第4题", "第3题", "第1题", "第2题", "第5题"), column(detail, R.id.tmname_tv));

        // The export comes out as a chooser that wraps a send intent; the CSV is read from its
        // stream URI as GBK.
        Driver.click(detail, "导出");
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = detail.getContentResolver().openInputStream(uri)) {
            // In list order; a question without a key is left out.
            assertEquals("题号,答案,分值,正确率,选项详情\n第3题,C,1.0,33.3%,A=0 B=2 C=1 D=0\n"
                    + "第1题,A,1.0,66.6%,A=2 B=1 C=0 D=0\n第2题,BCD,1.0,66.6%,A=0 B=3 C=2 D=3\n第5题,A,1.0,100.0%,A=3 B=0 C=0 D=0",
                    new String(in.readAllBytes(), Charset.forName("GBK")));
        }

        Driver.click(detail, "按题号");
        // 按题号 puts the rows back in question order.
        assertEquals(List.of("第1题", "第2题", "第3题", "第4题", "第5题"), column(detail, R.id.tmname_tv));
    }

    @Test
    public void percentCheckboxShowsShares() throws Exception {
        Driver.prepareCard(controller);
        Driver.saveRecords(main);
        DetailActivity detail = openDetail();

        Driver.click(detail, "百分比");
        // Counts become shares of the three records, and the checkbox state is stored as BAIFENBI
        // = 1.
        assertEquals("A=66.6% B=33.3% C=0.0% D=0.0%", column(detail, R.id.result_tv).get(0));
        assertEquals(1, main.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("BAIFENBI", 0));

        Driver.click(detail, "百分比");
        assertEquals("A=2 B=1 C=0 D=0", column(detail, R.id.result_tv).get(0));
    }

    @Test
    public void noRecordsLeaveTheRatesEmptyAndNoCardOpensNothing() throws Exception {
        // Without a fetched card, both buttons only show a toast and open nothing.
        Driver.click(main, "查看成绩");
        assertEquals("请先获取答题卡！", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        Driver.click(main, "查看选项");
        assertEquals("请先获取答题卡！", ShadowToast.getTextOfLatestToast());

        Driver.prepareCard(controller);
        DetailActivity detail = openDetail();
        // With the card but no records, every question shows an empty rate and empty option
        // counts.
        assertEquals(List.of("", "", "", "", ""), column(detail, R.id.zql_tv));
        assertEquals(List.of("", "", "", "", ""), column(detail, R.id.result_tv));
    }

    /** A card without ID digits is read and listed though 设置名册 was never opened. */
    @Test
    public void resultsOpenWithoutARoster() throws Exception {
        Charset gbk = Charset.forName("GBK");
        // The sample card file is copied under the next code with its first two lines replaced and
        // twelve lines removed.
        List<String> lines = Files.readAllLines(Paths.get("stubs/cards/2401010001.txt"), gbk);
        lines.set(0, "C2402");
        lines.set(1, "0");
        lines.subList(4, 16).clear();
        Files.write(cards.getRoot().toPath().resolve("2401010002.txt"), lines, gbk);
        Driver.enterCode(main, "2401010002ABCD1234");
        Driver.waitFor(() -> main.cardCode.equals("C2402"));
        Driver.click(main, "设置答案");
        SQLiteDatabase keyDb = new KeyDatabaseHelper(main).getWritableDatabase();
        // Every question's key is set to A.
        keyDb.execSQL("UPDATE keyC2402 SET mykey = ?", new Object[]{"A"});
        keyDb.close();
        Driver.back(controller);

        // Sets the flag directly so that frames are read without going through the screen.
        Driver.set(main, "reading", true);
        Driver.frame(main, Driver.cardFrame("", "A", "A", "B"));
        // The same sheet is read twice, and the list shows a single record scoring 2.0.
        Driver.frame(main, Driver.cardFrame("", "A", "A", "B"));

        Driver.click(main, "查看成绩");
        RecyclerView list = Driver.next(main, RecActivity.class).findViewById(R.id.Rec_rlv);
        assertEquals(List.of("2.0"), Driver.column(list, R.id.score_tv));
    }

    /** 查看成绩 and 查看选项 open right after the card is fetched, before 设置答案. */
    @Test
    public void resultsAndStatisticsOpenBeforeTheKeyIsSet() throws Exception {
        Driver.fetchSample(main);

        // Before any key is set, the statistics list is empty and the results title counts zero
        // records.
        assertEquals(List.of(), column(openDetail(), R.id.tmname_tv));
        Driver.click(main, "查看成绩");
        assertEquals("查看成绩(共0条记录)", Driver.next(main, RecActivity.class).getTitle().toString());
    }

    @Test
    public void usageGuideLoadsAndUpCloses() {
        Driver.click(main, "使用指南");
        webviewActivity guide = Driver.next(main, webviewActivity.class);

        assertEquals("使用指南", guide.getTitle().toString());
        WebView webView = guide.findViewById(R.id.webView);
        assertEquals("http://www.guide-site.example/an/index.html", shadowOf(webView).getLastLoadedUrl());

        // The toolbar's up button finishes the guide.
        shadowOf(guide).clickMenuItem(android.R.id.home);
        assertTrue(guide.isFinishing());
    }
}
