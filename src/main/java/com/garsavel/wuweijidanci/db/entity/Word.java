/*
 * Plain data holder for one word row: its id, the unit it belongs to, its text, and three flags
 * for study, recite and dictation.
 */
package com.garsavel.wuweijidanci.db.entity;

public class Word {
    /**
     * Left at 0 by the constructor; only setId assigns it, so a freshly built Word has no id until
     * one is set.
     */
    private int id;
    private int unitId;
    private String wordName;
    private boolean typeStudy;
    private boolean typeRecite;
    private boolean typeDictation;

    /**
     * Takes every field except id, which keeps its default of 0.
     */
    public Word(int unitId, String wordName, boolean typeStudy, boolean typeRecite, boolean typeDictation) {
        this.unitId = unitId;
        this.wordName = wordName;
        this.typeStudy = typeStudy;
        this.typeRecite = typeRecite;
        this.typeDictation = typeDictation;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUnitId() {
        return unitId;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    public String getWordName() {
        return wordName;
    }

    public void setWordName(String wordName) {
        this.wordName = wordName;
    }

    public boolean isTypeStudy() {
        return typeStudy;
    }

    public void setTypeStudy(boolean typeStudy) {
        this.typeStudy = typeStudy;
    }

    public boolean isTypeRecite() {
        return typeRecite;
    }

    public void setTypeRecite(boolean typeRecite) {
        this.typeRecite = typeRecite;
    }

    public boolean isTypeDictation() {
        return typeDictation;
    }

    public void setTypeDictation(boolean typeDictation) {
        this.typeDictation = typeDictation;
    }
}
