/*
 * Tests of KeyActivity, where each question of the fetched card gets its answer and its full and
 * partial points. Each test first fetches the sample card and opens the screen from the main menu.
 * It changes rows through a row's 修改 dialog and then reads the keyC2401 table straight from
 * KeyDatabaseHelper as tmname|mykey|zpt|lpt. The checkboxes are checked through the values they
 * write to the config preferences.
 */
package com.raldetec.jindaomr;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyActivityTest {
    @Rule
    public TemporaryFolder cards = Driver.cardServer();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = Driver.startMain().get();
    }

    private KeyActivity openKeys() {
        Driver.click(main, "设置答案");
        return Driver.next(main, KeyActivity.class);
    }

    /** Edits a key row through its 修改 dialog. */
    private static void edit(KeyActivity keys, int row, String key, String zpt, String lpt) {
        Driver.clickRow(keys.findViewById(R.id.Key_rlv), row, R.id.modify_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtKEY)).setText(key);
        ((EditText) dialog.findViewById(R.id.edtZPT)).setText(zpt);
        ((EditText) dialog.findViewById(R.id.edtLPT)).setText(lpt);
        Driver.confirm();
    }

    private List<String> keyRows() {
        // The table name carries the card code C2401, and ORDER BY id keeps the rows in question
        // order.
        return Driver.rows(new KeyDatabaseHelper(main), "SELECT tmname, mykey, zpt, lpt FROM keyC2401 ORDER BY id");
    }

    @Test
    public void keyIsSetRowByRowAndSeededOncePerCard() throws Exception {
        Driver.fetchSample(main);
        KeyActivity keys = openKeys();
        assertEquals("设置答案分值", keys.getTitle().toString());
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, keys.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Opening the screen seeds one row per question of the five-question card, with no answer,
        // zpt 1 and lpt 0.
        assertEquals(List.of("第1题||1|0", "第2题||1|0", "第3题||1|0", "第4题||1|0", "第5题||1|0"), keyRows());

        // 顺延 is on at first: the rows after the edited one take its points too.
        edit(keys, 1, " bd ", "2", "0.5");

        // " bd " is stored trimmed and upper-cased as BD. Row 2's points of 2 and 0.5 spread
        // forward to rows 3 to 5 but not back to row 1, and the answer itself does not spread.
        assertEquals(List.of("第1题||1|0", "第2题|BD|2|0.5", "第3题||2|0.5", "第4题||2|0.5", "第5题||2|0.5"), keyRows());
        RecyclerView list = keys.findViewById(R.id.Key_rlv);
        assertEquals("BD", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.key_tv)).getText().toString());

        // A score that is not a number changes nothing.
        edit(keys, 0, "A", "", "1");
        assertEquals("分值不正确！", ShadowToast.getTextOfLatestToast());
        assertEquals("第1题||1|0", keyRows().get(0));

        // Reopening keeps the edited row and still has five rows, so seeding does not add rows a
        // second time.
        keys.finish();
        openKeys();
        assertEquals("第2题|BD|2|0.5", keyRows().get(1));
        assertEquals(5, keyRows().size());
    }

    @Test
    public void checkboxesStoreTheSettings() throws Exception {
        Driver.fetchSample(main);
        KeyActivity keys = openKeys();
        SharedPreferences config = main.getSharedPreferences("config", Context.MODE_PRIVATE);
        CheckBox readId = keys.findViewById(R.id.readid_chk);
        CheckBox louxuan = keys.findViewById(R.id.louxuan_chk);
        CheckBox shunyan = keys.findViewById(R.id.shunyan_chk);
        assertEquals(View.VISIBLE, readId.getVisibility());

        readId.performClick();
        louxuan.performClick();
        shunyan.performClick();

        // Each click toggles a box and stores 0 or 1; these values show that READID and SHUNYAN
        // start checked and LOUXUAN starts unchecked.
        assertEquals(0, config.getInt("READID", -1));
        assertEquals(1, config.getInt("LOUXUAN", -1));
        assertEquals(0, config.getInt("SHUNYAN", -1));
        // 顺延 off: only the edited row changes.
        edit(keys, 1, "c", "3", "1");
        assertEquals(List.of("第1题||1|0", "第2题|C|3|1", "第3题||1|0"), keyRows().subList(0, 3));
    }

    @Test
    public void keyAndRosterNeedACard() {
        Driver.click(main, "设置答案");
        assertEquals("请先获取答题卡！", ShadowToast.getTextOfLatestToast());
        // The toast is cleared so that the second assertion cannot pass on the first toast.
        ShadowToast.reset();
        Driver.click(main, "设置名册");
        assertEquals("请先获取答题卡！", ShadowToast.getTextOfLatestToast());
    }
}
