/*
 * Tests of reading cards from synthetic camera frames, with the sample card, key and roster
 * prepared first. A record is saved only after two frames in a row read the same, and it goes to
 * recC2401, read here as sid|name|score|tms. The scores below show that questions 1, 2, 3 and 5
 * are each worth 1, question 4 counts nothing, and a partial answer to question 2 earns 0.5.
 */
package com.raldetec.jindaomr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Size;
import android.widget.Button;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadCardTest {
    @Rule
    public TemporaryFolder cards = Driver.cardServer();
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        controller = Driver.startMain();
        main = controller.get();
        Driver.prepareCard(controller);
    }

    /** What the read button sets when it starts reading (the expiry check stands before it). */
    private void startReading() throws Exception {
        Driver.set(main, "reading", true);
        // READID is copied on each call, so a test that changes it must call startReading again
        // for the change to apply.
        main.readId = main.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("READID", 1);
    }

    private boolean reading() throws ReflectiveOperationException {
        return (Boolean) Driver.get(main, "reading");
    }

    private void card(String id, String... answers) throws Exception {
        // Sends the same frame twice, which is the pair of frames that saves a record.
        byte[] frame = Driver.cardFrame(id, answers);
        Driver.frame(main, frame);
        Driver.frame(main, frame);
    }

    private List<String> rows() {
        return Driver.rows(new AnswerDatabaseHelper(main), "SELECT sid, name, score, tms FROM recC2401 ORDER BY id");
    }

    /** A frame of white paper with no card on it. */
    private static byte[] blankFrame() {
        // 640*480*3/2 = 460800 bytes, the NV21 size of a 640x480 frame: 307200 luma bytes and
        // 153600 chroma bytes, all set to 235.
        byte[] blank = new byte[640 * 480 * 3 / 2];
        Arrays.fill(blank, (byte) 235);
        return blank;
    }

    private String status() {
        return main.statusView.getText().toString();
    }

    @Test
    public void twoEqualFramesMakeAScoredSavedCard() throws Exception {
        startReading();

        card("07", "A", "BD", "C", "", "B");

        // The score is 1 for A, 0.5 for the partial BD, 1 for C, 0 for the empty question 4 and 0
        // for the wrong B, giving 2.5; reading stays on afterwards.
        assertEquals("2.5", status());
        assertEquals(List.of("7|张三|2.5|[A][BD][C][][B]"), rows());
        assertTrue(reading());

        // With LOUXUAN 1 a partial answer earns lpt for each of its letters.
        main.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("LOUXUAN", 1).commit();
        Driver.back(controller);
        startReading();
        card("12", "A", "BD", "C", "", "B");
        // With LOUXUAN 1 the partial BD earns 0.5 twice, so the same answers score 3.
        assertEquals("3.0", status());
        assertEquals("12|李四|3|[A][BD][C][][B]", rows().get(1));
    }

    @Test
    public void sameCardAgainOrUnsteadyFramesSaveNothing() throws Exception {
        startReading();
        card("07", "A", "BCD", "C", "", "A");
        assertEquals("4.0", status());

        card("07", "A", "BCD", "C", "", "A");
        assertEquals("已读取当前答题卡，请换一张!", status());

        Driver.frame(main, Driver.cardFrame("12", "A"));
        Driver.frame(main, Driver.cardFrame("12", "B"));
        assertEquals("请检查答题卡拍摄质量...", status());
        assertEquals(1, rows().size());
    }

    @Test
    public void idOutsideTheRosterAndReadingWithoutId() throws Exception {
        startReading();
        card("90", "A", "", "", "", "");
        // An id that is not in the roster is still saved, with 不在名册中 as its name; only question 1
        // is right, so the score is 1.
        assertEquals("90|不在名册中|1|[A][][][][]", rows().get(0));

        main.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("READID", 0).commit();
        startReading();
        card("12", "A", "", "", "", "A");
        // With READID 0 both sid and name are empty, and reading stops after one saved card.
        assertEquals("||2|[A][][][][A]", rows().get(1));
        assertFalse(reading());
        assertEquals("开始读卡", ((Button) main.findViewById(R.id.btnRead)).getText().toString());
    }

    @Test
    public void framesThatComeWhileOneIsHandledAreDropped() throws Exception {
        startReading();
        byte[] blank = blankFrame();
        byte[] card = Driver.cardFrame("07", "A", "BCD", "C", "", "A");

        // Handled one by one, the last two frames would make a saved card.
        main.onPreview(blank, new Size(640, 480));
        for (int i = 0; i < 3; i++) {
            main.onPreview(card, new Size(640, 480));
        }
        Driver.frame(main, blank);

        assertTrue(rows().isEmpty());
    }

    @Test
    public void frameWithoutCardShowsTheReadersMessage() throws Exception {
        startReading();

        byte[] blank = blankFrame();
        Driver.frame(main, blank);

        assertEquals("未找到答题卡", status());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void readerGivesEmptyBracketsAndEveryMark() throws Exception {
        startReading();

        Driver.frame(main, Driver.cardFrame(" 7", "AC", "", "D"));
        // There are two id brackets and then one per question: the blank first digit gives [], and
        // each absent answer after question 3 gives [].
        assertEquals("[][7][AC][][D][][]", main.statusText);

        Driver.frame(main, Driver.cardFrame(" 7", "AC", "", "D"));
        // The unreadable digit is saved as #, and AC and D are both wrong, so the score is 0.
        assertEquals("#7|不在名册中|0|[AC][][D][][]", rows().get(0));
    }

    @Test
    public void readButtonIsGatedByTheCodesExpiry() throws Exception {
        Driver.click(main, "开始读卡");
        assertFalse(reading());

        Driver.click(main, "获取答题卡");
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        Driver.click(main, "开始读卡");
        assertFalse(reading());
        assertEquals("请先获取答题卡！", ShadowToast.getTextOfLatestToast());
    }
}
