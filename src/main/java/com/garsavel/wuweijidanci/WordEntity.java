/*
 * Holds one word row as public fields id, word and wordMean, which WordAdapter reads directly.
 */
package com.garsavel.wuweijidanci;

public class WordEntity {
    public int id;
    public String word;
    public String wordMean;
 
    public WordEntity() {

    }

    public WordEntity(int iD, String writer, String word, String wordMean, boolean readonly) {
        id = iD;
        this.word = word;
    }
}
