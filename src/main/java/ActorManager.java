/**
 * Keeps per-level tables of packed 19-byte actor records and lends a pool of 100 reusable Actor
 * objects to records whose bounds meet the 176x208 view. load parses a level's bytes into offsets
 * and bounds. update spawns actors entering the view, saves and frees those leaving, ticks the
 * rest and moves the camera, and draw paints them. restore writes actors into a snapshot or rolls
 * records back to it, and reload resets to the loaded bytes. All state is static and indexed by
 * GameScreen.currentLevel, and the constructor must run before any spawn because it fills the
 * pool.
 */
public final class ActorManager {
   /**
    * Per level, one slot per record, null while no actor is live for it. Slots 0 and 1 get their
    * own Actor in load, and update, clear and restore never drop them.
    */
   static Actor[][] actors;
   /**
    * Entries stay null until the constructor fills them; ids and used are parallel arrays over the
    * same 100 slots.
    */
   static Actor[] pool = new Actor[100];
   /**
    * Actor that update and restore(false) never drop; restore clears its flags[3] either way.
    */
   static Actor focus;
   static Animation[] sprites;
   /**
    * Record index each pool slot is lent to, or -1 after the constructor or clear.
    */
   static short[] ids = new short[100];
   /**
    * Working copy of the level's record bytes; actors save their state here when they leave the
    * view.
    */
   static byte[][] records;
   /**
    * Bytes exactly as loaded, copied back by reload.
    */
   static byte[][] initialRecords;
   /**
    * Camera top-left in map pixels, clamped by scroll.
    */
   static int scrollX = 0;
   static int scrollY = 0;
   static int[] counts;
   /**
    * Byte offset of each record, i * 19.
    */
   static int[][] offsets;
   /**
    * Four shorts per record, read from bytes 9, 11, 13 and 15: the left, top, right and bottom
    * edges tested by inBounds.
    */
   static int[][][] bounds;
   /**
    * Shake counters: while one is positive, each non-jump scroll nudges the camera by 2 pixels in
    * alternating directions and counts it down once.
    */
   static int bounceX;
   static int bounceY;
   static boolean[] used = new boolean[100];
   /**
    * Snapshot written by restore(true) and copied back by restore(false).
    */
   static byte[][] savedRecords;

   static {
      actors = new Actor[8][];
      focus = new Actor();
      counts = new int[8];
      records = new byte[8][];
      initialRecords = new byte[8][];
      savedRecords = new byte[8][];
      offsets = new int[8][];
      bounds = new int[8][][];
   }

   /**
    * Fills the static pool and marks every slot free; allocActor would fail on a null entry if
    * this never ran.
    */
   public ActorManager() {
      for(int i = 0; i < 100; ++i) {
         pool[i] = new Actor();
         ids[i] = -1;
         used[i] = false;
      }

   }

   /**
    * Linear scan for the first free slot; returns null when all 100 are taken, and the record then
    * stays without an actor until a later update retries.
    */
   private static Actor allocActor(int actorIndex) {
      int i;
      for(i = 0; i < 100; ++i) {
         if(!used[i]) {
            break;
         }
      }

      if(i >= 100) {
         return null;
      } else {
         ids[i] = (short)actorIndex;
         used[i] = true;
         pool[i].reset();
         return pool[i];
      }
   }

   public final void update() {
      int level = GameScreen.currentLevel;

      // Runs from the last record down, so lower indices tick last.
      for(int i = counts[level] - 1; i >= 0; --i) {
         Actor actor;
         // Records that have no actor and lie outside the view are skipped entirely.
         if((actor = actors[level][i]) != null || inBounds(scrollX, scrollY, i)) {
            if(inBounds(scrollX, scrollY, i)) {
               if(actor == null) {
                  // spawn yields null when the pool is full; the record is then not ticked this
                  // frame.
                  actor = spawn(i);
               }
            } else if(actor != null && i > 1 && !actor.flags[2] && !actor.equals(focus)) {
               remove(i);
               continue;
            }

            if(actor != null) {
               actor.tick();
            }
         }
      }

      // The camera follows the cameraTarget slot smoothly, because jump is false.
      scroll(false, actors[level][GameScreen.cameraTarget]);
   }

