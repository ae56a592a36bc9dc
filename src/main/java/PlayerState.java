/*
 * Holds one player's creature state: five slots that each point at a row of a static table, a
 * cursor that walks that table as progress is paid in, flags, per-tag counts and the parts of the
 * score. addProgress pays bonus into the cost of the row under currentIndex, and each paid-off row
 * calls updateCursor and raises pendingCount until saveSlots or clearPending resets it;
 * getPendingNames and markSelectable read that count back. State moves through save/load on binary
 * streams and writeTo/readFrom on a Hashtable, and two players are combined by mergeFrom,
 * mergeCounts and syncWith. draw stacks eight sprite layers, so setSprites must come first, and
 * setTimer must come before any call that reads the timer's level.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The static tables, selectableCache, bitmask and cachedWidth are shared by every instance; all
 * other fields belong to one player.
 */
public final class PlayerState {

   /**
    * Sprite ids indexed [group][generation][scene]. Group 0 is drawn as layer 0, group 1 as layer
    * 3 and group 2 as layer 5. The next id after each is its mirrored frame, which is why
    * registerRegions also marks id + 1.
    */
   private static final int[][][] slotBounds = new int[][][] { { { 63, 65 }, { 155, 157 } }, { { 59, 61 }, { 151, 153 } }, { { 55, 57 }, { 147, 149 } } };

   /**
    * String ids read by getCodeName, which takes an index from 0 to 4.
    */
   private static final int[] codeOffsets = new int[] { 214, 215, 212, 213, 216 };

   /**
    * Columns as the methods below use them: 0 is the level compared with the timer's level and 1
    * is the cost paid through addProgress. Then, per generation, come a name string id (2 or 6), a
    * sprite id (3 or 7), a slot number 0–4 (4 or 8) and a value (5 or 9). Rows are scanned in
    * order, so a slot's first row is its default and the cursor advances by row index.
    */
   private static final int[][] slotTable = new int[][] { { 1, 0, 257, 0, 0, 1, 257, 0, 0, 2 }, { 1, 0, 237, 71, 1, 3, 278, 163, 1, 3 }, { 1, 0, 217, 97, 2, 3, 258, 189, 2, 1 }, { 1, 0, 227, 81, 3, 1, 268, 173, 3, 3 }, { 1, 0, 242, 117, 4, 3, 283, 209, 4, 1 }, { 1, 0, 247, 127, 0, 1, 247, 219, 0, 1 }, { 1, 315, 219, 101, 2, 1, 260, 193, 2, 1 }, { 1, 315, 226, 79, 3, 2, 267, 171, 3, 1 }, { 1, 400, 240, 77, 1, 1, 281, 169, 1, 3 }, { 1, 400, 241, 115, 4, 2, 282, 207, 4, 1 }, { 1, 400, 250, 133, 0, 1, 250, 225, 0, 1 }, { 1, 400, 222, 107, 2, 3, 263, 199, 2, 3 }, { 1, 400, 230, 87, 3, 1, 271, 179, 3, 1 }, { 2, 530, 238, 73, 1, 2, 279, 161, 1, 2 }, { 2, 530, 244, 121, 4, 1, 285, 213, 4, 3 }, { 2, 673, 232, 91, 3, 2, 273, 183, 3, 3 }, { 2, 673, 252, 137, 0, 2, 252, 229, 0, 2 }, { 2, 673, 221, 105, 2, 3, 262, 197, 2, 2 }, { 2, 673, 256, 145, 0, 2, 256, 237, 0, 2 }, { 2, 673, 228, 83, 3, 3, 269, 175, 3, 2 }, { 3, 660, 248, 129, 0, 3, 248, 221, 0, 3 }, { 3, 660, 239, 75, 1, 1, 280, 159, 1, 1 }, { 3, 842, 225, 113, 2, 2, 266, 205, 2, 1 }, { 3, 842, 233, 93, 3, 2, 274, 185, 3, 2 }, { 3, 842, 254, 141, 0, 3, 254, 233, 0, 3 }, { 3, 842, 220, 103, 2, 2, 261, 195, 2, 2 }, { 3, 842, 243, 119, 4, 3, 284, 211, 4, 3 }, { 4, 1320, 236, 69, 1, 2, 277, 165, 1, 2 }, { 4, 1320, 249, 131, 0, 2, 249, 223, 0, 2 }, { 4, 1685, 223, 109, 2, 2, 264, 201, 2, 3 }, { 4, 1685, 245, 123, 4, 2, 286, 215, 4, 2 }, { 4, 1685, 229, 85, 3, 1, 270, 177, 3, 1 }, { 4, 1685, 235, 67, 1, 3, 276, 167, 1, 1 }, { 4, 1685, 251, 135, 0, 2, 251, 227, 0, 2 }, { 5, 2640, 218, 99, 2, 1, 259, 191, 2, 3 }, { 5, 2640, 246, 125, 4, 1, 287, 217, 4, 2 }, { 5, 3370, 231, 89, 3, 3, 272, 181, 3, 3 }, { 5, 3370, 253, 139, 0, 1, 253, 231, 0, 1 }, { 5, 3370, 234, 95, 3, 3, 275, 187, 3, 2 }, { 5, 3370, 224, 111, 2, 1, 265, 203, 2, 2 }, { 5, 3370, 255, 143, 0, 3, 255, 235, 0, 3 } };

   /**
    * One bit per row: 41 rows >> 5 = 1, plus 1, gives 2 ints, so bit indices 0–63 fit.
    */
   private static final int bitmaskSize = 1 + (slotTable.length >> 5);

   /**
    * Static, so bits set through markSelectable on any instance are seen by all of them until
    * clearBits.
    */
   private static int[] bitmask = new int[bitmaskSize];

   /**
    * Created lazily by isSelectable. Each row's byte array is as long as the row, but only the
    * name column of the current generation is used, so generations 0 and 1 cache their answers
    * separately in columns 2 and 6.
    */
   private static byte[][] selectableCache;

