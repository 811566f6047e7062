// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves:
// draws a whole image flipped or turned through MIDP 2.0's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private static final int[] TURNS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] MIRRORED_TURNS = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_MIRROR_ROT270};

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    // manipulation: 0x2000 flips horizontally, 0x4000 vertically; then 90, 180 or 270 turns counter-clockwise
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        boolean flipY = (manipulation & 0x4000) != 0;
        // a vertical flip is a mirror turned by 180 degrees; Sprite turns clockwise
        int clockwise = (360 - (manipulation & 0x1FFF) + (flipY ? 180 : 0)) % 360;
        int[] turns = ((manipulation & 0x2000) != 0) != flipY ? MIRRORED_TURNS : TURNS;
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), turns[clockwise / 90], x, y, anchor);
    }
}