   /**
    * Frees and resets the first pool slot whose recorded id matches this record index.
    */
   private static void release(int actorIndex) {
      for(int i = 0; i < 100; ++i) {
         if(ids[i] == actorIndex) {
            used[i] = false;
            pool[i].reset();
            break;
         }
      }

   }

   private static void scroll(boolean jump, Actor target) {
      // Desired camera offset that puts the target at screen x 88 and y 104 (124 on levels above
      // 4), shifted by its facing and base offsets; posX and posY hold pixels scaled by 256.
      int deltaX = (target.posX >> 8) - 88;
      int deltaY;
      if(GameScreen.currentLevel > 4) {
         deltaY = (target.posY >> 8) - 124;
      } else {
         deltaY = (target.posY >> 8) - 104;
      }

      deltaX += target.facingOffset - scrollX;
      deltaY += target.baseOffset - scrollY;
      // A jump moves the camera in one step and flags the maps for redraw; otherwise the camera
      // eases, and only while the target is not dormant.
      if(jump) {
         GameScreen.mapsUpdated = true;
         scrollX += deltaX;
         scrollY += deltaY;
      } else if(!target.dormant) {
         scrollX += clampStep(deltaX, target.speedX >> 8);
         scrollY += clampStep(deltaY, target.speedY >> 8);
         // screen shake
         if(bounceY > 0) {
            // Odd counts push +2 and even counts -2, so bounceY = 4 gives -2, +2, -2, +2 and the
            // camera ends where it started.
            scrollY += bounceY % 2 == 1?2:-2;
            --bounceY;
         }

         if(bounceX > 0) {
            scrollX += bounceX % 2 == 1?2:-2;
            --bounceX;
         }
      }

      Actor slotActor;
      int level = GameScreen.currentLevel;
      if(scrollX < 0) {
         scrollX = 0;
      }

      // Keeps the player at least 16 pixels from the left edge; 4096 is 16 scaled by 256.
      if((slotActor = actors[level][GameScreen.playerSlot]).posX >> 8 < 16) {
         slotActor.posX = 4096;
      }

      // The right limit is the map width in pixels minus the 176-pixel view. The player is held
      // back and level exits fire only while the camera sits at this limit.
      if(scrollX > GameScreen.mapWidths[0] * GameScreen.tileWidth - 176) {
         scrollX = GameScreen.mapWidths[0] * GameScreen.tileWidth - 176;
         // The player cannot pass 160 pixels into the view. Since + binds tighter than <<, the new
         // posX is (scrollX + 160) scaled by 256. Reaching this edge moves level 0 to nextLevel
         // and level 5 to 6, and on level 7 it finishes the game once cleared.
         if(actors[level][GameScreen.playerSlot].posX >> 8 > scrollX + 160) {
            actors[level][GameScreen.playerSlot].posX = scrollX + 160 << 8;
            if(GameScreen.currentLevel == 0) {
               GameScreen.currentLevel = GameScreen.nextLevel;
               GameScreen.stateTimer = 0;
               GameScreen.gameState = 2;
               GameScreen.blankScreen = true;
            } else if(GameScreen.currentLevel == 5) {
               ++GameScreen.currentLevel;
               GameScreen.stateTimer = 0;
               GameScreen.gameState = 2;
               GameScreen.blankScreen = true;
            } else if(GameScreen.currentLevel == 7 && GameScreen.levelCleared) {
               GameScreen.gameFinished = true;
               GameScreen.levelCleared = false;
               GameScreen.blankScreen = true;
            }
         } else if(GameScreen.currentLevel == 6 && actors[level][GameScreen.playerSlot].posX >> 8 > scrollX + 128) {
            actors[level][GameScreen.playerSlot].posX = scrollX + 128 << 8;
            ++GameScreen.currentLevel;
            GameScreen.stateTimer = 0;
            GameScreen.gameState = 2;
            GameScreen.blankScreen = true;
         }
      }

      if(scrollY < 0) {
         scrollY = 0;
      }

      // The bottom limit is the map height in pixels minus the 208-pixel view.
      if(scrollY > GameScreen.mapHeights[0] * GameScreen.tileHeight - 208) {
         scrollY = GameScreen.mapHeights[0] * GameScreen.tileHeight - 208;
      }

      // Clearing any of levels 1 to 4 returns to level 0 on the next scroll.
      if((GameScreen.currentLevel == 1 || GameScreen.currentLevel == 2 || GameScreen.currentLevel == 3 || GameScreen.currentLevel == 4) && GameScreen.levelCleared) {
         GameScreen.currentLevel = 0;
         GameScreen.stateTimer = 0;
         GameScreen.gameState = 2;
         GameScreen.blankScreen = true;
      }
   }

