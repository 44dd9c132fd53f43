/*
 * Runs each frame of play and then queues its drawing. update moves the player and the enemy,
 * decides whether the enemy has caught the player, opens or closes a close-up encounter, and
 * points the camera. render queues the map, both actors and the HUD (minimap, counters, portrait,
 * meter bar, inventory slots, hint bubble and end-of-level menu) through DrawQueue. Most
 * game-state flags are statics shared with other classes and cleared by reset. While inSubScene is
 * set, both update and render switch to the encounter view: startEncounter saves the enemy's map
 * pose and endEncounter restores it.
 */
import java.util.Random;
import java.util.Vector;

public final class GameEngine {

   public static final byte[] FRAME_STEPS = new byte[]{11, 16, 18, 4, 6, 10};

   static Random random = new Random();
   Animation player;
   Enemy enemy;
   GameMap map;
   /**
    * frameCounter advances once per update outside an encounter; advanceLevel and drawMenu measure
    * their delays as frameCounter - stateStartFrame.
    */
   static int frameCounter;
   static int stateStartFrame;
   static boolean levelComplete;
   static boolean interrupted;
   static boolean lost;
   /**
    * Recomputed each frame only while it is false, so once set it stays set until startEncounter,
    * the encounter collision in update, or reset clears it.
    */
   static boolean alert;
   boolean menuOpen;
   private boolean retryPending;
   static boolean inSubScene;
   private int savedX;
   private int savedY;
   private boolean savedFacing;
   /**
    * Indexed by GameMap.level: the number of eventTable rows with second column 1 needed before
    * allCollected latches, e.g. 4 on level 0.
    */
   static final byte[] requiredCounts = new byte[]{4, 6, 5, 7, 7, 8, 1};
   private static boolean allCollected;
   /**
    * cameraX is the clamped left edge of the 128x160 view and cameraY its bottom edge, so HUD y
    * values are computed by subtracting from cameraY.
    */
   static int cameraX;
   static int cameraY;
   private static int viewWidth;
   private static int viewHeight;
   /**
    * Outline colour of the focus frame drawn at the end of render.
    */
   private int panelColor = 14145495;
   private final byte[] closeIconFrame = new byte[]{23, 5, 10, 9};
   /**
    * Anchor passed for each corner sprite of the focus frame, in corner index order: column from
    * corner % 2, row from corner / 2.
    */
   private final byte[] cornerAnchors = new byte[]{20, 24, 36, 40};
   static boolean showHint;
   static int hintTimer;
   static int hintScroll;
   /**
    * Each row is {x, y, w, h} relative to cameraX and cameraY - 34, drawn filled; rows past the
    * last colour reuse panelColors[3].
    */
   private final short[][] panelSprites = new short[][]{{0, 0, 131, 34}, {55, 4, 70, 28}, {57, 6, 66, 24}, {59, 8, 20, 20}, {81, 8, 20, 20}, {103, 8, 20, 20}};
   private final int[] panelColors = new int[]{16302080, 1447446, 7106255, 8882933};
   private boolean pulseOn;
   /**
    * Holds byte[] items; item[0] selects both the slot sprite cell and the name in
    * GameMap.itemNames.
    */
   Vector inventory;
   /**
    * Only three slots show at a time; the cursor is drawn at selectedIndex - scrollOffset, so
    * selectedIndex is expected to lie within that window.
    */
   int selectedIndex = 0;
   int scrollOffset = 0;
   /**
    * Rectangles {x, y, w, h} in map pixels, searched in order by findExitZone.
    */
   private static short[][] exitZones;

   static {
      // Runs once when the class loads and overwrites GameCanvas.xPositions.
      GameCanvas.xPositions = new int[]{23, 105};
      exitZones = new short[][]{{350, 0, 265, 124}, {0, 170, 200, 120}, {350, 185, 265, 99}};
   }

   /**
    * Each part gets this engine as a back-reference.
    */
   public GameEngine() {
      this.player = new Animation(this);
      this.enemy = new Enemy(this);
      this.map = new GameMap(this);
   }

