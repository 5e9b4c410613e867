/*
 * Robolectric tests of fetching an answer card with an 18-character download code, whose first ten
 * characters are saved as DWCODE and last eight as UCODE. The code comes from the 获取答题卡 dialog or,
 * at start-up, from those saved preferences. The activity then downloads the card named by DWCODE
 * from the folder the cards rule serves and reports it in statusView. writeCard adds GBK card
 * files to that folder so a test can serve malformed or empty card data, and the tests wait on
 * activity fields because the download finishes later.
 */
package com.raldetec.jindaomr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class GetCardTest {
    @Rule
    public TemporaryFolder cards = Driver.cardServer();

    /**
     * Opens the same preferences file that MainActivity writes, from the application, so the tests
     * can seed it and read it back.
     */
    private static SharedPreferences config() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    private void writeCard(String dwCode, String text) throws Exception {
        // The file is named by the ten-digit DWCODE, so entering that code plus any eight
        // characters fetches this file, as the test of bad card data does.
        Path card = cards.getRoot().toPath().resolve(dwCode + ".txt");
        Files.write(card, text.getBytes(Charset.forName("GBK")));
    }

    @Test
    public void downloadCodeFetchesTheCard() throws Exception {
        MainActivity main = Driver.startMain().get();

        Driver.click(main, "获取答题卡");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("用户编码：" + main.deviceCode(), ((TextView) dialog.findViewById(R.id.edtcode)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edt)).setText(Driver.SAMPLE_CODE);
        dialog.findViewById(R.id.confirm).performClick();
        // This status is set as soon as the dialog is confirmed, before the download ends, which
        // is why the test then waits for cardCode.
        assertEquals("下载中...", main.statusView.getText().toString());
        Driver.waitFor(() -> main.cardCode.equals("C2401"));

        String status = main.statusView.getText().toString();
        assertTrue(status, status.contains("答题卡编码：C2401\n2 位准考证号\n5 道题目\n剩余-"));
        // The remaining-days figure carries a minus sign and one or more digits, followed by 天 at
        // the very end.
        assertTrue(status, status.matches("(?s).*剩余-\\d+天\n"));
        assertEquals("2401010001", config().getString("DWCODE", ""));
        assertEquals("ABCD1234", config().getString("UCODE", ""));
        assertEquals("第1题\n第2题\n第3题\n第4题\n第5题", main.questionText);
        assertEquals(2, main.blockCount);
        assertEquals(5, main.questionCount);
        assertEquals(1f, main.scale, 0f);
    }

    @Test
    public void savedCodeIsFetchedAgainOnStart() throws Exception {
        config().edit().putString("DWCODE", "2401010001").putString("UCODE", "ABCD1234").commit();

        MainActivity main = Driver.startMain().get();

        Driver.waitFor(() -> main.cardCode.equals("C2401"));
        assertTrue(main.statusView.getText().toString().contains("5 道题目"));
    }

    @Test
    public void codeOfWrongLengthIsRefused() {
        MainActivity main = Driver.startMain().get();

        // The code is one character short of the sample code, so it is refused with a toast before
        // anything is downloaded or saved.
        Driver.enterCode(main, Driver.SAMPLE_CODE.substring(1));

        assertEquals("下载码不正确！", ShadowToast.getTextOfLatestToast());
        assertEquals("", main.statusView.getText().toString());
        assertEquals("", config().getString("DWCODE", ""));
    }

    @Test
    public void unreadableOrMissingCardDataLeavesNoCard() throws Exception {
        // One card's second line is not a number and the other file is empty; each gives a
        // different failure.
        writeCard("2401020002", "C2402\nX\n5\n1\n");
        writeCard("2401030003", "");
        MainActivity main = Driver.startMain().get();

        Driver.enterCode(main, "2401020002ABCD1234");
        Driver.waitFor(() -> main.statusView.getText().toString().contains("获取答题卡格式数据失败，检查网络！"));
        assertEquals("", main.cardCode);

        Driver.enterCode(main, "2401030003ABCD1234");
        Driver.waitFor(() -> "未获取到答题卡数据！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", main.cardCode);

        // No card file for the code: the fetch fails and says so.
        Driver.enterCode(main, "2401040004ABCD1234");
        Driver.waitFor(() -> main.statusView.getText().toString().equals("获取答题卡格式数据失败，检查网络！"));
        assertEquals("", main.cardCode);
    }
}