   /**
    * Indexed by sprite id; draw, getCachedWidth and the marker lookup dereference it.
    */
   private Sprite[] sprites;

   /**
    * Row index into slotTable chosen for each of the five slots.
    */
   private int[] slots;

   /**
    * Copy made by saveSlots; null until the first call.
    */
   private int[] savedSlots;

   /**
    * Row of slotTable being paid for, or -1 once the cursor has run past the last row.
    */
   private int currentIndex;

   /**
    * Cost still owed on the cursor row; 0 when the cursor is -1.
    */
   private int pendingSum;

   /**
    * Cached result of computePendingBonus, which computePendingSum returns while it is positive;
    * updateCursor resets it to 0.
    */
   private int pendingTotal;

   /**
    * Rows paid off since the last saveSlots or clearPending; these rows sit just below the cursor.
    */
   private int pendingCount;

   /**
    * Cleared by readFrom when incoming data fails a range check; draw then draws nothing.
    */
   private boolean valid = true;

   public static final int[] bonusCodes = new int[] { 535, 536, 537, 538, 539, 495, 497, 499, 501, 503, 505, 507, 509, 511, 513, 515, 517, 519, 521, 523, 525, 527, 529, 531, 533 };

   /**
    * Indices 0–4 are written by randomizeFlags and mergeFrom but never by setFlag. Only indices 5
    * onward are saved, loaded and joined into text.
    */
   private int[] flags;

   /**
    * Supplies the level compared with column 0 in addProgress and getActiveIndex.
    */
   private IdMap timer;

   /**
    * Computed once from the first caller's generation and scene, then returned to every instance.
    */
   private static int cachedWidth;

   private String name;

   private int generation;

   private String grade;

   private int level;

   private int score;

   private int bonus;

   private int penalty;

   private boolean active;

   /**
    * Time added by addTicks; draw divides it by period and altPeriod to drive the idle animation.
    */
   private long tick;

   /**
    * Length of each half of the jitter cycle in draw.
    */
   private int period;

   /**
    * Window length for the frame-hold test in draw; draw picks a new one whenever the test fails.
    */
   private int altPeriod;

   /**
    * Frame shown during a hold window.
    */
   private int phase;

   /**
    * Pixel offset added on alternate periods; jitterY below works the same way.
    */
   private int jitterX;

   private int jitterY;

   /**
    * Third index into slotBounds, which only has room for 0 or 1.
    */
   private int scene;

   // tag -> number of times recorded
   private Hashtable counts;

   private int rank;

   // flag indices already handed out by pickFreeFlag()
   private boolean[] usedFlags;

   /**
    * Running total of the amounts given to spendAndAdvance, unless it is set directly.
    */
   private int spent;

   private boolean rewarded;

   public PlayerState(String name, int generation, boolean active) {
      this.name = name;
      this.generation = generation;
      this.slots = new int[5];
      this.active = active;
      // Random timing values so every creature animates at its own rhythm.
      this.period = 1500 + MathUtil.randomInt() % 1500;
      // Slot numbers come from column 4 for generation 0 and from column 8 otherwise.
      int slotColumn = this.generation == 0 ? 4 : 8;
      this.altPeriod = 200 + MathUtil.randomInt() % 2000;
      // & 2 keeps only bit 1, so phase is 0 or 2; the & 1 below makes each jitter 0 or 1.
      this.phase = MathUtil.randomInt() & 2;
      this.jitterX = MathUtil.randomInt() & 1;
      this.jitterY = MathUtil.randomInt() & 1;
      this.scene = 0;

      for (int i = 0; i < this.slots.length; ++i) {
         this.slots[i] = -1;
      }

      // Each slot starts with the first table row that belongs to it.
      for (int row = 0; row < slotTable.length; ++row) {
         final int slot;
         // In both generations rows 0–4 carry slots 0–4, so the slots start as [0, 1, 2, 3, 4].
         if (this.slots[slot = slotTable[row][slotColumn]] == -1) {
            this.slots[slot] = row;
         }
      }
      // currentIndex starts at 0, so the scan begins at row 1. Rows 1–5 cost 0 and are passed over
      // and row 6 costs 315, which gives currentIndex 6 and pendingSum 315 if row 6 has a name.
      this.updateCursor();
      this.counts = new Hashtable();
      this.flags = new int[25];
      this.grade = Navigator.getString(437);
   }

   public PlayerState() {
      this(null, 0, true);
   }

   public final void save(DataOutputStream out) {
      // Writes in a fixed order that load reads back. Flags 0–4 are not written, only the array
      // length and indices 5 onward. An IOException stops the writing without any signal, leaving
      // a shortened record.
      try {
         out.writeInt(this.generation);
         out.writeInt(this.score);
         out.writeInt(this.bonus);
         out.writeInt(this.penalty);
         out.writeUTF(this.grade);
         out.writeBoolean(this.active);
         out.writeInt(this.currentIndex);
         out.writeInt(this.pendingSum);
         out.writeInt(this.pendingTotal);
         out.writeInt(this.flags.length);
         for (int i = 5; i < this.flags.length; ++i) {
            out.writeInt(this.flags[i]);
         }

         out.writeUTF(this.name);
         out.writeInt(this.scene);
         for (int i = 0; i < 5; ++i) {
            out.writeInt(this.slots[i]);
         }
         // A null counts table is written as size 0, which load reads back as an empty table.
         if (this.counts != null) {
            // tag/count pairs
            out.writeInt(this.counts.size());
            final Enumeration keys = this.counts.keys();

            while (keys.hasMoreElements()) {
               final Integer tag = (Integer)keys.nextElement();
               final Integer count = (Integer)this.counts.get(tag);
               out.writeInt(tag);
               out.writeInt(count);
            }
         } else {
            out.writeInt(0);
         }
      } catch (IOException e) {
      }
   }

