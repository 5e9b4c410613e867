/*
 * Tests of the roster screen for the sample card. setUp fetches the card and opens NameActivity
 * from the main menu, and add fills in the 添加 dialog. roster reads the nameC2401 table as
 * sid|name, which is a different order from the list on screen.
 */
package com.raldetec.jindaomr;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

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
public class NameActivityTest {
    @Rule
    public TemporaryFolder cards = Driver.cardServer();
    private NameActivity names;

    @Before
    public void setUp() throws Exception {
        MainActivity main = Driver.startMain().get();
        Driver.fetchSample(main);
        Driver.click(main, "设置名册");
        names = Driver.next(main, NameActivity.class);
    }

    private void add(String id, String name) {
        Driver.click(names, "添加");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtid)).setText(id);
        ((EditText) dialog.findViewById(R.id.edtname)).setText(name);
        Driver.confirm();
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) names.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private List<String> roster() {
        // ORDER BY id gives insertion order, so pasted rows follow the rows added by hand.
        return Driver.rows(new NameDatabaseHelper(names), "SELECT sid, name FROM nameC2401 ORDER BY id");
    }

    @Test
    public void studentsAreAddedOneByOneAndPasted() {
        assertEquals("考生名册(共0条记录)", names.getTitle().toString());

        // 007 is stored as 7, so the later 7 counts as a duplicate and is refused.
        add("007", "张三");
        add("7", "重名");
        assertEquals("准考证号重复!", ShadowToast.getTextOfLatestToast());

        // A line may hold an id alone or an id with an empty name; a spreadsheet copy ends with a
        // line break.
        clipboard().setPrimaryClip(ClipData.newPlainText("", "0012 李四\r\n13\t王五\r\n7 张三\r\n14\r\n15\t\r\n"));
        Driver.click(names, "粘贴");

        assertEquals("4 条记录被插入。", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("7|张三", "12|李四", "13|王五", "14|", "15|"), roster());
        assertEquals("考生名册(共5条记录)", names.getTitle().toString());
        // A successful paste empties the clipboard, so the next paste only shows a toast.
        assertEquals("", clipboard().getPrimaryClip().getItemAt(0).getText().toString());

        Driver.click(names, "粘贴");
        assertEquals("剪切板为空！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsAreEditedDeletedAndAllDeleted() {
        add("7", "张三");
        add("12", "李四");
        add("13", "王五");
        // The list is sorted by sid as text: 12, 13, 7.
        RecyclerView list = names.findViewById(R.id.Key_rlv);

        // Row 1 is 13 and row 0 is 12, so 王五 becomes 李小四 and 李四 is deleted.
        Driver.clickRow(list, 1, R.id.modify_btn);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtname)).setText("李小四");
        Driver.confirm();
        Driver.clickRow(list, 0, R.id.delete_btn);
        Driver.confirm();

        assertEquals(List.of("7|张三", "13|李小四"), roster());

        // All rows are removed here without a confirm step.
        Driver.click(names, "全部删除");
        assertEquals(List.of(), roster());
        assertEquals("考生名册(共0条记录)", names.getTitle().toString());
    }
}
