/*
 * Holds a single int score, fixed at construction and read back.
 */
package io.veltelor.veltelor.api.poko.req;

public class ImageScore {

    private int score;

    public ImageScore(int score) {
        this.score = score;
    }

    public int getScore() {
        return score;
    }
}