   /**
    * Inside an encounter, only the collision that ends the chase and the two actor updates run.
    * Otherwise update checks level progress and loss, forces the player's reaction when the enemy
    * is close, moves the actors, decides whether the enemy has caught the player, and finally
    * moves the camera.
    */
   public final void update() {
      if(inSubScene) {
         // The enemy in state 2 touching the player snaps to 5 px left of the player and both
         // switch state (player 5, enemy 31), which also clears the alert.
         if(this.enemy.state == 2 && this.player.state != 5 && DrawQueue.hitsBox(this.player.posX, this.player.posY, SpriteData.frameWidth - 5, 15, this.enemy.posX + 3, this.enemy.posY, SpriteData.offsetX - 6, 15)) {
            this.enemy.posX = this.player.posX - 5;
            this.enemy.posY = this.player.posY;
            this.enemy.prevX = this.enemy.posX;
            this.enemy.prevY = this.enemy.posY;
            this.player.setState((byte)5);
            this.enemy.setState((byte)31);
            this.retryPending = false;
            alert = false;
         }
         this.player.update();
         this.enemy.move();
      } else {
         // Progress and loss checks run only while the level is still being played and the player
         // is not already in state 10.
         if(!lost && !levelComplete && this.player.state != 10) {
            if(!allCollected) {
               // Counts eventTable rows whose second column is 1 each frame and latches
               // allCollected when the count matches requiredCounts for the level.
               int i = 0;

               for(int dir = 0; dir < GameMap.eventTable.length; ++dir) {
                  if(GameMap.eventTable[dir][1] == 1) {
                     ++i;
                  }
               }

               if(i == requiredCounts[GameMap.level]) {
                  allCollected = true;
               }
            }

            // The first frame interrupted is set, the player switches to state 10 and turns around
            // once; the state != 10 guard keeps it from flipping every frame. interrupted itself
            // is only set here when everything is collected and the enemy is idle in state 2
            // outside an encounter.
            if(interrupted || this.enemy.inEncounter || this.enemy.state != 2) {
               if(interrupted && this.player.state != 10) {
                  this.player.setState((byte)10);
                  this.player.facingLeft = !this.player.facingLeft;
                  this.pulseOn = false;
               }
            } else if(allCollected) {
               interrupted = true;
               Enemy.focusMode = false;
               MusicPlayer.playMusic(3);
            }

            // Lives at zero ends the game once the player's state 5 path is 15 steps from its end;
            // stateStartFrame is stamped so drawMenu can open the menu 30 frames later.
            if(!lost && Animation.lives == 0 && this.player.state == 5 && this.player.moveIndex == this.player.path.length - 15) {
               lost = true;
               stateStartFrame = frameCounter;
               this.pulseOn = false;
               Enemy.focusMode = false;
               MusicPlayer.playMusic(4);
            }
         }

         ++frameCounter;
         // Both actors standing in the same room within 30 pixels vertically forces the player
         // into state 4 facing left.
         if(!lost && !alert && !levelComplete && !interrupted && this.player.state != 10 && this.player.state != 4 && this.player.state != 5 && this.enemy.onGround && this.player.onGround && this.enemy.room == this.player.room && Math.abs(this.enemy.posY - this.player.posY) <= 30) {
            this.player.facingLeft = true;
            this.player.setState((byte)4);
         }

         // On level 6, both actors freeze while GameCanvas.levelActive and waitingInput are both
         // set; they also freeze after a win or loss, and the enemy freezes while interrupted.
         if(GameMap.level != 6 || !GameCanvas.levelActive || !GameCanvas.waitingInput) {
            if(!lost && !levelComplete) {
               this.player.update();
               if(!interrupted) {
                  this.enemy.move();
               }
            }
         }

         if(!levelComplete && !lost && !inSubScene && !interrupted && this.enemy.state != 15) {
            if(!alert) {
               boolean caught;
               // A catch is only possible while the player is off the ground, that is, moving
               // along a connection between rooms.
               if(!this.player.onGround && this.enemy.state != 31 && this.player.state != 5) {
                  // Both actors being off the ground on the same connection lane is an immediate
                  // catch.
                  if(!this.enemy.onGround && this.enemy.lane == this.player.lane) {
                     caught = true;
                  } else {
                     // Otherwise both must stand in the same exit zone; -1 from findExitZone never
                     // matches because zone >= 0 is required.
                     int enemyZone = findExitZone(this.enemy.posX, this.enemy.posY);
                     int playerZone = findExitZone(this.player.posX, this.player.posY);
                     if(enemyZone >= 0 && enemyZone == playerZone) {
                        switch(enemyZone) {
                        case 0:
                           caught = true;
                           break;
                        case 1:
                        case 2:
                           if(!this.enemy.onGround && enemyZone == 2) {
                              caught = true;
                              break;
                           }

                           // In zones 1 and 2 the enemy only reacts in room 0 or 3 with subState
                           // 1; it then turns the player toward it instead of catching.
                           if(this.enemy.room != 0 && this.enemy.room != 3 || this.enemy.subState != 1 || this.player.state == 4) {
                              caught = false;
                              break;
                           }

                           if(this.player.posX < this.enemy.posX) {
                              this.player.facingLeft = false;
                           } else {
                              this.player.facingLeft = true;
                           }

                           this.player.setState((byte)4);
                           caught = false;
                           break;
                        default:
                           caught = false;
                        }
                     } else {
                        caught = false;
                     }
                  }
               } else {
                  caught = false;
               }

               // With interrupted, levelComplete, lost or an encounter in effect this whole block
               // is skipped, so alert keeps its previous value.
               alert = caught;
            }

            if(alert) {
               // An enemy still on its connection and idle in state 2 starts an encounter, with
               // pendingState 2 stored for endEncounter to restore. Otherwise an airborne player
               // not already in state 4 is turned toward the enemy and set to state 4.
               if(!this.enemy.inEncounter && !this.enemy.onGround && this.enemy.state == 2) {
                  this.enemy.pendingState = 2;
                  this.startEncounter();
               } else if(this.player.state != 4 && !this.player.onGround) {
                  if(this.player.posX < this.enemy.posX) {
                     this.player.facingLeft = false;
                  } else {
                     this.player.facingLeft = true;
                  }

                  this.player.setState((byte)4);
               }
            }

            // A grounded overlap of the two 10x15 boxes in the same room also starts an encounter,
            // independent of alert.
            if(this.enemy.onGround && this.player.onGround && this.enemy.room == this.player.room && DrawQueue.hitsBox(this.player.posX + SpriteData.frameWidth / 2 - 5, this.player.posY, 10, 15, this.enemy.posX + 5, this.enemy.posY, 10, 15)) {
               this.startEncounter();
            }
         }

         if(Enemy.focusMode) {
            byte dx = Enemy.focusDx;
            byte dy = Enemy.focusDy;
            if(dx != 0 || dy != 0) {
               // Move the focus point step by step towards the enemy without overshooting
               Enemy.focusX = dx == 0?this.enemy.posX:Enemy.focusX + dx;
               // Example: focusX 100, dx 4, enemy at 102 gives 104, clamped back to 102, so the
               // focus stops exactly on the enemy.
               if(dx > 0) {
                  Enemy.focusX = Math.min(this.enemy.posX, Enemy.focusX);
               } else {
                  Enemy.focusX = Math.max(this.enemy.posX, Enemy.focusX);
               }

               Enemy.focusY = dy == 0?this.enemy.posY:Enemy.focusY + dy;
               if(dy > 0) {
                  Enemy.focusY = Math.min(this.enemy.posY, Enemy.focusY);
               } else {
                  Enemy.focusY = Math.max(this.enemy.posY, Enemy.focusY);
               }

               this.map.updateCamera(Enemy.focusX, Enemy.focusY);
               return;
            }

            // With both focus steps zero the camera follows the enemy directly.
            this.map.updateCamera(this.enemy.posX, this.enemy.posY);
         } else {
            this.map.updateCamera(this.player.posX, this.player.posY);
         }
      }

   }