   public final void load(DataInputStream in) {
      // An IOException ends reading without any signal, so the fields read before the failure keep
      // their new values.
      try {
         // Reads the fields in the order save() writes them.
         this.generation = in.readInt();
         this.score = in.readInt();
         this.bonus = in.readInt();
         this.penalty = in.readInt();
         this.grade = in.readUTF();
         this.active = in.readBoolean();
         this.currentIndex = in.readInt();
         this.pendingSum = in.readInt();
         this.pendingTotal = in.readInt();
         final int flagCount = in.readInt();
         // Rejects a count below 5, or one whose remaining ints need more bytes than are
         // available. Example: count 25 needs 20 ints, so at least 80 bytes must be available.
         if (flagCount < 5 || flagCount - 5 > in.available() / 4) {
            throw new IOException();
         }
         // Flags 0–4 come back as 0 until randomizeFlags or mergeFrom sets them.
         this.flags = new int[flagCount];
         for (int i = 5; i < this.flags.length; ++i) {
            this.flags[i] = in.readInt();
         }

         this.name = in.readUTF();
         this.scene = in.readInt();
         for (int i = 0; i < 5; ++i) {
            this.slots[i] = in.readInt();
         }
         final int size = in.readInt();
         this.counts = new Hashtable(size);
         for (int i = 0; i < size; ++i) {
            final Integer tag = new Integer(in.readInt());
            final Integer count = new Integer(in.readInt());
            this.counts.put(tag, count);
         }
      } catch (IOException e) {
      }
   }

   // Marks every creature sprite and the frame after it as needed.
   public static void registerRegions(GameScreen screen) {
      // Marks only ids that draw can reach: the slotBounds ids for every group, generation and
      // scene, and each row's sprite ids in columns 3 and 7, skipping 0 and -1. Each id is marked
      // together with the next one, its mirrored frame.
      for (int i = 0; i < slotBounds.length; ++i) {
         for (int j = 0; j < slotBounds[i].length; ++j) {
            screen.markSpriteLoaded(slotBounds[i][j][1]);
            screen.markSpriteLoaded(slotBounds[i][j][1] + 1);
            screen.markSpriteLoaded(slotBounds[i][j][0]);
            screen.markSpriteLoaded(slotBounds[i][j][0] + 1);
         }
      }
      for (int row = 0; row < slotTable.length; ++row) {
         if (slotTable[row][3] != 0 && slotTable[row][3] != -1) {
            screen.markSpriteLoaded(slotTable[row][3]);
            screen.markSpriteLoaded(slotTable[row][3] + 1);
         }
         if (slotTable[row][7] != 0 && slotTable[row][7] != -1) {
            screen.markSpriteLoaded(slotTable[row][7]);
            screen.markSpriteLoaded(slotTable[row][7] + 1);
         }
      }
   }

   /**
    * Layers go from back to front: group 0, slot 4, slot 3, group 1, slot 2, group 2, slot 1, slot
    * 0. A slot row whose sprite is -1 falls back to a fixed id per generation. Any id still 0 or
    * -1 after that is skipped.
    */
   public final void draw(Graphics graphics, int x, int y, boolean mirrored, boolean selected, boolean hideMarker) {
      if (this.valid) {
         if (this.sprites != null) {
            final int screenWidth = Navigator.getWidth();
            final int screenHeight = Navigator.getHeight();
            int drawX = x;
            int drawY = y;
            // Sprite ids come from column 3 for generation 0 and from column 7 otherwise.
            final int spriteColumn = this.generation == 0 ? 3 : 7;

            for (int layer = 0; layer < 8; ++layer) {
               final int layerSprite;
               int spriteId;
               switch (layer) {
                  case 0:
                     spriteId = layerSprite = slotBounds[0][this.generation][this.scene];
                     break;
                  case 2:
                     if ((spriteId = slotTable[this.slots[3]][spriteColumn]) == -1) {
                        spriteId = this.generation == 0 ? 79 : 171;
                     }
                     break;
                  case 3:
                     spriteId = layerSprite = slotBounds[1][this.generation][this.scene];
                     break;
                  case 4:
                     if ((spriteId = slotTable[this.slots[2]][spriteColumn]) == -1) {
                        spriteId = this.generation == 0 ? 101 : 193;
                     }
                     break;
                  case 5:
                     spriteId = layerSprite = slotBounds[2][this.generation][this.scene];
                     break;
                  case 6:
                     if ((spriteId = slotTable[this.slots[1]][spriteColumn]) == -1) {
                        spriteId = this.generation == 0 ? 69 : 161;
                     }
                     break;
                  case 7:
                     if ((spriteId = slotTable[this.slots[0]][spriteColumn]) == -1) {
                        spriteId = this.generation == 0 ? 127 : 221;
                     }
                     break;
                  default:
                     if ((spriteId = slotTable[this.slots[4]][spriteColumn]) == -1) {
                        spriteId = this.generation == 0 ? 121 : 213;
                     }
               }

               if (spriteId != 0 && spriteId != -1) {
                  // For slot 1, ids 77, 73, 69 and 75 become 71 whenever slot 0 is not row 0. This
                  // happens before the mirror step, so a mirrored draw uses 72.
                  if (layer == 6 && (spriteId == 77 || spriteId == 73 || spriteId == 69 || spriteId == 75) && this.slots[0] != 0) {
                     spriteId = 71;
                  }
                  if (mirrored) {
                     // Mirrored frames sit at the next id, matching the pairs that registerRegions
                     // marks.
                     ++spriteId;
                  }
                  Sprite sprite;
                  if ((sprite = this.sprites[spriteId]) != null) {
                     // The shift changes drawX and drawY themselves, so it carries over to layers
                     // 6 and 7 and to the marker, not only to layer 5.
                     if (layer == 5) {
                        // Idle animation: every other period the following layers are shifted slightly.
                        if ((this.tick / this.period & 1L) == 0L) {
                           drawY += this.jitterY;
                           if (!mirrored) {
                              drawX += this.jitterX;
                           } else {
                              drawX -= this.jitterX;
                           }
                        }
                        // While tick / altPeriod is a multiple of 3, the layer holds frame phase.
                        // Any other draw shows frame 0 and picks a new altPeriod and phase, which
                        // moves the window boundaries.
                        if (this.tick / this.altPeriod % 3L == 0L) {
                           sprite.setFrame(this.phase);
                        } else {
                           this.altPeriod = 1000 + MathUtil.randomInt() % 3000;
                           this.phase = MathUtil.randomInt() & 3;
                           sprite.setFrame(0);
                        }
                     }
                     // Skips a sprite whose box, placed at the position adjusted by its anchor,
                     // lies entirely off screen.
                     if (drawX - sprite.getAnchorX() < screenWidth && drawY - sprite.getAnchorY() < screenHeight && drawX - sprite.getAnchorX() > -sprite.getWidth() && drawY - sprite.getAnchorY() > -sprite.getHeight()) {
                        sprite.draw(graphics, drawX, drawY);
                     }
                  }
               }
            }
            if (!hideMarker) {
               Sprite marker = null;
               // When a player is both selected and inactive, the selected marker wins.
               if (selected) {
                  marker = this.sprites[253];
               } else if (this.isInactive()) {
                  marker = this.sprites[254];
               }

               if (marker != null) {
                  // Marker for a selected or inactive player, placed above sprite 55 and drawn only when on screen.
                  final int markerY = drawY - this.sprites[55].getAnchorY() - 2;
                  int markerX;
                  if (mirrored) {
                     // The offset from sprite 55's anchor and half width is applied in the
                     // opposite direction for a mirrored draw.
                     markerX = drawX + this.sprites[55].getAnchorX() - (this.sprites[55].getWidth() >> 1);
                  } else {
                     markerX = drawX - this.sprites[55].getAnchorX() + (this.sprites[55].getWidth() >> 1);
                  }

                  if (markerX - marker.getAnchorX() < screenWidth && markerY - marker.getAnchorY() < screenHeight && markerX - marker.getAnchorX() > -marker.getWidth() && markerY - marker.getAnchorY() > -marker.getHeight()) {
                     marker.draw(graphics, markerX, markerY);
                  }
               }
            }
         }
      }
   }

