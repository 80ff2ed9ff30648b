/**
 * Runs event scripts through a fixed table of 20 slots, all kept in static state shared by every
 * caller. addScript registers scripts. activateScript puts each script whose parentSlot equals a
 * trigger id into a free slot. A finished script frees its slot and triggers the scripts keyed by
 * its backupSlot, forming chains. runScripts handles allowed kinds as soon as their SlotTable
 * entry has status 4, while updateTimers steps slot states each tick and hands running scripts to
 * BattleScene.handleEvent. The constructor must run before any static method, since it allocates
 * the arrays.
 */
public final class ScriptScheduler {
   /**
    * Last slot filled by activateScript, read by pollNextScript.
    */
   private static int slotIndex;
   private static BattleScene handler;
   /**
    * Kinds that runScripts handles immediately.
    */
   private static byte[] allowedKinds;
   private static ActorState[] scripts;
   private static int scriptCount;
   /**
    * Successor trigger id, read before releaseSlot clears the slot.
    */
   private static short nextScriptId;
   /**
    * Slot being processed; setSlotTimer writes this slot's timer, so handleEvent can change it.
    */
   private static int currentSlot;
   // [0]: script index per slot, [1]: slot state (-3 free, -2 just activated, -1 running, >0 countdown, 0 done)
   private static int[][] slots;
   /**
    * Set on each activation or release, cleared at the end of updateTimers.
    */
   private static boolean dirty;

   public ScriptScheduler(BattleScene handler, byte[] allowedKinds) {
      ScriptScheduler.handler = handler;
      scripts = new ActorState[128];
      scriptCount = 0;
      ScriptScheduler.allowedKinds = allowedKinds;
      slots = new int[][]{new int[20], new int[20]};
      reset();
   }

   public static void reset() {
      for(int i = 0; i < 20; ++i) {
         slots[0][i] = -3;
         slots[1][i] = -3;
      }

      clearScripts();
   }

   public static void addScript(ActorState script) {
      // Beyond 128 scripts the new one is reported and dropped.
      if (scriptCount >= 128) {
         System.out.println("Script Error: script(id:" + script.parentSlot + ") larger than script tree.");
      } else {
         scripts[scriptCount++] = script;
      }
   }

   public static boolean runScripts() {
      // Each call first activates the scripts with parentSlot 0 again.
      activateScript(0);
      currentSlot = 0;
      boolean blocked = false;

      while(currentSlot < 20) {
         // Only occupied slots are examined; the slot state is not checked.
         if (slots[0][currentSlot] >= 0) {
            byte kind = scripts[slots[0][currentSlot]].kind;
            boolean allowed = false;

            for(int k = allowedKinds.length - 1; k >= 0; --k) {
               if (allowedKinds[k] == kind) {
                  allowed = true;
                  break;
               }
            }

            if (allowed) {
               // stage >>> 3 picks the SlotTable entry, e.g. stage 19 gives entry 2.
               if (SlotTable.slots[scripts[slots[0][currentSlot]].stage >>> 3].status == 4) {
                  handler.handleEvent(scripts[slots[0][currentSlot]], handler.findParent(scripts[slots[0][currentSlot]], -1, -1), -1);
                  nextScriptId = scripts[slots[0][currentSlot]].backupSlot;
                  // The slot is freed before the successor is activated, so the successor may
                  // reuse it; a successor placed in a later slot is handled in this same pass.
                  releaseSlot(currentSlot);
                  if (nextScriptId >= 0) {
                     activateScript(nextScriptId);
                  }
               }
            } else if (scripts[slots[0][currentSlot]].kind == -4) {
               // Kind -4 outside the allowed kinds makes the result true.
               blocked = true;
            }
         }

         ++currentSlot;
      }

      return blocked;
   }

   public static boolean triggerExit() {
      // Activates the scripts keyed by -2.
      return activateScript(-2);
   }

   public static int getCurrentSlot() {
      return currentSlot;
   }