   /**
    * Once everything is collected a catch only clears the alert. Otherwise the enemy's map pose is
    * saved and both actors are placed at fixed screen spots: the enemy enters from the right (x
    * 138) if it stood right of the player, else from the left (x -20). The player stands at x 49,
    * one pixel above the enemy, facing it.
    */
   private void startEncounter() {
      if(allCollected) {
         alert = false;
      } else {
         this.savedX = this.enemy.posX;
         this.savedY = this.enemy.posY;
         this.savedFacing = this.enemy.facingLeft;
         inSubScene = true;
         if(this.enemy.posX > this.player.posX) {
            this.enemy.facingLeft = true;
         } else {
            this.enemy.facingLeft = false;
         }

         this.enemy.posX = this.enemy.facingLeft?138:-20;
         this.enemy.posY = 80 + SpriteData.offsetY / 2;
         this.enemy.setState((byte)2);
         this.enemy.inEncounter = true;
         this.player.posX = 49;
         this.player.posY = this.enemy.posY - 1;
         this.player.onGround = false;
         this.player.facingLeft = !this.enemy.facingLeft;
         this.player.setState((byte)4);
         this.retryPending = false;
         MusicPlayer.playMusic(5);
      }
   }

   /**
    * Restores the pose saved by startEncounter and sets the enemy to pendingState, which is
    * whatever was last stored there.
    */
   public final void endEncounter() {
      inSubScene = false;
      this.enemy.posX = this.savedX;
      this.enemy.posY = this.savedY;
      this.enemy.facingLeft = this.savedFacing;
      this.enemy.prevX = this.enemy.posX;
      this.enemy.prevY = this.enemy.posY;
      this.enemy.setState(this.enemy.pendingState);
      this.enemy.inEncounter = false;
      this.pulseOn = false;
   }