   public final void addTicks(int ticks) {
      this.tick += ticks;
   }

   private void updateCursor() {
      // Advances currentIndex to the next selectable slot with a cost, summing the costs passed on the way.
      this.pendingTotal = 0;
      // A cursor of -1 stays -1; this is only reset by load, readFrom or mergeCounts.
      if (this.currentIndex != -1) {
         int cost = 0;

         // The index is raised before the test, so the current row is never chosen again. Rows
         // with zero cost or no name are passed over, but their cost still goes into the sum.
         // Example: from row 6, row 7 costs 315 and is taken, so pendingSum is 315; from row 40
         // the loop ends at 41 and the cursor becomes -1.
         do {
            ++this.currentIndex;
            if (this.currentIndex < slotTable.length) {
               cost += slotTable[this.currentIndex][1];
            }
         } while (this.currentIndex < slotTable.length && (slotTable[this.currentIndex][1] == 0 || !this.isSelectable(this.currentIndex)));

         if (this.currentIndex < slotTable.length) {
            this.pendingSum = cost;
         } else {
            this.currentIndex = -1;
            this.pendingSum = 0;
         }
      }
   }

   public final void saveSlots() {
      // Snapshot of the current slot assignments for slotsChanged().
      this.pendingCount = 0;
      if (this.savedSlots == null) {
         this.savedSlots = new int[5];
      }

      for (int i = 0; i < 5; ++i) {
         this.savedSlots[i] = this.slots[i];
      }

   }

   /**
    * Needs saveSlots to have run at least once, because savedSlots is created there.
    */
   public final boolean slotsChanged() {
      for (int i = 0; i < 5; ++i) {
         if (this.savedSlots[i] != this.slots[i]) {
            return true;
         }
      }

      return false;
   }

   public final boolean hasFlag(int index) {
      return index >= 0 && index < this.flags.length && this.flags[index] != 0;
   }

   public final void setFlag(int index, int value) {
      // Indices below 5 belong to randomizeFlags, and an index out of range is ignored.
      if (index >= 5 && index < this.flags.length) {
         this.flags[index] = value;
      }

   }

   public final int getFlag(int index) {
      return index >= 0 && index < this.flags.length ? this.flags[index] : 0;
   }

   public final void setGrade(String grade) {
      this.grade = grade;
   }

   public final String getGrade() {
      return this.grade == null ? "" : this.grade;
   }

   public final void setScene(int scene) {
      this.scene = scene;
   }

   public final void setSlot(int slot, int row) {
      if (slot >= 0 && slot < 5) {
         this.slots[slot] = row;
      }
   }

   public final int getCachedWidth() {
      // Uses the anchorY of the group 2 sprite. A result of 0 is computed again on the next call,
      // because 0 also means "not cached yet".
      if (cachedWidth == 0) {
         final int spriteIndex = slotBounds[2][this.generation][this.scene];
         cachedWidth = this.sprites[spriteIndex].getAnchorY();
      }

      return cachedWidth;
   }

   public final int getSlot(int slot) {
      return this.slots[slot];
   }

   public final int getSlotValue(int slot) {
      final int valueColumn = this.generation == 0 ? 5 : 9;
      // Reads column 5 or 9 of the row in that slot.
      return slotTable[this.slots[slot]][valueColumn];
   }

   public final void setGeneration(int generation) {
      this.generation = generation;
   }

   public final int getGeneration() {
      return this.generation;
   }

   public final String getSlotName(int row) {
      // Name string ids come from column 2 for generation 0 and from column 6 otherwise.
      final int nameColumn = this.generation == 0 ? 2 : 6;
      return Navigator.getString(slotTable[row][nameColumn]);
   }

   public static String getCodeName(int index) {
      return Navigator.getString(codeOffsets[index]);
   }

   public final void setLevel(int level) {
      this.level = level;
   }

   public final int getLevel() {
      return this.level;
   }