   /**
    * Turns a camera distance into one frame's step. A distance no larger than the speed is taken
    * whole. Otherwise the speed is subtracted when both share a sign, the rest becomes 1, 2 or 4
    * by size, and a same-signed speed is added back. Distance 40 with speed 3 gives 37, then 4,
    * then 7; distance 5 with speed 0 gives 1.
    */
   private static int clampStep(int distance, int speed) {
      if(Math.abs(distance) > Math.abs(speed)) {
         if(speed != 0 && distance / speed > 0) {
            distance -= speed;
         }

         if(distance > 0) {
            if(distance < 8) {
               distance = 1;
            } else if(distance < 32) {
               distance = 2;
            } else {
               distance = 4;
            }

            if(speed > 0) {
               distance += speed;
            }
         } else {
            if(distance > -8) {
               distance = -1;
            } else if(distance > -32) {
               distance = -2;
            } else {
               distance = -4;
            }

            if(speed < 0) {
               distance += speed;
            }
         }
      }

      return distance;
   }

   /**
    * Lends a pool actor to the record and loads its state from the working bytes; stores null in
    * the slot when the pool is full.
    */
   private static Actor spawn(int actorIndex) {
      int level = GameScreen.currentLevel;
      Actor actor;
      actors[level][actorIndex] = actor = allocActor(actorIndex);
      if(actor != null) {
         actor.load(records[level], offsets[level][actorIndex]);
      }

      return actor;
   }

   /**
    * Scans from the last record down. Returns the first live actor other than source that has
    * flags[3] set, typeId at most 1 and an overlap with source, or null if none.
    */
   static Actor findOverlap(Actor source) {
      int level = GameScreen.currentLevel;

      for(int i = counts[level] - 1; i >= 0; --i) {
         Actor other;
         if((other = actors[level][i]) != null && other.flags[3] && other != source && other.typeId <= 1 && source.overlapsEntity(other)) {
            return other;
         }
      }

      return null;
   }

   /**
    * Copies the first length bytes as both working and initial records; a tail shorter than 19
    * bytes is not counted as a record. Actor state is not read here, since reload does that.
    * Always returns 0.
    */
   public static int load(byte[] data, int length) {
      int level = GameScreen.currentLevel;
      initialRecords[level] = new byte[length];
      savedRecords[level] = new byte[length];
      records[level] = new byte[length];
      System.arraycopy(data, 0, records[level], 0, length);
      System.arraycopy(records[level], 0, initialRecords[level], 0, length);
      // each actor record is 19 bytes long
      counts[level] = length / 19;
      offsets[level] = new int[counts[level]];
      bounds[level] = new int[counts[level]][];
      actors[level] = new Actor[counts[level]];

      int offset = 0;
      for(int i = 0; i < counts[level]; ++i) {
         offsets[level][i] = offset;
         // Records 0 and 1, and records whose first byte is 2, get dedicated Actor objects outside
         // the pool. The latter get stateTimer 1, which lets clear and restore(false) keep them.
         if(i < 2) {
            actors[level][i] = new Actor();
         } else if(records[level][i * 19] == 2) {
            actors[level][i] = new Actor();
            actors[level][i].stateTimer = 1;
         }

         bounds[level][i] = new int[4];
         bounds[level][i][0] = GameScreen.readShortAt(records[level], offset + 9);
         bounds[level][i][1] = GameScreen.readShortAt(records[level], offset + 11);
         bounds[level][i][2] = GameScreen.readShortAt(records[level], offset + 13);
         bounds[level][i][3] = GameScreen.readShortAt(records[level], offset + 15);
         offset += 19;
      }

      return 0;
   }

