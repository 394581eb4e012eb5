package com.lorbetix.conferencia.model;

/**
 * One question of the help screen; the answer is HTML.
 */
public class Faq {

    private String question;
    private String answer;

    public Faq() {
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