   public final String[] getPendingNames() {
      final String[] names;
      names = new String[this.pendingCount];
      // Walks back from the cursor, or from the table end when it is -1, skipping unnamed rows,
      // and returns the most recent row first. Example: cursor 13, pendingCount 2 and rows 11 and
      // 12 named give the names of rows 12 and 11.
      for (int remaining = this.pendingCount, out = 0, index = this.currentIndex != -1 ? this.currentIndex : slotTable.length; remaining > 0; ++out, --index, --remaining) {
         while (!this.isSelectable(index - 1) && index > 0) {
            --index;
         }
         names[out] = this.getSlotName(index - 1);
      }
      return names;
   }

   public final boolean hasPending() {
      return this.pendingCount > 0;
   }

   public final void clearPending() {
      this.pendingCount = 0;
   }

   public final int getTotalScore() {
      // The bonus and penalty are added straight onto the base score.
      return this.bonus + this.penalty + this.score;
   }

   public final int getScore() {
      return this.score;
   }

   public final void setScore(int score) {
      this.score = score;
   }

   public final void resetBonus(int value) {
      this.bonus = 0;
   }

   public final void setPenalty(int penalty) {
      this.penalty = penalty;
   }

   public final void addProgress(int amount) {
      // Progress pays off the current slot's cost; once the slot's level is behind the timer's level it counts double.
      while (amount > 0) {
         // Zero or negative amounts change nothing. All of the amount goes straight to bonus when
         // the cursor is -1, nothing is owed, or the row's level is above the timer's. Example at
         // equal levels: pendingSum 315 and amount 400 add 315 to bonus, leave 85, raise
         // pendingCount and move the cursor on; the 85 then reduces the next row's cost.
         if (this.currentIndex != -1 && this.pendingSum > 0 && slotTable[this.currentIndex][0] <= this.timer.getLevel()) {
            if (slotTable[this.currentIndex][0] == this.timer.getLevel()) {
               if (amount >= this.pendingSum) {
                  this.bonus += this.pendingSum;
                  amount -= this.pendingSum;
                  ++this.pendingCount;
                  this.updateCursor();
               } else {
                  this.pendingSum -= amount;
                  this.bonus += amount;
                  amount = 0;
               }
            } else if (slotTable[this.currentIndex][0] < this.timer.getLevel()) {
               // A row below the timer's level takes two units of cost per unit of amount, and the
               // bonus gained is half the cost, rounded down. Example: pendingSum 315 and amount
               // 200 give 400 ≥ 315, so bonus rises by 157 and 43 remains. With amount 100,
               // pendingSum would fall to 115 and bonus would rise by 100.
               if (amount << 1 >= this.pendingSum) {
                  this.bonus += this.pendingSum >> 1;
                  amount -= this.pendingSum >> 1;
                  ++this.pendingCount;
                  this.updateCursor();
               } else {
                  this.pendingSum -= amount << 1;
                  this.bonus += amount;
                  amount = 0;
               }
            } else {
               this.bonus += amount;
               amount = 0;
            }
         } else {
            this.bonus += amount;
            amount = 0;
         }
      }

   }

   public final boolean isInactive() {
      return !this.active;
   }

   public final void deactivate(boolean value) {
      // The argument is not read; the player always becomes inactive.
      this.active = false;
   }

   public final String getName() {
      return this.name;
   }

   public final int getPendingSum() {
      return this.pendingSum;
   }

   public final int computePendingSum() {
      // Unless pendingTotal holds a value, adds the cursor row's cost when that row is named, then
      // the cost of each unnamed row directly before it, stopping at the first named one. Example:
      // cursor 13 with row 12 named gives row 13's cost, 530.
      if (this.currentIndex != -1) {
         if (this.pendingTotal > 0) {
            return this.pendingTotal;
         } else {
            int total = 0;
            int back = 1;
            if (this.isSelectable(this.currentIndex)) {
               total += slotTable[this.currentIndex][1];
            }

            while (!this.isSelectable(this.currentIndex - back)) {
               total += slotTable[this.currentIndex - back][1];
               ++back;
            }

            return total;
         }
      } else {
         return 0;
      }
   }

   public final void writeTo(Hashtable data, boolean withGrade) {
      // Uses the keys readFrom looks up; the slots 4 down to 0 go out under ss, ps, st, hr and ht.
      data.put("gen", new Integer(this.generation));
      data.put("cig", new Integer(this.currentIndex));
      data.put("sfg", new Integer(this.pendingSum));
      data.put("sc", new Integer(this.scene));
      if (withGrade) {
         data.put("gr", this.grade);
      }
      data.put("ta", this.joinFlags());
      data.put("ss", new Integer(this.slots[4]));
      data.put("ps", new Integer(this.slots[3]));
      data.put("st", new Integer(this.slots[2]));
      data.put("hr", new Integer(this.slots[1]));
      data.put("ht", new Integer(this.slots[0]));
   }

   public final void collectTags(Vector tags) {
      // One map per tag with a positive count, under the tag and count keys that readFrom reads
      // back; used is always 1.
      final Enumeration keys = this.counts.keys();

      while (keys.hasMoreElements()) {
         final Integer tag = (Integer)keys.nextElement();
         final Integer count;
         final Hashtable entry;
         if ((count = (Integer)this.counts.get(tag)).intValue() > 0) {
            (entry = new Hashtable()).put("tag", tag);
            entry.put("used", new Integer(1));
            entry.put("count", count);
            tags.addElement(entry);
         }
      }

   }

   private String joinFlags() {
      // Writes flags 5 onward as decimal text with no separator. readFrom splits it one character
      // per flag, so values survive only while each is a single digit. Example: flags 1, 0, 2 give
      // "102".
      String text = "";

      for (int i = 5; i < this.flags.length; ++i) {
         text = text + this.flags[i];
      }

      return text;
   }

   public final void setName(String name) {
      this.name = name;
   }