   /**
    * In an encounter the camera is pinned at 0,0 and only the actors are drawn. On the map, the
    * actors are queued after the map, and the HUD is positioned from the clamped camera.
    */
   public final void render() {
      if(inSubScene) {
         GameMap.cameraX = 0;
         GameMap.cameraY = 0;
         GameCanvas.drawCursor(0);
         this.player.draw();
         this.enemy.draw();
      } else {
         this.map.drawMap();
         this.player.draw();
         this.enemy.draw();
         // The view is 128 px wide, so cameraX stays between 0 and pixelWidth - 128; cameraY is
         // GameMap.cameraY + 160 clamped to 0..pixelHeight.
         cameraX = Math.max(GameMap.cameraX, 0);
         cameraX = Math.min(cameraX, this.map.pixelWidth - 128);
         cameraY = Math.max(GameMap.cameraY + 160, 0);
         cameraY = Math.min(cameraY, this.map.pixelHeight);
         viewWidth = 128;
         viewHeight = 160;

         // Minimap frame, rooms and connecting lines
         int mapTop = cameraY - viewHeight;
         DrawQueue.addRect((byte)1, cameraX, mapTop, 109, 26, false, 20, 65280, 100);
         // The room boxes and lines are laid out from 6 px above the frame's top edge.
         mapTop -= 6;
         // Each line is {x, y, dx, dy}, drawn from (x, y) to (x + dx, y + dy) relative to cameraX
         // and mapTop.
         int[][] mapLines = new int[][]{{0, 13, 24, 0}, {31, 13, 11, 0}, {67, 13, 12, 0}, {85, 13, 23, 0}, {42, 19, 25, 0}, {0, 0, 0, 31}, {24, 13, 0, 6}, {31, 13, 0, 6}, {42, 13, 0, 6}, {67, 13, 0, 6}, {79, 13, 0, 6}, {85, 13, 0, 6}, {109, 0, 0, 31}, {175, 0, 0, 31}};
         int[][] mapRooms = new int[][]{{1, 14, 23, 6}, {32, 14, 11, 6}, {68, 14, 11, 6}, {86, 14, 23, 6}, {43, 20, 14, 7}, {32, 27, 7, 3}, {84, 27, 7, 3}};
         int roomColor = 44783;

         for(int index = 0; index < mapRooms.length; ++index) {
            DrawQueue.addRect((byte)1, cameraX + mapRooms[index][0], mapTop + mapRooms[index][1], mapRooms[index][2], mapRooms[index][3], true, 20, roomColor, 100);
         }

         for(int index = 0; index < mapLines.length; ++index) {
            DrawQueue.addLine((byte)3, cameraX + mapLines[index][0], mapTop + mapLines[index][1], cameraX + (mapLines[index][0] + mapLines[index][2]), mapTop + (mapLines[index][1] + mapLines[index][3]), 20, 65280, 100);
         }

         // Minimap markers: enemy at [0],[1], player at [2],[3]
         int[] markers = new int[4];
         // Map x 0..544 scales to 0..108, e.g. posX 272 gives 54. The enemy's y scales by 25/320
         // from the frame top, the player's by 30/320 from mapTop.
         markers[0] = cameraX + this.enemy.posX * 108 / 544;
         markers[1] = cameraY - viewHeight + this.enemy.posY * 25 / 320;
         if(this.enemy.lane < 3) {
            markers[1] -= 8;
         } else if(this.enemy.lane == 4) {
            markers[1] += 4;
         }

         // Keeps the enemy marker no lower than mapTop + 25.
         markers[1] = Math.min(markers[1], mapTop + 26 - 1);
         if(this.enemy.onGround && (this.enemy.room == 3 || this.enemy.room == 5)) {
            markers[0] += 2;
         }

         markers[2] = cameraX + this.player.posX * 108 / 544;
         markers[3] = mapTop + this.player.posY * 30 / 320;
         if(this.player.lane < 3) {
            markers[3] -= 3;
         } else if(this.player.lane == 4) {
            markers[3] += 4;
         }

         if(this.player.onGround && (this.player.room == 3 || this.player.room == 5)) {
            markers[2] += 2;
         }

         for(int index = 0; index < 2; ++index) {
            // index << 1 selects each marker's x,y pair; the enemy uses source x 0 and the player
            // source x 3, both 3x4 cells of sprite 28.
            DrawQueue.addSpriteRegion(28, markers[index << 1] + 1, markers[(index << 1) + 1], index * 3, 0, 3, 4, 20, (byte)0, 100);
         }

         int textX = cameraX + 128 - 3;
         int textY = cameraY - viewHeight + 32;
         DrawQueue.addText((byte)4, new StringBuffer().append(GameMap.pranksDone).append("/").append(GameMap.pranksNeeded).toString(), textX, textY, 24, 65280, 100);
         DrawQueue.addSpriteRegion(46, cameraX + 128 - 2, cameraY - viewHeight + 2, 76, 1, 19, 17, 24, (byte)0, 100);
         int[] livesDigits = new int[2];
         int livesX = cameraX + 128 - 21;
         int livesY = cameraY - viewHeight + 25;
         // The first cell is always cell 4 and the second shows the lives count; each picks a 10
         // px cell at digit * 10 of sprite 33, drawn 9 px apart.
         livesDigits[0] = 4;
         livesDigits[1] = Animation.lives;

         for(int index = 0; index < 2; ++index) {
            DrawQueue.addSpriteRegion(33, livesX + 9 * index, livesY, livesDigits[index] * 10, 0, 10, 10, 6, (byte)0, 100);
         }

         for(int index = 0; index < this.panelSprites.length; ++index) {
            int colorIndex = Math.min(index, this.panelColors.length - 1);
            DrawQueue.addRect((byte)1, cameraX + this.panelSprites[index][0], cameraY - 34 + this.panelSprites[index][1], this.panelSprites[index][2], this.panelSprites[index][3], true, 20, this.panelColors[colorIndex], 100);
         }

         byte[] portraitFrame = null;
         int portraitId = 38;
         int meterHeight = 0;
         int portraitState = 0;
         // Every branch yields 1, so the portrait uses cell 1 whenever the meter is above zero or
         // the enemy is past half of its state 5 path with more than 2 charges, and cell 0
         // otherwise.
         if(this.enemy.state == 5 && this.enemy.moveIndex >= this.enemy.path.length / 2 && Enemy.charges > 2) {
            portraitState = 1;
            if(!this.pulseOn) {
               this.pulseOn = true;
            }
         } else if(Enemy.meter >= 80) {
            portraitState = 1;
         } else if(Enemy.meter > 0) {
            portraitState = 1;
         }

         DrawQueue.addSpriteRegion(26, cameraX + 5, cameraY - 2, portraitState % 3 * 42, 0, 42, 42, 36, (byte)0, 100);
         if(portraitState == 1) {
            // Example: meter 50 gives 71 * 50 / 100 = 35 px; values above 100 are capped at the
            // full 71 px.
            meterHeight = 71 * Math.min(Enemy.meter, 100) / 100;
         }

         // The meter drains one point on even frames unless the enemy is in state 5.
         if(this.enemy.state != 5 && frameCounter % 2 == 0 && Enemy.meter > 0) {
            --Enemy.meter;
         }

         int iconX = cameraX + 25;
         int iconY = cameraY - 52;
         int frameX = cameraX + 25 + 3;
         int frameY = cameraY - 52 - 7;
         // A filled white rounded shape is queued first, then a black outline of the same size on
         // top.
         DrawQueue.addShape((byte)0, frameX - 20, frameY - 14, 40, 29, 22, 22, true, 20, 16777215, 100);
         DrawQueue.addShape((byte)0, frameX - 20, frameY - 14, 40, 29, 22, 22, false, 20, 0, 100);
         if(this.enemy.inEncounter) {
            switch(this.enemy.state) {
            case 3:
               // In state 3 during stage 2, the encounter portrait waits until moveIndex passes a
               // third of Enemy.patience; until then the place-based portrait below is used.
               if(this.enemy.stage == 2 && this.enemy.moveIndex <= Enemy.patience / 3) {
                  break;
               }

               portraitFrame = new byte[]{26, 0, 26, 23};
               portraitId = 25;
               break;
            case 5:
               portraitFrame = new byte[]{26, 0, 26, 23};
               portraitId = 25;
               break;
            default:
               break;
            }
         }

         // Places without a frame array fall back to drawing the whole sprite by id; places 5, 11
         // and 13 keep the default id 38.
         if(portraitFrame == null) {
            switch(Enemy.place) {
            case 0:
               portraitFrame = new byte[]{5, 20, 26, 20};
               portraitId = 43;
               break;
            case 1:
               portraitFrame = new byte[]{3, 2, 23, 21};
               portraitId = 58;
               break;
            case 2:
               portraitFrame = new byte[]{0, 0, 23, 20};
               portraitId = 56;
               break;
            case 3:
               portraitFrame = new byte[]{0, 0, 27, 20};
               portraitId = 3;
               break;
            case 4:
               portraitFrame = new byte[]{62, 64, 30, 21};
               portraitId = 55;
               break;
            case 5:
            case 11:
            case 13:
            default:
               break;
            case 6:
               portraitFrame = new byte[]{44, 7, 25, 23};
               portraitId = 16;
               break;
            case 7:
               portraitId = 2;
               break;
            case 8:
               portraitFrame = new byte[]{5, 0, 21, 21};
               portraitId = 47;
               break;
            case 9:
               portraitFrame = new byte[]{0, 0, 34, 19};
               portraitId = 14;
               break;
            case 10:
               portraitFrame = new byte[]{0, 3, 22, 23};
               portraitId = 36;
               break;
            case 12:
               switch(GameMap.level) {
               case 2:
               case 4:
                  portraitId = 24;
                  break;
               case 3:
               case 5:
                  portraitFrame = new byte[]{46, 2, 22, 23};
                  portraitId = 30;
               }
               break;
            case 14:
               portraitFrame = new byte[]{12, 1, 12, 23};
               portraitId = 45;
               break;
            case 15:
               portraitFrame = new byte[]{14, 6, 22, 22};
               portraitId = 35;
            }
         }

         int portraitX = iconX + 2;
         int portraitY = iconY - 7;
         // Without a frame array, the whole sprite is drawn by its id.
         if(portraitFrame == null) {
            DrawQueue.addSpriteById(portraitId, portraitX, portraitY, 3, (byte)0, 100);
         } else {
            DrawQueue.addSpriteBytes(portraitId, portraitX, portraitY, portraitFrame, 3, (byte)0, 100);
         }

         int barX = cameraX + 1;
         // The bar is 71 px tall with its top at cameraY - 118; the fill grows upward from its
         // bottom edge, since its top is barY + 71 - meterHeight.
         int barY = cameraY - 47 - 71;
         int[] barColors = new int[]{44783, 16776960};
         DrawQueue.addRect((byte)1, barX, barY, 5, 71, true, 20, barColors[0], 100);
         if(Enemy.meter > 0) {
            DrawQueue.addRect((byte)1, barX, barY + (71 - meterHeight), 5, meterHeight, true, 20, barColors[1], 100);
         }

         DrawQueue.addRect((byte)1, barX, barY, 5, 71, false, 20, 0, 100);
         int slotsX = cameraX + 70;
         int slotsY = cameraY - 16;
         int itemCount = this.inventory.size();

         // At most three inventory slots are visible, starting at scrollOffset
         for(int index = 0; index < itemCount; ++index) {
            if(index >= this.scrollOffset) {
               if(index >= itemCount || index >= this.scrollOffset + 3) {
                  break;
               }

               byte[] item = (byte[])this.inventory.elementAt(index);
               // Sprite 38 is read as rows of five 20 px cells, e.g. item 7 gives source x 40, y
               // 20; slots sit 22 px apart.
               DrawQueue.addSpriteRegion(38, slotsX + (index - this.scrollOffset) * 22, slotsY, item[0] % 5 * 20, item[0] / 5 * 20, 20, 20, 3, (byte)0, 100);
            }
         }

         if(itemCount > 0) {
            int cursorSlot = this.selectedIndex - this.scrollOffset;
            // The 21x21 cursor box starts 11 px left of and above the selected slot's point.
            DrawQueue.addRect((byte)1, slotsX + cursorSlot * 22 - 10 - 1, slotsY - 10 - 1, 21, 21, false, 20, 12844824, 100);
            if(showHint) {
               // hintTimer counts render calls while the hint is shown.
               ++hintTimer;
               byte[][] tailFrames = new byte[][]{{0, 1, 5, 25}, {6, 0, 22, 27}, {29, 0, 22, 36}};
               int bubbleX = cameraX + 53;
               int bubbleY = cameraY - 66;
               DrawQueue.addShape((byte)0, bubbleX, bubbleY, 76, 26, 15, 8, true, 20, 13827165, 100);
               DrawQueue.addShape((byte)0, bubbleX, bubbleY, 76, 26, 15, 8, false, 20, 87868, 100);
               // The bubble's tail sprite is shifted by the cursor slot so it points at the
               // selected item.
               DrawQueue.addSpriteById(27, bubbleX + (5 + cursorSlot * 22), bubbleY + 36, 36, (byte)0, 100);
               byte[] selected = (byte[])this.inventory.elementAt(this.selectedIndex);
               String hintText = new StringBuffer().append("Использовать").append(GameMap.itemNames[selected[0]]).toString();
               int textLength;
               // Long hints scroll three characters at a time
               if((textLength = hintText.length()) > 3) {
                  // Every 20 calls the window moves three characters on. Example, a 17-character
                  // hint: windows start at 0, 3, ... 15, and when hintScroll reaches 6 (18 >= 17)
                  // it wraps to 0.
                  if(hintTimer >= 20) {
                     hintTimer = 0;
                     ++hintScroll;
                     if(hintScroll * 3 >= textLength) {
                        hintScroll = 0;
                     }
                  }

                  int end = Math.min((hintScroll + 1) * 3, textLength);
                  hintText = hintText.substring(hintScroll * 3, end);
               }

               DrawQueue.addText((byte)4, hintText, bubbleX + 38, bubbleY + 13 - GameCanvas.lineHeight / 2, 17, 0, 100);
            }
         }

         this.drawMenu();
         if(Enemy.focusMode) {
            // The frame is 75x54 with its top-left corner at (cameraX + 27, cameraY - 107); each
            // corner uses a 10x10 cell of sprite 7 chosen by corner % 2 and corner / 2.
            int frameLeft = cameraX + 64 - 37;
            int frameTop = cameraY - 80 - 27;
            DrawQueue.addRect((byte)1, frameLeft, frameTop, 75, 54, false, 20, this.panelColor, 100);

            for(int corner = 0; corner < 4; ++corner) {
               DrawQueue.addSpriteRegion(7, frameLeft + corner % 2 * 75, frameTop + corner / 2 * 54, corner % 2 * 10, corner / 2 * 10, 10, 10, this.cornerAnchors[corner], (byte)0, 100);
            }

            DrawQueue.addSpriteBytes(7, frameLeft + 75 - 6, frameTop + 54 - 5, this.closeIconFrame, 40, (byte)0, 100);
         }

      }
   }

