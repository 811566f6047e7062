// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves:
// draws a whole image flipped or turned through MIDP 2.0's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    // manipulation: 0x2000 flips horizontally, 0x4000 vertically, 180 turns by 180 degrees
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        boolean flipX = (manipulation & 0x2000) != 0;
        boolean flipY = (manipulation & 0x4000) != 0;
        if ((manipulation & 0x1FFF) == 180) {
            flipX = !flipX;
            flipY = !flipY;
        }
        int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