   public final void readFrom(Hashtable data, Vector tags, boolean withSlots) {
      // Range failures clear valid instead of throwing. They are: a missing or unknown generation,
      // a cursor outside -1 to 40, or a slot row that is out of range, belongs to another slot, or
      // has a sprite id outside 1–270. A missing or negative slot entry leaves that slot as it
      // was.
      this.generation = data.get("gen") != null ? ((Integer)data.get("gen")).intValue() : -1;
      if (this.generation != 0 && this.generation != 1) {
         this.valid = false;
      }

      this.currentIndex = (Integer)data.get("cig");
      if (this.currentIndex < -1 || this.currentIndex >= slotTable.length) {
         this.valid = false;
         this.currentIndex = -1;
      }
      this.pendingSum = (Integer)data.get("sfg");
      this.scene = (Integer)data.get("sc");
      int newScore = (Integer)data.get("scr");
      int gained;
      if (DCLonely.trackPenalty) {
         // Example: score 100 and penalty 30 with a new score of 150 give a gain of 50 ≥ 30, so
         // the penalty is cleared. With a new score of 120 the gain of 20 falls short, so 30 is
         // added to bonus and the penalty stays.
         if ((gained = newScore - this.score) >= this.penalty) {
            this.penalty = 0;
         } else {
            this.bonus += this.penalty;
         }
      }
      this.score = newScore;
      if (withSlots) {
         // A slot entry is accepted only if the row belongs to that slot and has a drawable sprite.
         int slotColumn = this.generation == 1 ? 8 : 4;
         int spriteColumn = this.generation == 1 ? 7 : 3;
         int ssRow;
         if ((ssRow = data.get("ss") != null ? ((Integer)data.get("ss")).intValue() : -1) > -1) {
            if (ssRow < slotTable.length && slotTable[ssRow][slotColumn] == 4 && slotTable[ssRow][spriteColumn] > 0 && slotTable[ssRow][spriteColumn] < 271) {
               this.setSlot(4, ssRow);
            } else {
               this.valid = false;
            }
         }

         int psRow;
         if ((psRow = data.get("ps") != null ? ((Integer)data.get("ps")).intValue() : -1) > -1) {
            if (psRow < slotTable.length && slotTable[psRow][slotColumn] == 3 && slotTable[psRow][spriteColumn] > 0 && slotTable[psRow][spriteColumn] < 271) {
               this.setSlot(3, psRow);
            } else {
               this.valid = false;
            }
         }

         int stRow;
         if ((stRow = data.get("st") != null ? ((Integer)data.get("st")).intValue() : -1) > -1) {
            if (stRow < slotTable.length && slotTable[stRow][slotColumn] == 2 && slotTable[stRow][spriteColumn] > 0 && slotTable[stRow][spriteColumn] < 271) {
               this.setSlot(2, stRow);
            } else {
               this.valid = false;
            }
         }

         int hrRow;
         if ((hrRow = data.get("hr") != null ? ((Integer)data.get("hr")).intValue() : -1) > -1) {
            if (hrRow < slotTable.length && slotTable[hrRow][slotColumn] == 1 && slotTable[hrRow][spriteColumn] > 0 && slotTable[hrRow][spriteColumn] < 271) {
               this.setSlot(1, hrRow);
            } else {
               this.valid = false;
            }
         }

         int htRow;
         if ((htRow = data.get("ht") != null ? ((Integer)data.get("ht")).intValue() : -1) > -1) {
            if (htRow < slotTable.length && slotTable[htRow][slotColumn] == 0 && slotTable[htRow][spriteColumn] > 0 && slotTable[htRow][spriteColumn] < 271) {
               this.setSlot(0, htRow);
            } else {
               this.valid = false;
            }
         }
      }
      if (data.get("gr") != null) {
         this.grade = (String)data.get("gr");
      }
      final String flagText = (String)data.get("ta");
      // Each character becomes one flag from index 5 on, so the array is five longer than the
      // text. An empty text gives the default of 25 zeros.
      if (flagText.length() > 0) {
         this.flags = new int[5 + flagText.length()];
         for (int i = 5, charIndex = 0; i < this.flags.length; ++i, ++charIndex) {
            this.flags[i] = Integer.parseInt("" + flagText.charAt(charIndex));
         }

      } else {
         this.flags = new int[25];

         for (int i = 0; i < this.flags.length; ++i) {
            this.flags[i] = 0;
         }
      }

      // Entries go into the existing counts, so counts must already exist; a tag already present
      // is overwritten, and other tags stay.
      if (tags != null) {
         for (int i = 0; i < tags.size(); ++i) {
            Hashtable entry;
            if ((entry = (Hashtable)tags.elementAt(i)) != null && !entry.isEmpty()) {
               final Integer tag = (Integer)entry.get("tag");
               final Integer count = (Integer)entry.get("count");
               this.counts.put(tag, count);
            }
         }
      }

      if (this.currentIndex != -1) {
         // A cursor on an unnamed row moves on to the next payable row, which also replaces
         // pendingSum with that walk's sum; pendingTotal is rebuilt afterwards.
         if (!this.isSelectable(this.currentIndex)) {
            this.updateCursor();
         }

         this.pendingTotal = this.computePendingBonus();
      }

   }

   public final void setSprites(Sprite[] sprites) {
      this.sprites = sprites;
   }

   public final String getTimerName() {
      return this.timer != null ? this.timer.getName() : null;
   }

   public final void setTimer(IdMap timer) {
      this.timer = timer;
   }

   public final int getActiveIndex() {
      // The current slot once the timer has reached its level, otherwise -1.
      if (this.currentIndex == -1) {
         return -1;
      } else {
         return slotTable[this.currentIndex][0] > this.timer.getLevel() ? -1 : this.currentIndex;
      }
   }

   public final int getSlotCode(int row) {
      final int slotColumn = this.generation == 0 ? 4 : 8;
      return slotTable[row][slotColumn];
   }

   /**
    * Takes the choice-th row, counting from 0, whose slot column equals slot, and leaves the slot
    * unchanged if there are not that many. Example, generation 0, slot 1: the rows are 1, 8, 13,
    * …, so choice 2 picks row 13.
    */
   public final void assignSlot(int slot, int choice) {
      int seen = 0;
      final int slotColumn = this.generation == 0 ? 4 : 8;

      for (int row = 0; row < slotTable.length; ++row) {
         int rowSlot;
         if ((rowSlot = slotTable[row][slotColumn]) == slot && seen == choice) {
            this.slots[slot] = row;
            return;
         }

         if (rowSlot == slot) {
            ++seen;
         }
      }

   }

