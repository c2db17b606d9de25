/*
 * A mutable holder for a wake-up word, score and time. Only the word has a getter, so score and
 * time are read back only through toString.
 */
package com.zenvivo.recognize.library.result;

/**
 * Wake-up result: the recognized word, its score and the time.
 */
public class WakeupResult {
    private String word;
    private double score;
    private long time;

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public void setTime(long time) {
        this.time = time;
    }
    @Override
    public String toString() {
        return "WakeuperResult{" +
                "word='" + word + '\'' +
                ", score=" + score +
                ", time=" + time +
                '}';
    }
}
