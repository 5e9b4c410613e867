/*
 * Lists exam records with id, name and score, and each row offers a delete dialog and an
 * answer-detail dialog. Deleting removes the record's row from the given table by its uuid through
 * AnswerDatabaseHelper, then removes it from the list. The detail dialog walks questionNames line
 * by line and pulls the matching answer from the record with extractBracket. It compares that
 * answer with the key at the same index in keyItems and builds HTML in which wrong answers are
 * red.
 */
package com.raldetec.jindaomr;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * questionNames holds one question label per line; line n (from 1) is matched to the nth bracket
 * in a record's answer and to keyItems.get(n-1).
 */
public class ScoreAdapter extends RecyclerView.Adapter<ScoreAdapter.ScoreHolder> {
    private List<ExamRecord> records;
    private List<AnswerKey> keyItems;
    private Context context;
    private String tableName;
    private  String questionNames;

    public ScoreAdapter(List<ExamRecord> records, List<AnswerKey> keyItems,Context context,String tableName,String questionNames) {
        this.records=records;
        this.keyItems=keyItems;
        this.context=context;
        this.tableName=tableName;
        this.questionNames=questionNames;

    }


    /**
     * Asks for confirmation, showing the record's id and name; only the confirm button touches the
     * database.
     */
    private void showDeleteDialog(int p) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle("删除提醒");
        builder.setMessage("您确定要删除(" + " " + records.get(p).getSid() +" "+records.get(p).getName() + ") 吗?");
        builder.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {//通过接口创建确定按钮
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SQLiteDatabase db = new AnswerDatabaseHelper(context).getWritableDatabase();
                        // Deletes by s_uuid, so only rows carrying this record's uuid are removed,
                        // whatever their sid.
                        db.delete(tableName, "s_uuid=?", new String[]{records.get(p).getUuid()});
                        db.close();
                        // The database row goes first, then the list entry. The full refresh
                        // rebinds every row, so positions captured in click listeners shift to
                        // match.
                        records.remove(p);
                        notifyDataSetChanged();
                    }
                });
        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {//通过接口创建取消按钮
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.show();

    }

   /**
    * Builds the HTML message by splitting questionNames at each newline; the last label runs to
    * the end of the text.
    */
   private void showAnswerDetail(int p){
       String originAnswer=records.get(p).getAnswer();
       String ss="";
       int start=0;
       int stop=0;
       int a=0;
       String questionName;

        for(int i=0;i< questionNames.length();i++) {
            // Example: for "1\n2\n3", i=1 gives label "1", i=3 gives "2", and i=4, the last index,
            // gives "3", with a counting 1 to 3.
            if ((questionNames.charAt(i) == '\n')||(i==questionNames.length()-1)) {
                stop=i;
                // If the text ends with a newline, that newline is also the last character, so the
                // final label keeps it: "1\n" yields the label "1\n".
                if (i==questionNames.length()-1)
                    questionName=questionNames.substring(start);
                else
                    questionName=questionNames.substring(start,stop);
                start=i+1;
                a++;

                String item=extractBracket(a,originAnswer);  //扫描记录（5,A) (9 '')
                // Throws IndexOutOfBoundsException if questionNames has more lines than keyItems
                // has entries.
                String key=keyItems.get(a-1).getKey();           //标准答案（5,C)  (9   Null)

                // Questions with an empty key are left out of the message.
                if (key.length()>0){
                         // This is an exact string match: a blank answer comes back as "#" and a
                         // missing one as "", and neither equals a letter key.
                         if (item.equals(key))
                             ss+=questionName+"."+extractBracket(a,originAnswer)+" \t";
                         else
                             ss+="<font color='#FF0000'>"+questionName+"."+extractBracket(a,originAnswer)+"("+key+")</font>"+" \t";
                 }
            }
        }

       androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
       builder.setTitle("答题详情");
       // Html.fromHtml turns the font tags into red text. The message is empty when no question
       // has a key or questionNames is empty.
       builder.setMessage(Html.fromHtml(ss));
       builder.setPositiveButton("确定",
               new DialogInterface.OnClickListener() {//通过接口创建确定按钮
                   @Override
                   public void onClick(DialogInterface dialog, int which) {

                   }
               });

       builder.show();

   }

    /**
     * Returns the text inside the p-th bracket pair (p from 1): "#" for empty brackets, "" when
     * there is no p-th "[" or it has no closing "]". For "[A][][C]", p=2 gives "#" and p=4 gives
     * "".
     */
    public String extractBracket(int p, String answer){
        // p题号，从1开始
        int a=0;
        // a counts opening brackets, and the p-th one starts the inner scan.
        for(int i=0;i<answer.length();i++){
            if( answer.charAt(i)=='[')
                        if (++a==p){
                                    i++;
                                    // The text runs from just after that "[" to the first "]", so
                                    // "[A[B]" with p=1 gives "A[B".
                                    for(int k=i;k<answer.length();k++) {
                                         if( answer.charAt(k)==']')
                                               return    (k-i)>0?answer.substring(i,k):"#";
                                         }
                                 return "";
                                }
             else continue;
        }
        return "";
    }

    //创建ViewHolder
    @NonNull
    @Override
    public ScoreHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rec_item,viewGroup,false);
        ScoreHolder holder = new ScoreHolder(itemView);
        return holder;
    }
    //返回长度
    @Override
    public int getItemCount() {
        return records.size();
    }

    //装配数据
    @Override
    public void onBindViewHolder(@NonNull ScoreHolder scoreHolder, int position) {
        scoreHolder.sidView.setText(records.get(position).getSid());
        scoreHolder.nameView.setText(records.get(position).getName());
        scoreHolder.scoreView.setText(String.valueOf(records.get(position).getScore()));
        scoreHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(position);
            }
        });
        // Both listeners keep the position from bind time, which the delete's full refresh renews.
        scoreHolder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAnswerDetail(position);
            }
        });


    }
    //持有层
    static class ScoreHolder extends RecyclerView.ViewHolder {
        TextView sidView;
        TextView nameView;
        TextView scoreView;
        Button deleteButton;
        Button detailButton;

        /**
         * Caches the row's three text views and two buttons, so binding only sets text and
         * listeners.
         */
        public ScoreHolder(@NonNull View itemView) {
            super(itemView);
            sidView=itemView.findViewById(R.id.sid_tv);
            nameView=itemView.findViewById(R.id.name_tv);
            scoreView=itemView.findViewById(R.id.score_tv);
            deleteButton=itemView.findViewById(R.id.delete_btn);
            detailButton=itemView.findViewById(R.id.detail_btn);
        }
    }

}