   public final int getPreviousIndex() {
      // When the cursor is -1 this is the last row, 40.
      return this.currentIndex == -1 ? slotTable.length - 1 : this.currentIndex - 1;
   }

   private boolean isSelectable(int row) {
      // A row counts as selectable when its name string for the current generation is not empty.
      // The answer is worked out once per row and generation. Rows out of range, including -1,
      // never count.
      if (row >= 0 && row < slotTable.length) {
         if (selectableCache == null) {
            selectableCache = new byte[slotTable.length][];
         }

         if (selectableCache[row] == null) {
            selectableCache[row] = new byte[slotTable[row].length];
         }

         // 0 = unknown, 1 = no name, 2 = has a name
         final int nameColumn = this.generation == 0 ? 2 : 6;
         if (selectableCache[row][nameColumn] == 0) {
            selectableCache[row][nameColumn] = 1;
            if (this.getSlotName(row).length() > 0) {
               selectableCache[row][nameColumn] = 2;
            }
         }

         return selectableCache[row][nameColumn] == 2;
      } else {
         return false;
      }
   }

   public final void recordCount(int tag) {
      // A tag not seen before starts from 0, so its first call stores 1.
      Integer stored = (Integer)this.counts.get(new Integer(tag));
      int count = 0;
      if (stored != null) {
         count = stored;
      }

      ++count;
      this.counts.put(new Integer(tag), new Integer(count));
   }

   public final int getRank() {
      return this.rank;
   }

   public final void setRank(int rank) {
      this.rank = rank;
   }

   public final void randomizeFlags(PlayerState other) {
      // Must run before pickFreeFlag or allFlagsUsed, which read the usedFlags array created here.
      // Each of flags 0–4 ends as 1 or 2, so hasFlag sees all five as set.
      this.usedFlags = new boolean[5 + 20];

      // Flag 0 is 1 only on a coin flip when the player has some counts but fewer tags than
      // rewardTable. When the player holds every tag, the next test forces it to 1.
      this.flags[0] = this.getCountTotal() > 0 && this.counts.size() < DCLonely.rewardTable.size() && (MathUtil.randomInt() & 1) == 1 ? 1 : 2;

      if (DCLonely.rewardTable.size() == this.counts.size()) {
         this.flags[0] = 1;
      }

      this.flags[1] = (MathUtil.randomInt() & 1) == 1 ? 1 : 2;
      // Higher total score than the other player.
      this.flags[2] = this.getTotalScore() > other.getTotalScore() ? 1 : 2;
      this.flags[3] = (MathUtil.randomInt() & 1) == 1 ? 1 : 2;
      // A tie gives 2, the same as a lower total.
      this.flags[4] = this.getCountTotal() > other.getCountTotal() ? 1 : 2;
   }

   public final int pickFreeFlag() {
      // Keeps drawing random indices until one is set and not yet used, so it can return 0–4 as
      // well as later flags. The allFlagsUsed check ensures such an index exists before the loop
      // starts.
      if (this.allFlagsUsed()) {
         return -1;
      } else {
         int index;
         do {
            index = MathUtil.randomInt() % 25;
         } while(!this.hasFlag(index) || this.usedFlags[index]);

         this.usedFlags[index] = true;
         return index;
      }
   }

   // Turns the amount into progress and marks this player as rewarded.
   public final void spendAndAdvance(int amount) {
      // Each unit becomes 25 progress. Example: amount 4 feeds 100 into addProgress and adds 4 to
      // spent.
      final int progress = 25 * amount;
      this.addProgress(progress);
      this.spent += amount;
      this.rewarded = true;
   }

   public final void setSpent(int spent) {
      this.spent = spent;
   }

   public final int getSpent() {
      return this.spent;
   }

   public final boolean allFlagsUsed() {
      // Checks only the 25 entries of usedFlags.
      for (int i = 0; i < this.usedFlags.length; i++) {
         if (!this.usedFlags[i] && this.hasFlag(i)) {
            return false;
         }
      }

      return true;
   }

   public final boolean isRewarded() {
      return this.rewarded;
   }

   public final void setRewarded(boolean rewarded) {
      this.rewarded = rewarded;
   }

   public final int pickUnusedCode(boolean found) {
      // Random unset flag index from 5 to 24, or -1 if every flag is set.
      found = false;
      for (int i = 5; i < this.flags.length; ++i) {
         if (this.flags[i] == 0) {
            found = true;
         }
      }

      if (found == false) {
         return -1;
      } else {
         int index;
         do {
            // Keeps drawing until it hits an index whose flag is 0.
            index = 5 + MathUtil.randomInt() % 20;
         } while(this.hasFlag(index));

         return index;
      }
   }

   public final int getCountTotal() {
      if (this.counts == null) {
         return 0;
      } else {
         final Enumeration keys = this.counts.keys();
         int total = 0;

         while (keys.hasMoreElements()) {
            final Integer tag = (Integer)keys.nextElement();
            total += (Integer)this.counts.get(tag);
         }

         return total;
      }
   }

   public final int getCount(int tag) {
      if (this.counts == null) {
         return 0;
      } else {
         final Integer count;
         return (count = (Integer)this.counts.get(new Integer(tag))) == null ? 0 : count;
      }
   }

   public final String findAlternative(int slot) {
      // Name of a random other selectable row for the slot, falling back to the first such row.
      int target = MathUtil.randomInt() % 5;
      final int slotColumn = this.generation == 0 ? 4 : 8;
      int fallback = 0;
      int seen = 0;

      for (int row = 0; row < slotTable.length; ++row) {
         if (slotTable[row][slotColumn] == slot) {
            if (fallback == 0 && row != this.slots[slot] && this.isSelectable(row)) {
               fallback = row;
            }

            if (seen == target) {
               if (row != this.slots[slot] && this.isSelectable(row)) {
                  return this.getSlotName(row);
               }

               // Raising target makes the next row of the same slot the candidate when the chosen
               // row is the current one or has no name. If the slot's rows run out the fallback is
               // used, and with no candidate at all the fallback stays 0, giving row 0's name.
               ++target;
            }

            ++seen;
         }
      }

      return this.getSlotName(fallback);
   }

