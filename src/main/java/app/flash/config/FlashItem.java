package app.flash.config;

/**
 * One row of the flash timing table: the exposure it applies to, the picture size mode, the
 * flash delay for each of the four modes, the burst count and which shot of the burst is kept.
 */
public class FlashItem {
    private final String exposurStr;
    private final int pictureSize;
    private final int flashTime1;
    private final int flashTime2;
    private final int flashTime3;
    private final int flashTime4;
    private final int consecutiveNumber;
    private final int saveNumber;

    public FlashItem(String exposurStr, int pictureSize, int flashTime1, int flashTime2, int flashTime3, int flashTime4, int consecutiveNumber, int saveNumber) {
        this.exposurStr = exposurStr;
        this.pictureSize = pictureSize;
        this.flashTime1 = flashTime1;
        this.flashTime2 = flashTime2;
        this.flashTime3 = flashTime3;
        this.flashTime4 = flashTime4;
        this.consecutiveNumber = consecutiveNumber;
        this.saveNumber = saveNumber;
    }

    public String getExposurStr() {
        return exposurStr;
    }

    public int getPictureSize() {
        return pictureSize;
    }

    public int getFlashTime1() {
        return flashTime1;
    }

    public int getFlashTime2() {
        return flashTime2;
    }

    public int getFlashTime3() {
        return flashTime3;
    }

    public int getFlashTime4() {
        return flashTime4;
    }

    public int getConsecutiveNumber() {
        return consecutiveNumber;
    }

    public int getSaveNumber() {
        return saveNumber;
    }
}
