/*
 * Holds a student's id and name as mutable fields; StudentAdapter changes both through the setters
 * after saving an edit.
 */
package com.raldetec.jindaomr;

public class Student {

    //student item
     String sid;
     String name;

    public Student(String id, String name) {
        this.name = name;
        this.sid = id;
    }

    public String getSid() { return sid; }

    public String getName() {
        return name;
    }

    public void setSid(String sid){
        this.sid=sid;
    }

    public void setName(String name){
        this.name=name;
    }


}