   /**
    * Clears every engine flag and starts an empty inventory. stateStartFrame, hintTimer and
    * hintScroll are left as they were.
    */
   public final void reset() {
      this.player.reset();
      this.map.initLevel();
      this.enemy.reset();
      this.inventory = new Vector();
      this.selectedIndex = 0;
      this.scrollOffset = 0;
      this.retryPending = false;
      frameCounter = 0;
      lost = false;
      alert = false;
      levelComplete = false;
      interrupted = false;
      allCollected = false;
      this.menuOpen = false;
      showHint = false;
      inSubScene = false;
   }

   /**
    * Input is dropped after a win or loss, while interrupted, and while the enemy is alerted.
    */
   public final void steerPlayer(int input) {
      if(!lost && !levelComplete && !interrupted && !alert) {
         this.player.steer(input);
      }
   }

   public final void releasePlayer(int input) {
      if(!lost && !levelComplete && !interrupted && !alert) {
         this.player.release(input);
      }
   }

   /**
    * Acts only after a level is complete and 40 frames have passed since stateStartFrame. Level 5
    * leads to screen 12, lower levels step up and lead to screen 10, and above 5 nothing happens.
    */
   public static void advanceLevel() {
      if(levelComplete && GameMap.level <= 5 && frameCounter - stateStartFrame >= 40) {
         if(GameMap.level == 5) {
            GameCanvas.setScreen((byte)12);
         } else {
            ++GameMap.level;
            GameCanvas.setScreen((byte)10);
         }

         // The saved best level is only written when a new highest level is reached.
         if(GameMap.level > GameCanvas.bestLevel) {
            GameCanvas.bestLevel = GameMap.level;
            GameCanvas.saveGame();
         }
      }
   }

