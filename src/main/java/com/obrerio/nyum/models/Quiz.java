/*
 * A mutable record of one quiz. The constructor fills every field, and only attempts and completed
 * can change afterwards, so those two setters are the only way the JSON from toString can differ
 * from what was first built.
 */
package com.obrerio.nyum.models;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * A quiz: its database key, title, expiration in epoch milliseconds, time limit in minutes, the
 * current user's attempts and completion, and its questions. toString gives the Gson JSON form.
 */
public class Quiz {
    private String id;
    private String title;
    private long expiration;
    private int timeLimit;
    private int attempts;
    private boolean completed;
    /**
     * The list is stored as passed and handed back by getQuestions, so changes either side makes
     * to it show in the quiz and in its JSON.
     */
    private ArrayList<Question> questions;

    public Quiz(String id, String title, long expiration, int timeLimit, int attempts, boolean completed, ArrayList<Question> questions) {
        this.id = id;
        this.title = title;
        this.expiration = expiration;
        this.timeLimit = timeLimit;
        this.attempts = attempts;
        this.completed = completed;
        this.questions = questions;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public long getExpiration() {
        return expiration;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public ArrayList<Question> getQuestions() {
        return questions;
    }

    /**
     * Gson reads the private fields directly, so any field added to this class appears in the JSON
     * unless it is static or transient.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