   public final String getSlotNameAt(int slot) {
      return this.getSlotName(this.slots[slot]);
   }

   public final String pickRandomName(boolean owned) {
      if (owned) {
         // counts must not be empty, because its size is the modulus; the chosen tag's rewardTable
         // vector gives the name at element 0.
         int target = MathUtil.randomInt() % this.counts.size();
         final Enumeration keys = this.counts.keys();
         for (int i = 0; keys.hasMoreElements() && i <= target; ++i) {
            final Integer tag = (Integer)keys.nextElement();
            if (i == target) {
               return (String)((Vector)DCLonely.rewardTable.get(tag)).elementAt(0);
            }
         }
      } else {
         // Nothing left that this player does not own.
         if (DCLonely.rewardTable.size() == this.counts.size()) {
            return "";
         }
         int target = MathUtil.randomInt() % (DCLonely.rewardTable.size() - this.counts.size());
         final Enumeration keys = DCLonely.rewardTable.keys();
         // Each owned tag pushes target and i forward together, so target ends up counting only
         // tags the player does not own. Example: keys A (owned), B, C and target 1 skip A, pass B
         // and return C.
         for (int i = 0; keys.hasMoreElements() && i <= target;) {
            final Integer tag = (Integer)keys.nextElement();
            if (this.getCount(tag) > 0) {
               target++; i++;
            }
            else if (i == target) {
               return (String)((Vector)DCLonely.rewardTable.get(tag)).elementAt(0);
            }
            else {
               i++;
            }
         }
      }
      return "";
   }

   public final void mergeFrom(PlayerState other) {
      // Fills unset flags from the other player.
      for (int i = 0; i < this.flags.length; ++i) {
         if (this.flags[i] == 0) {
            this.flags[i] = other.getFlag(i);
         }
      }

      if (DCLonely.shareGrade) {
         this.grade = other.grade;
      }

      this.mergeCounts(other);
   }

   public final void syncWith(PlayerState other) {
      // The penalty is always cleared, and it moves into bonus only when the other player's score
      // gain over this one falls short of it. The new score is the other player's total, which
      // already includes their bonus and penalty.
      final int total = other.getTotalScore();
      final int gained;
      if ((gained = other.score - this.score) >= this.penalty) {
         this.penalty = 0;
      } else {
         this.bonus += this.penalty;
         this.penalty = 0;
      }
      this.score = total;
   }

   public final void mergeCounts(PlayerState other) {
      // Take over the other player's progress if it is further along.
      if (this.currentIndex != -1 && other.currentIndex != -1 && this.currentIndex < other.currentIndex) {
         this.currentIndex = other.currentIndex;
         this.pendingSum = other.pendingSum;
         this.pendingTotal = this.computePendingBonus();
      } else if (this.currentIndex != -1 && other.currentIndex == -1) {
         this.currentIndex = -1;
         this.pendingSum = 0;
         this.pendingTotal = 0;
      }

      // Merge counts: take higher count per reward entry
      Integer tag;
      final Enumeration keys = DCLonely.rewardTable.keys();

      while (keys.hasMoreElements()) {
         tag = (Integer)keys.nextElement();
         final Integer count = new Integer(other.getCount(tag));
         // Only tags in rewardTable are considered. A tag is added only with a positive count, and
         // an existing tag is replaced only by a higher count.
         if (this.counts.containsKey(tag)) {
            if (this.getCount(tag) < other.getCount(tag)) {
               this.counts.remove(tag);
               this.counts.put(tag, count);
            }
         } else if (other.getCount(tag) > 0 && count > 0) {
            this.counts.put(tag, count);
         }
      }

   }

   public static int getSlotCount() {
      return slotTable.length;
   }

   public static boolean isBitSet(int index) {
      // Example: index 37 gives word 37 >> 5 = 1 and bit 37 & 31 = 5. Indices must stay below 64
      // while the mask has 2 words.
      return (bitmask[index >> 5] & 1 << (index & 31)) != 0;
   }

   public static void setBit(int index, boolean value) {
      if (value) {
         bitmask[index >> 5] |= 1 << (index & 31);
      } else {
         bitmask[index >> 5] &= ~(1 << (index & 31));
      }

   }

   public static void clearBits() {
      // Clears the shared mask for every instance.
      for (int i = 0; i < bitmask.length; ++i) {
         bitmask[i] = 0;
      }

   }

   public final void markSelectable() {
      // Sets the bit of each selectable slot completed since the last snapshot.
      for (int remaining = this.pendingCount, end = this.currentIndex != -1 ? this.currentIndex : slotTable.length; remaining > 0; --remaining) {
         if (this.isSelectable(end - remaining)) {
            setBit(end - remaining, true);
         }
      }

   }

   public final int getBonusTotal() {
      return this.bonus + this.penalty;
   }

   public final int getBonus() {
      return this.bonus;
   }

   private int computePendingBonus() {
      // Walks back from the cursor row, adding each row's cost until the total reaches pendingSum
      // or row 0 is reached. Nothing is added when pendingSum does not exceed the cursor row's own
      // cost. Example: cursor 13 (cost 530) and pendingSum 1000 add 530, then 400 from row 12 to
      // reach 930, then 400 from row 11 to reach 1330; the walk stops at row 10 and returns 1330.
      int total = 0;
      if (this.currentIndex != -1) {
         for (int index = this.currentIndex; this.pendingSum > slotTable[this.currentIndex][1]; --index) {
            if (this.pendingSum <= total || index <= 0) {
               break;
            }

            total += slotTable[index][1];
         }

         return total;
      } else {
         return 0;
      }
   }
}
