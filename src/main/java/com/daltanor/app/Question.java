package com.daltanor.app;

public class Question {

    private String title;
    private int yesCost;
    private int noCost;

    public Question(String title, int yesCost, int noCost) {
        this.title = title;
        this.yesCost = yesCost;
        this.noCost = noCost;
    }

    public String getTitle() {
        return title;
    }

    public int getYesCost() {
        return yesCost;
    }

    public int getNoCost() {
        return noCost;
    }

}