   public static void updateTimers() {
      // Promotes newly activated slots to running first, so slots activated during the second pass
      // keep -2 and wait for the next call.
      for(currentSlot = 19; currentSlot >= 0; --currentSlot) {
         if (slots[1][currentSlot] == -2) {
            slots[1][currentSlot] = -1;
         }
      }

      for(currentSlot = 19; currentSlot >= 0; --currentSlot) {
         if (slots[1][currentSlot] != -3 && slots[1][currentSlot] != -2) {
            if (slots[1][currentSlot] > 0) {
               // A timer of 3 becomes 2, 1, then 0 over three calls, and the slot is released on
               // the third.
               --slots[1][currentSlot];
            } else if (slots[1][currentSlot] == -1) {
               // Stage -1 waits for BattleScene.stageCleared to equal 1 instead of a SlotTable
               // entry.
               if (scripts[slots[0][currentSlot]].stage == -1) {
                  if (BattleScene.stageCleared == 1) {
                     handler.handleEvent(scripts[slots[0][currentSlot]], handler.findParent(scripts[slots[0][currentSlot]], -1, -1), -1);
                     // Kind -8 stays running and is handled again next tick; other kinds finish
                     // unless handleEvent changed the state, e.g. through setSlotTimer.
                     if (scripts[slots[0][currentSlot]].kind != -8 && slots[1][currentSlot] == -1) {
                        slots[1][currentSlot] = 0;
                     }
                  }
               } else if (SlotTable.slots[scripts[slots[0][currentSlot]].stage >>> 3].status == 4) {
                  handler.handleEvent(scripts[slots[0][currentSlot]], handler.findParent(scripts[slots[0][currentSlot]], -1, -1), -1);
                  if (scripts[slots[0][currentSlot]].kind != -8 && slots[1][currentSlot] == -1) {
                     slots[1][currentSlot] = 0;
                  }
               }
            }

            if (slots[1][currentSlot] == 0) {
               nextScriptId = scripts[slots[0][currentSlot]].backupSlot;
               releaseSlot(currentSlot);
               if (nextScriptId >= 0) {
                  activateScript(nextScriptId);
               }
            }
         }
      }

      if (dirty) {
         dirty = false;
      }
   }

   public static void setSlotTimer(int timer) {
      slots[1][currentSlot] = timer;
   }

   public static void triggerScript(int scriptId) {
      // Negative ids are ignored.
      if (scriptId >= 0) {
         activateScript(scriptId);
      }
   }

   private static void releaseSlot(int slot) {
      dirty = true;
      slots[0][slot] = -3;
      slots[1][slot] = -3;
   }

   public static void clearScripts() {
      for(int i = 127; i >= 0; --i) {
         scripts[i] = null;
      }

      scriptCount = 0;
   }

   public static ActorState pollNextScript(int slot) {
      // Frees the slot, activates its successor and returns the script in the last slot
      // activateScript filled; currentSlot moves there. Returns null when no slot was filled.
      nextScriptId = scripts[slots[0][slot]].backupSlot;
      releaseSlot(slot);
      ActorState next;
      if (nextScriptId >= 0 && activateScript(nextScriptId) && slotIndex < 20) {
         currentSlot = slotIndex;
         next = scripts[slots[0][currentSlot]];
      } else {
         next = null;
      }

      return next;
   }

   private static boolean activateScript(int scriptId) {
      boolean activated = false;

      for(int index = 0; index < scriptCount; ++index) {
         // Kind -1 is never activated. Kind -6 takes no slot: it branches to rank when its stage
         // entry's status is 4, otherwise to backupSlot.
         if (scripts[index].parentSlot == scriptId && scripts[index].kind != -1) {
            if (scripts[index].kind == -6) {
               if (SlotTable.slots[scripts[index].stage >>> 3].status == 4) {
                  if (scripts[index].rank != -1) {
                     activated |= activateScript(scripts[index].rank);
                  }
               } else if (scripts[index].backupSlot != -1) {
                  activated |= activateScript(scripts[index].backupSlot);
               }
            } else {
               slotIndex = 0;
               // Takes the lowest free slot; with all 20 busy the script is reported and the
               // remaining matches are skipped.
               while(slots[1][slotIndex] != -3) {
                  if (++slotIndex == 20) {
                     System.out.println("Script Buffer is full,script(id:" + scriptId + ") may lose.");
                     return activated;
                  }
               }

               slots[0][slotIndex] = index;
               slots[1][slotIndex] = -2;
               dirty = true;
               activated = true;
            }
         }
      }

      return activated;
   }
}
