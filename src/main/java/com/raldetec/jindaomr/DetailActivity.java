/*
 * Shows per-question statistics for one exam. loadData reads question rows from a key table and
 * answer-sheet rows from a record table, both named by intent extras. computeStatistics then works
 * out each question's correct rate and option tallies and binds itemList to the RecyclerView, so
 * it needs loadData to run first. Buttons reload the list in query order, sort it by correct rate,
 * or export it as a GBK CSV shared through a FileProvider. A checkbox saved in shared preferences
 * switches the tallies between counts and percentages.
 */
package com.raldetec.jindaomr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DetailActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Sort direction for the next toggleSort call; false at start, flipped after each sort.
     */
    boolean ascending;
    private Button sortByNumberButton;
    private Button sortByRateButton;
    private Button shareButton;
    private CheckBox percentCheckBox;
    private RecyclerView listView;
    private DetailAdapter adapter;
    /**
     * One row per question, in the order the list is shown.
     */
    private List<DetailRecord> itemList = new ArrayList<>();
    private List<AnswerKey> questionList = new ArrayList<>();
    private List<ExamRecord> answerList = new ArrayList<>();
    String questionTable;
    String answerTable;
    /**
     * Passed to extractCell to work out which line of itemText holds a question's options.
     */
    int idDigits;
    /**
     * Newline-separated text from which extractCell cuts the option list of each question.
     */
    String itemText;
    SharedPreferences prefs;
    /**
     * Greater than 0 shows option tallies as percentages of sheets, otherwise as raw counts.
     */
    int showPercent;

    private void initViews() {
        this.sortByNumberButton = findViewById(R.id.sorttm_btn);
        this.sortByRateButton = findViewById(R.id.sortzql_btn);
        this.shareButton = findViewById(R.id.share_btn);
        this.listView = findViewById(R.id.Detail_rlv);
        this.percentCheckBox = findViewById(R.id.baifenbi_chk);
        this.percentCheckBox.setOnCheckedChangeListener(this);
        this.sortByNumberButton.setOnClickListener(this);
        this.sortByRateButton.setOnClickListener(this);
        this.shareButton.setOnClickListener(this);
    }

    public void computeStatistics() {
        for (int m = 0; m < this.itemList.size(); m++) {
            int n;
            // Item m stands for question m+1, in both itemText and each sheet's bracket groups.
            String key = this.itemList.get(m).getKey();
            // Comma-terminated list of the options of this question
            String options = extractCell(m + 1, this.idDigits, this.itemText);
            // Counting commas gives the option count; e.g. "A,B,C,D," has four options, and any
            // text after the last comma is ignored.
            int optionCount = 0;
            for (n = 0; n < options.length(); n++) {
                if (options.charAt(n) == ',') {
                    optionCount++;
                }
            }
            int[] counts = new int[optionCount];
            for (n = 0; n < optionCount; n++) {
                counts[n] = 0;
            }
            String[] optionNames = new String[optionCount];
            int option = 0;
            int begin = 0;
            for (n = 0; n < options.length(); n++) {
                if (options.charAt(n) == ',') {
                    optionNames[option] = options.substring(begin, n);
                    begin = n + 1;
                    option++;
                }
            }
            // Count how often each option was chosen and how many answers are correct
            int correct = 0;
            for (n = 0; n < this.answerList.size(); n++) {
                // The answer is the sheet's (m+1)-th bracket group: "#" if that group is empty, ""
                // if it is absent.
                String answer = extractBracketed(m + 1, this.answerList.get(n).getAnswer());
                int i;
                for (i = 0; i < optionCount; i++) {
                    // Matching is by substring, so a multiple-choice answer "AC" adds one to both
                    // A and C, at most once per sheet.
                    if (answer.indexOf(optionNames[i]) > -1) {
                        counts[i] = counts[i] + 1;
                    }
                }
                // Only an answer equal to the key as a whole string counts as correct.
                if (key.equals(answer)) {
                    correct++;
                }
            }
            // With no sheets, the division is skipped and the rate is left blank.
            if (this.answerList.size() > 0) {
                float lpt = (float) correct / this.answerList.size();
                this.itemList.get(m).setLpt(lpt);
                String rate = String.valueOf(100.0f * lpt);
                // The rate is cut to one decimal place without rounding: 3 correct of 8 gives lpt
                // 0.375, so "37.5" and then "37.5%".
                this.itemList.get(m).setRate(rate.substring(0, rate.indexOf(".") + 2) + "%");
            } else {
                this.itemList.get(m).setRate("");
            }
            String result = "";
            if (this.answerList.size() > 0) {
                int i = 0;
                while (i < optionCount) {
                    String shown;
                    // In percent mode, 2 picks out of 8 sheets gives 25.0, shown as "25.0%";
                    // entries are joined as "A=2 B=5" with no trailing space.
                    String count = this.showPercent <= 0 ? String.valueOf(counts[i]) : String.valueOf((float) counts[i] / this.answerList.size() * 100.0f);
                    if (this.showPercent > 0) {
                        shown = count.substring(0, count.indexOf(".") + 2) + "%";
                    } else {
                        shown = count;
                    }
                    if (i == optionCount - 1) {
                        result = result + optionNames[i] + "=" + shown;
                    } else {
                        result = result + optionNames[i] + "=" + shown + " ";
                    }
                    i++;
                }
            }
            this.itemList.get(m).setResult(result);
        }
        // A new adapter is set each time so the list shows the updated fields.
        this.adapter = new DetailAdapter(this.itemList, this);
        this.listView.setLayoutManager(new LinearLayoutManager(this));
        this.listView.setAdapter(this.adapter);
    }

    // Returns the text inside the index-th [...] group, "#" if that group is empty
    public String extractBracketed(int index, String answer) {
        int m = 0;
        // Example: for "[A][][BD]", index 3 gives "BD", index 2 gives "#", and index 4 gives ""; a
        // group with no closing bracket also gives "".
        for (int n = 0; n < answer.length(); n++) {
            if (answer.charAt(n) == '[') {
                m++;
                if (m == index) {
                    int p = n + 1;
                    for (n = p; n < answer.length(); n++) {
                        if (answer.charAt(n) == ']') {
                            return n - p > 0 ? answer.substring(p, n) : "#";
                        }
                    }
                    return "";
                }
            }
        }
        return "";
    }

    // Returns the line numbered (idDigits * 6 + question * 6) of the text
    String extractCell(int question, int idDigits, String text) {
        int field = 0;
        int begin = 0;
        // Line k runs from just after the (k-1)-th newline up to the k-th. With idDigits 2 and
        // question 1 the target is 18, so the text between the 17th and 18th newlines is returned;
        // with too few newlines the result is "".
        for (int m = 0; m < text.length(); m++) {
            if (text.charAt(m) == '\n') {
                field++;
                if (field == ((idDigits * 6) + (question * 6)) - 1) {
                    begin = m + 1;
                }
                if (field == ((idDigits * 6) + (question * 6))) {
                    return text.substring(begin, m);
                }
            }
        }
        return "";
    }

    public void loadData() {
        // Clearing first keeps repeated loads from duplicating rows.
        this.questionList.clear();
        this.itemList.clear();
        this.answerList.clear();
        SQLiteDatabase keyDb = new KeyDatabaseHelper(this).getReadableDatabase();
        // An empty table name skips the query and leaves that list empty.
        if (this.questionTable.length() > 0) {
            Cursor keyCursor = keyDb.query(this.questionTable, new String[]{"tmname", "mykey", "zpt", "lpt"}, null, null, null, null, null);
            if (keyCursor.moveToFirst()) {
                do {
                    String tmName = keyCursor.getString(keyCursor.getColumnIndex("tmname"));
                    String key = keyCursor.getString(keyCursor.getColumnIndex("mykey"));
                    float zpt = keyCursor.getFloat(keyCursor.getColumnIndex("zpt"));
                    float lpt = keyCursor.getFloat(keyCursor.getColumnIndex("lpt"));
                    this.questionList.add(new AnswerKey(tmName, key, zpt, lpt));
                    // Each question gets a display row in table order; computeStatistics fills in
                    // its rate and result later.
                    this.itemList.add(new DetailRecord(tmName, key, zpt, 0.0f, "", "me"));
                } while (keyCursor.moveToNext());
            }
            keyCursor.close();
        }
        keyDb.close();
        SQLiteDatabase recordDb = new AnswerDatabaseHelper(this).getReadableDatabase();
        // Each row of the record table becomes one answer sheet used in the tallies.
        if (this.answerTable.length() > 0) {
            Cursor recordCursor = recordDb.query(this.answerTable, new String[]{"sid", "name", "score", "tms", "s_uuid"}, null, null, null, null, null);
            if (recordCursor.moveToFirst()) {
                do {
                    String sid = recordCursor.getString(recordCursor.getColumnIndex("sid"));
                    String name = recordCursor.getString(recordCursor.getColumnIndex("name"));
                    float score = recordCursor.getFloat(recordCursor.getColumnIndex("score"));
                    String tms = recordCursor.getString(recordCursor.getColumnIndex("tms"));
                    String uuid = recordCursor.getString(recordCursor.getColumnIndex("s_uuid"));
                    this.answerList.add(new ExamRecord(sid, name, score, tms, uuid));
                } while (recordCursor.moveToNext());
            }
            recordCursor.close();
        }
        recordDb.close();
    }

    public void exportCsv() {
        String header = "题号,答案,分值,正确率,选项详情";
        try {
            // The file lives in app-private storage and is recreated on each export, so opening it
            // for append below starts from an empty file.
            File file = new File(getFilesDir().getAbsolutePath() + File.separator + "details.csv");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    file.delete();
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Written in GBK, not UTF-8, including the Chinese header line.
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "GBK"));
            bw.write(header);
            bw.newLine();
            for (int i = 0; i < this.itemList.size(); i++) {
                // Questions with an empty key are left out. The newline is skipped only after the
                // final list item.
                if (this.itemList.get(i).getKey().length() > 0) {
                    bw.write(this.itemList.get(i).getTmName() + ',' + this.itemList.get(i).getKey() + ',' + this.itemList.get(i).getZpt() + ',' + this.itemList.get(i).getRate() + ',' + this.itemList.get(i).getResult());
                    if (i < this.itemList.size() - 1) {
                        bw.newLine();
                    }
                }
            }
            bw.close();
            // The authority string must match a FileProvider declared for this app for
            // getUriForFile to succeed.
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.raldetec.jindaomr.fileProvider", file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "题目详情");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("text/comma-separated-values");
            startActivity(Intent.createChooser(shareIntent, "发送到："));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void reloadList() {
        // Re-querying restores the table's original order, undoing any sort, and recomputes
        // statistics.
        loadData();
        computeStatistics();
        this.adapter = new DetailAdapter(this.itemList, this);
        this.listView.setLayoutManager(new LinearLayoutManager(this));
        this.listView.setAdapter(this.adapter);
    }

    public void toggleSort() {
        // When ascending, the lowest correct rate comes first; Collections.sort is stable, so
        // equal rates keep their current order.
        if (this.ascending) {
            Collections.sort(this.itemList, new Comparator<DetailRecord>() {
                @Override
                public int compare(DetailRecord dr1, DetailRecord dr2) {
                    if (dr1.getLpt() > dr2.getLpt()) {
                        return 1;
                    }
                    if (dr1.getLpt() == dr2.getLpt()) {
                        return 0;
                    }
                    return -1;
                }
            });
        } else {
            Collections.sort(this.itemList, new Comparator<DetailRecord>() {
                @Override
                public int compare(DetailRecord dr1, DetailRecord dr2) {
                    if (dr1.getLpt() > dr2.getLpt()) {
                        return -1;
                    }
                    if (dr1.getLpt() == dr2.getLpt()) {
                        return 0;
                    }
                    return 1;
                }
            });
        }
        // Because ascending starts false, the first tap sorts from highest rate to lowest, and
        // each later tap reverses the order.
        this.ascending = !this.ascending;
        this.adapter = new DetailAdapter(this.itemList, this);
        this.listView.setLayoutManager(new LinearLayoutManager(this));
        this.listView.setAdapter(this.adapter);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.baifenbi_chk) {
            int percent = 0;
            SharedPreferences.Editor editor = this.prefs.edit();
            if (isChecked) {
                percent = 1;
            }
            editor.putInt("BAIFENBI", percent);
            this.showPercent = percent;
            // Statistics are rebuilt from the database so the tallies are reformatted; commit
            // saves the choice synchronously.
            loadData();
            computeStatistics();
            editor.commit();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_btn :
                exportCsv();
                break;
            case R.id.sorttm_btn :
                reloadList();
                break;
            case R.id.sortzql_btn :
                toggleSort();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle("查看选项");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initViews();
        Intent intent = getIntent();
        // Key table, record table, idDigits and item text all come from the launching intent.
        this.questionTable = intent.getStringExtra("TBKEY");
        this.answerTable = intent.getStringExtra("TBREC");
        this.idDigits = intent.getIntExtra("NID", 0);
        this.itemText = intent.getStringExtra("STRITEM");
        this.prefs = getSharedPreferences("config", MODE_PRIVATE);
        this.showPercent = this.prefs.getInt("BAIFENBI", 0);
        // setChecked(true) fires onCheckedChanged, because the listener was set in initViews. That
        // runs loadData and computeStatistics once before the calls below; unchecking a box that
        // is already unchecked fires nothing.
        if (this.showPercent > 0) {
            this.percentCheckBox.setChecked(true);
        } else {
            this.percentCheckBox.setChecked(false);
        }
        this.ascending = false;
        loadData();
        computeStatistics();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