   private void drawMenu() {
      // menuTop lies 45 px above the view's vertical centre.
      int menuTop = cameraY - viewHeight / 2 - 45;
      String[] labels = new String[]{"Ошибка", "Завершено", "Переиграть", "В меню"};
      if(this.menuOpen) {
         // Two rounded buttons, 32 px apart (option << 5), use labels 2 and 3; the one equal to
         // GameCanvas.screenStep is drawn in the highlight colour.
         for(int option = 0; option < 2; ++option) {
            int centerX = cameraX + viewWidth / 2;
            int centerY = menuTop + 40 + (option << 5);
            DrawQueue.addShape((byte)0, centerX - 37, centerY - 13, 75, 26, 10, 10, true, 20, 0, 100);
            DrawQueue.addShape((byte)0, centerX - 37, centerY - 13, 75, 26, 10, 10, false, 20, GameCanvas.screenStep == option?65280:16776960, 100);
            DrawQueue.addText((byte)4, labels[option + 2], centerX, centerY - GameCanvas.lineHeight / 2, 17, GameCanvas.screenStep == option?65280:16776960, 100);
         }
      }

      int centerX = cameraX + viewWidth / 2;
      // The loss banner sits at menuTop, above the buttons; the completion banner sits 12 px above
      // the view centre.
      int centerY = lost?menuTop:cameraY - viewHeight / 2 - 12;
      if(levelComplete || lost) {
         DrawQueue.addShape((byte)0, centerX - 25, centerY - 13, 50, 26, 12, 12, true, 20, 0, 100);
         DrawQueue.addShape((byte)0, centerX - 25, centerY - 13, 50, 26, 12, 12, false, 20, 16777215, 100);
         DrawQueue.addText((byte)4, labels[lost?0:1], centerX, centerY - GameCanvas.lineHeight / 2, 17, lost?16163866:10675987, 100);
         // The menu opens by itself 30 frames after the loss, with its selection reset to the
         // first button.
         if(lost && !this.menuOpen && frameCounter - stateStartFrame >= 30) {
            this.menuOpen = true;
            GameCanvas.screenStep = 0;
         }
      }
   }

   /**
    * Appends at the end without any duplicate check and without moving scrollOffset or
    * selectedIndex.
    */
   public final void addItem(byte[] item) {
      this.inventory.addElement(item);
   }

   // Returns the index of the exit zone containing the given point, or -1
   private static int findExitZone(int x, int y) {
      for(int zone = 0; zone < exitZones.length; ++zone) {
         // The probe is a 3x3 box at (x + 1, y - 21), and the first zone it overlaps wins.
         if(DrawQueue.intersects(x + 1, y - 21, 3, 3, exitZones[zone][0], exitZones[zone][1], exitZones[zone][2], exitZones[zone][3])) {
            return zone;
         }
      }

      return -1;
   }
}
