/*
 * Holds one exam result (student id, name, score, answer string and uuid), set once in the
 * constructor and only read through getters.
 */
package com.raldetec.jindaomr;

public class ExamRecord {

    //student item
     String sid;
     String name;
     float score;
     String answer;
     String uuid;

    public ExamRecord(String sid, String name,float score,String answer,String uuid) {
        this.uuid = uuid;
        this.name = name;
        this.sid = sid;
        this.score = score;
        this.answer=answer;
    }

    public String getSid() { return sid; }

    public String getName() {
        return name;
    }

    public float getScore(){ return score; }

    public String getAnswer(){ return answer; }

    /**
     * ScoreAdapter deletes the table row whose s_uuid equals this value.
     */
    public String getUuid(){ return uuid; }

}