   /**
    * Requires sprites to be set. Resets the working and saved bytes to the initial ones and
    * reloads every existing actor. Then it spawns every missing one regardless of the view and
    * snaps the camera to the player.
    */
   public static void reload() {
      int level = GameScreen.currentLevel;

      for(int i = 0; i < sprites.length; ++i) {
         sprites[i].selectImage();
      }

      System.arraycopy(initialRecords[level], 0, records[level], 0, initialRecords[level].length);
      System.arraycopy(initialRecords[level], 0, savedRecords[level], 0, initialRecords[level].length);

      int i;
      Actor actor;
      for(i = 0; i < counts[level]; ++i) {
         if((actor = actors[level][i]) != null) {
            actor.load(records[level], offsets[level][i]);
         }
      }

      for(i = 0; i < counts[level]; ++i) {
         if(actors[level][i] == null) {
            spawn(i);
         }
      }

      scroll(true, actors[level][GameScreen.playerSlot]);
   }

   /**
    * True when the 176x208 view with top-left (x, y) overlaps the record's box, edges included.
    */
   private static boolean inBounds(int x, int y, int actorIndex) {
      int level = GameScreen.currentLevel;
      return x <= bounds[level][actorIndex][2] && y <= bounds[level][actorIndex][3] && x + 176 >= bounds[level][actorIndex][0] && y + 208 >= bounds[level][actorIndex][1];
   }

   /**
    * Drops sprite images, empties slots above 1 whose stateTimer is 0, and marks all pool slots
    * free without resetting them.
    */
   public static void clear() {
      int level = GameScreen.currentLevel;
      if(sprites != null) {
         for(int i = 0; i < sprites.length; ++i) {
            sprites[i].image = null;
         }
      }

      if(actors[level] != null) {
         for(int i = 0; i < counts[level]; ++i) {
            if(actors[level][i] != null && i > 1 && actors[level][i].stateTimer == 0) {
               actors[level][i] = null;
            }
         }
      }

      for(int i = 0; i < 100; ++i) {
         ids[i] = -1;
         used[i] = false;
      }

   }

   /**
    * With save true, every live actor writes its state into the working bytes, which are then
    * copied to the snapshot. With save false, the snapshot is copied back and pool-lent actors
    * other than focus are dropped, so update respawns them from the restored bytes. Slots 0 and 1,
    * focus and stateTimer-marked actors keep their current state.
    */
   static void restore(boolean save) {
      int level = GameScreen.currentLevel;
      int i;
      if(save) {
         if(focus != null) {
            focus.flags[3] = false;
         }

         for(i = 0; i < counts[level]; ++i) {
            if(actors[level][i] != null) {
               actors[level][i].save(records[level], offsets[level][i]);
            }
         }

         System.arraycopy(records[level], 0, savedRecords[level], 0, records[level].length);
      } else {
         System.arraycopy(savedRecords[level], 0, records[level], 0, records[level].length);

         for(i = 0; i < counts[level]; ++i) {
            if(actors[level][i] != null && !actors[level][i].equals(focus) && i > 1 && actors[level][i].stateTimer == 0) {
               actors[level][i] = null;
               release(i);
            }
         }

         if(focus != null) {
            focus.flags[3] = false;
         }
      }

   }

   /**
    * A blank screen is filled with 0 instead. Actors are drawn from the last record to the first,
    * so lower indices end up on top, and the full 176x208 clip is set afterwards.
    */
   public static void draw() {
      if(GameScreen.blankScreen) {
         GameScreen.fillScreen(0);
      } else {
         int level = GameScreen.currentLevel;

         for(int i = counts[level] - 1; i >= 0; --i) {
            Actor actor;
            if((actor = actors[level][i]) != null && actor.flags[3]) {
               actor.drawAt(scrollX, scrollY);
            }
         }

         GameScreen.screenGraphics.setClip(0, 0, 176, 208);
      }
   }

   /**
    * Saves the actor into its record before freeing it, so the next spawn of this index resumes
    * from that state.
    */
   private static void remove(int actorIndex) {
      int level = GameScreen.currentLevel;
      actors[level][actorIndex].save(records[level], offsets[level][actorIndex]);
      actors[level][actorIndex] = null;
      release(actorIndex);
   }
}
