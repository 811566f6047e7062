/*
 * Loads sprite data from a stream and draws it: a table of source rectangles in one sheet image,
 * per-frame lists of four-byte draw commands, and sequences of frame and duration pairs. load
 * fills the tables and selectImage binds the sheet from GameScreen by kind. draw renders a frame
 * by clipping the whole sheet to each rectangle with optional flips and rotations, and getFrame
 * and getDuration read the pairs. start and animate separately play a three-step effect from
 * attackProImage, one step per call. draw needs image set, so selectImage must follow load.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Animation {
   /**
    * World position of the effect played by animate; the camera scroll is subtracted at draw time.
    */
   int originX = 0;
   int originY = 0;
   boolean flipped;
   /**
    * Current step of the animate effect, 0 to 2.
    */
   int frame = 0;
   /**
    * Four unsigned bytes per rectangle: x, y, width and height in the sheet.
    */
   byte[] rects;
   /**
    * Per frame, four bytes per piece: rectangle index, transform bits, then signed x and y offsets
    * from the draw point.
    */
   byte[][] commands;
   /**
    * Eight bytes per frame, stored back to back at frameIndex * 8.
    */
   byte[] records;
   /**
    * Per sequence, a frame index at each even position and its duration at the following odd
    * position.
    */
   byte[][] pairs;
   /**
    * Pair count per sequence, used to bound the index in getFrame and getDuration.
    */
   byte[] counts;
   byte[] extras;
   /**
    * Up to four shorts per sequence, starting at sequence * 4.
    */
   short[] speeds;
   boolean active = false;
   /**
    * Stays -1 until load; kinds without a case in selectImage leave image unchanged.
    */
   int kind = -1;
   Image image;

   /**
    * Returns -1 for a sequence or index out of range; index 2 reads pairs[sequence][5].
    */
   public final int getDuration(int sequence, int index) {
      if(sequence >= 0 && sequence < this.counts.length) {
         return index >= 0 && index < this.counts[sequence]?this.pairs[sequence][index * 2 + 1]:-1;
      } else {
         return -1;
      }
   }

   /**
    * Uses the same bounds as getDuration; index 2 reads pairs[sequence][4].
    */
   public final int getFrame(int sequence, int index) {
      if(sequence >= 0 && sequence < this.counts.length) {
         return index >= 0 && index < this.counts[sequence]?this.pairs[sequence][index * 2]:-1;
      } else {
         return -1;
      }
   }

   /**
    * Always returns true, whether or not kind matched a case.
    */
   final boolean selectImage() {
      switch(this.kind) {
      case 3:
         this.image = GameScreen.bloodImage;
         break;
      case 4:
         this.image = GameScreen.shiziImage;
         break;
      case 5:
         this.image = GameScreen.zhizhuImage;
         break;
      case 6:
         this.image = GameScreen.bianfuImage;
         break;
      case 7:
         this.image = GameScreen.mifengImage;
         break;
      case 8:
         this.image = GameScreen.boss5Image;
         break;
      case 9:
         this.image = GameScreen.boss4Image;
         break;
      case 10:
         this.image = GameScreen.boss3Image;
         break;
      case 11:
         this.image = GameScreen.boss2Image;
         break;
      case 12:
         this.image = GameScreen.magicDoorImage;
         break;
      case 13:
         this.image = GameScreen.jianImage;
         break;
      case 14:
         this.image = GameScreen.doorImages[5];
         break;
      case 15:
         this.image = GameScreen.doorImages[4];
         break;
      case 16:
         this.image = GameScreen.doorImages[3];
         break;
      case 17:
         this.image = GameScreen.doorImages[2];
         break;
      case 18:
         this.image = GameScreen.doorImages[1];
         break;
      case 19:
         this.image = GameScreen.doorImages[0];
         break;
      case 20:
         this.image = GameScreen.floeImage;
         break;
      case 21:
         this.image = GameScreen.po4Image;
         break;
      case 22:
         this.image = GameScreen.po3Image;
         break;
      case 23:
         this.image = GameScreen.enemy4Image;
         break;
      case 24:
         this.image = GameScreen.enemy2Image;
         break;
      case 25:
         this.image = GameScreen.enemy1Image;
         break;
      case 26:
         this.image = GameScreen.enemy3Image;
         break;
      case 27:
         this.image = GameScreen.boss1Image;
         break;
      case 28:
         this.image = GameScreen.tiziImage;
         break;
      case 29:
         this.image = GameScreen.poImage;
         break;
      case 30:
         this.image = GameScreen.po2Image;
         break;
      case 31:
         this.image = GameScreen.girl2Image;
         break;
      case 32:
         this.image = GameScreen.girl1Image;
      }

      return true;
   }

   /**
    * Reads kind and rectangle count, the rectangle table, then each frame and each sequence, and
    * returns the byte total; bytesRead starts at 4 for the two leading shorts.
    */
   public final int load(InputStream in) throws Exception {
      this.kind = GameScreen.readShort(in);
      int rectCount = GameScreen.readShort(in);
      this.rects = new byte[rectCount * 4];
      int bytesRead = 4 + GameScreen.readFully(in, this.rects, 0, rectCount * 4);
      int frameCount = GameScreen.readShort(in);
      bytesRead += 2;
      this.records = new byte[frameCount * 8];
      this.commands = new byte[frameCount][];

      for(int frameIndex = 0; frameIndex < frameCount; ++frameIndex) {
         // The first byte of each frame header is read and dropped.
         GameScreen.readByte(in);
         int commandCount = GameScreen.readByte(in);
         bytesRead += 2;
         this.commands[frameIndex] = new byte[commandCount * 4];
         bytesRead += GameScreen.readFully(in, this.commands[frameIndex], 0, commandCount * 4);
         // Each frame's eight extra bytes follow its commands.
         bytesRead += GameScreen.readFully(in, this.records, frameIndex * 8, 8);
      }

      int sequenceCount = GameScreen.readShort(in);
      bytesRead += 2;
      this.counts = new byte[sequenceCount];
      this.pairs = new byte[sequenceCount][];
      this.extras = new byte[sequenceCount];
      this.speeds = new short[sequenceCount * 4];

      for(int sequence = 0; sequence < sequenceCount; ++sequence) {
         int blockLength = GameScreen.readByte(in);
         int pairCount = GameScreen.readByte(in);
         bytesRead += 2;
         this.counts[sequence] = (byte)pairCount;
         this.pairs[sequence] = new byte[pairCount * 2];
         bytesRead += GameScreen.readFully(in, this.pairs[sequence], 0, pairCount * 2);
         this.extras[sequence] = (byte)GameScreen.readByte(in);
         ++bytesRead;
         // Shorts left in the block after the pair count byte, the pairs and the extra byte:
         // blockLength 9 with 2 pairs gives (9 - 1 - 4 - 1) / 2 = 1. The count must not exceed the
         // four slots reserved per sequence.
         int offsetCount = (blockLength - 1 - pairCount * 2 - 1) / 2;

         for(int k = 0; k < offsetCount; ++k) {
            this.speeds[sequence * 4 + k] = (short)GameScreen.readShort(in);
            bytesRead += 2;
         }
      }

      return bytesRead;
   }

   /**
    * Ignored while an effect is running, so a running effect is never restarted midway.
    */
   public final void start(int x, int y, boolean flip) {
      if(!this.active) {
         this.active = true;
         this.frame = 0;
         this.originX = x;
         this.originY = y;
         this.flipped = flip;
      }

   }

   /**
    * Draws frame frameIndex anchored at screen point (x, y); flipX and flipY mirror each piece's
    * offset around the anchor and toggle its transform bits. Each piece is shown by clipping to
    * its on-screen box and drawing the whole sheet shifted so the rectangle lands in that box.
    */
   public final void draw(int x, int y, boolean flipX, boolean flipY, int frameIndex) {
      byte[] frameCommands = this.commands[frameIndex];
      int imageWidth = this.image.getWidth();
      int imageHeight = this.image.getHeight();

      for(int i = 0; i < frameCommands.length; i += 4) {
         int rectIndex = (frameCommands[i] & 255) * 4;
         // bit 0: horizontal flip, bit 1: vertical flip, bit 2: swapped axes
         int transform = frameCommands[i + 1] & 255;
         int srcX = this.rects[rectIndex] & 255;
         int srcY = this.rects[rectIndex + 1] & 255;
         int srcW = this.rects[rectIndex + 2] & 255;
         int srcH = this.rects[rectIndex + 3] & 255;
         // Rectangles reaching past the sheet are cut to its edges; an empty result is skipped.
         if(srcX + srcW > imageWidth) {
            srcW = imageWidth - srcX;
         }

         if(srcY + srcH > imageHeight) {
            srcH = imageHeight - srcY;
         }

         if(srcW > 0 && srcH > 0) {
            int drawX;
            int drawY;
            if(flipX) {
               drawX = x - frameCommands[i + 2];
               transform ^= 1;
            } else {
               drawX = x + frameCommands[i + 2];
            }

            if(flipY) {
               drawY = y - frameCommands[i + 3];
               transform ^= 2;
            } else {
               drawY = y + frameCommands[i + 3];
            }

            int clipW;
            int clipH;
            // With axes swapped the piece covers srcH by srcW on screen, and the anchor shift uses
            // those swapped sizes.
            if((transform & 4) != 0) {
               if((transform & 1) == 0) {
                  drawX -= srcH;
               }

               if((transform & 2) != 0) {
                  drawY -= srcW;
               }

               clipW = srcH;
               clipH = srcW;
            } else {
               // A mirrored piece extends left or up from its anchor, so it is shifted by its own
               // width or height.
               if((transform & 1) != 0) {
                  drawX -= srcW;
               }

               if((transform & 2) != 0) {
                  drawY -= srcH;
               }

               clipW = srcW;
               clipH = srcH;
            }

            int manipulation;
            int swap;
            // The rectangle's corner is remapped into the transformed sheet. For transform 1 on a
            // 64-pixel-wide sheet, srcX 10 with srcW 16 becomes 64 - 10 - 16 = 38, so the sheet is
            // placed 38 pixels left of drawX. Values above 7 fall to the default and draw
            // untransformed.
            switch(transform) {
            case 0:
               manipulation = 0;
               break;
            case 1:
               manipulation = 8192;
               srcX = imageWidth - srcX - srcW;
               break;
            case 2:
               manipulation = 16384;
               srcY = imageHeight - srcY - srcH;
               break;
            case 3:
               manipulation = 180;
               srcX = imageWidth - srcX - srcW;
               srcY = imageHeight - srcY - srcH;
               break;
            case 4:
               manipulation = 270;
               swap = srcX;
               srcX = imageHeight - srcY - srcH;
               srcY = swap;
               break;
            case 5:
               manipulation = 8192 + 90;
               swap = srcX;
               srcX = srcY;
               srcY = swap;
               break;
            case 6:
               manipulation = 8192 + 270;
               swap = srcX;
               srcX = imageHeight - srcY - srcH;
               srcY = imageWidth - swap - srcW;
               break;
            case 7:
               manipulation = 90;
               swap = srcX;
               srcX = srcY;
               srcY = imageWidth - swap - srcW;
               break;
            default:
               manipulation = 0;
            }

            // Pieces entirely above row 0, or starting at row 220 or below, are skipped; the rest
            // are clipped to rows 0 to 220.
            if(drawY + clipH >= 0 && drawY < 220) {
               if(drawY < 0) {
                  GameScreen.screenGraphics.setClip(drawX, 0, clipW, clipH + drawY);
                  GameScreen.screenGraphics.clipRect(drawX, 0, clipW, clipH + drawY);
               } else if(drawY + clipH > 220) {
                  GameScreen.screenGraphics.setClip(drawX, drawY, clipW, 220 - drawY);
                  GameScreen.screenGraphics.clipRect(drawX, drawY, clipW, 220 - drawY);
               } else {
                  GameScreen.screenGraphics.setClip(drawX, drawY, clipW, clipH);
                  GameScreen.screenGraphics.clipRect(drawX, drawY, clipW, clipH);
               }

               // Untransformed pieces use the plain graphics; any other goes through
               // directGraphics with the manipulation code.
               if(manipulation == 0) {
                  GameScreen.screenGraphics.drawImage(this.image, drawX - srcX, drawY - srcY, 20);
               } else {
                  GameScreen.directGraphics.drawImage(this.image, drawX - srcX, drawY - srcY, 20, manipulation);
               }
            }
         }
      }

   }

   /**
    * Draws one step of the effect per call at its world position minus the camera, then advances,
    * and turns inactive after step 2. Each step clips a region and places the sheet left of it: 0
    * pixels for step 0 (33x55), 33 for step 1 (49x62) and 82 for step 2 (54x62).
    */
   public final void animate() {
      if(this.active) {
         // The two branches differ only in step 2, whose clip starts 4 pixels left of the origin
         // when flipped and 5 when not.
         if(this.flipped) {
            switch(this.frame) {
            case 0:
               GameScreen.screenGraphics.setClip(this.originX - ActorManager.scrollX, this.originY - ActorManager.scrollY, 33, 55);
               GameScreen.screenGraphics.drawImage(GameScreen.attackProImage, this.originX - ActorManager.scrollX, this.originY - ActorManager.scrollY, 20);
               break;
            case 1:
               GameScreen.screenGraphics.setClip(this.originX - ActorManager.scrollX - 9, this.originY - ActorManager.scrollY, 49, 62);
               GameScreen.screenGraphics.drawImage(GameScreen.attackProImage, this.originX - 9 - ActorManager.scrollX - 33, this.originY - ActorManager.scrollY, 20);
               break;
            case 2:
               GameScreen.screenGraphics.setClip(this.originX - ActorManager.scrollX - 4, this.originY - ActorManager.scrollY, 54, 62);
               GameScreen.screenGraphics.drawImage(GameScreen.attackProImage, this.originX - 4 - ActorManager.scrollX - 82, this.originY - ActorManager.scrollY, 20);
            }
         } else {
            switch(this.frame) {
            case 0:
               GameScreen.screenGraphics.setClip(this.originX - ActorManager.scrollX, this.originY - ActorManager.scrollY, 33, 55);
               GameScreen.screenGraphics.drawImage(GameScreen.attackProImage, this.originX - ActorManager.scrollX, this.originY - ActorManager.scrollY, 20);
               break;
            case 1:
               GameScreen.screenGraphics.setClip(this.originX - ActorManager.scrollX - 9, this.originY - ActorManager.scrollY, 49, 62);
               GameScreen.screenGraphics.drawImage(GameScreen.attackProImage, this.originX - 9 - ActorManager.scrollX - 33, this.originY - ActorManager.scrollY, 20);
               break;
            case 2:
               GameScreen.screenGraphics.setClip(this.originX - ActorManager.scrollX - 5, this.originY - ActorManager.scrollY, 54, 62);
               GameScreen.screenGraphics.drawImage(GameScreen.attackProImage, this.originX - 5 - ActorManager.scrollX - 82, this.originY - ActorManager.scrollY, 20);
            }
         }

         ++this.frame;
         if(this.frame > 2) {
            this.active = false;
         }
      }

   }
}
