package com.obrerio.nyum.models;

import java.util.ArrayList;

/**
 * type 0 is multiple choice (choices a to d, answer is the letter of the right one, image may be
 * null) and type 1 is drag and drop (options). selected is the letter the player picked and index
 * the question's number on screen, counted from 1.
 */
public class Question {
    private int type;
    private String id;
    private String body;
    private String a;
    private String b;
    private String c;
    private String d;
    private String answer;
    private String image;
    private ArrayList<Option> options;

    private String selected;
    private int index;

    public Question(int type, String id, String body, String a, String b, String c, String d, String answer, String image) {
        this.type = type;
        this.id = id;
        this.body = body;
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.answer = answer;
        this.image = image;
    }

    public Question(int type, String id, String body, ArrayList<Option> options) {
        this.type = type;
        this.id = id;
        this.body = body;
        this.options = options;
    }

    public int getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    public String getA() {
        return a;
    }

    public String getB() {
        return b;
    }

    public String getC() {
        return c;
    }

    public String getD() {
        return d;
    }

    public String getAnswer() {
        return answer;
    }

    public String getImage() {
        return image;
    }

    public ArrayList<Option> getOptions() {
        return options;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
