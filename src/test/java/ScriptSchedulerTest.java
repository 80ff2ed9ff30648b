import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The battle's script scheduler with a BattleScene as its handler, and the SlotTable entries that
 * gate scripts. Kind -17 scripts set SlotTable.flagBytes[rank], which traces when each one ran.
 */
public class ScriptSchedulerTest {
	private Statics saved;

	@Before
	public void emptyScheduler() throws Exception {
		saved = new Statics(ScriptScheduler.class, SlotTable.class, BattleScene.class);
		new BattleScene(null);
		SlotTable.init();
	}

	@After
	public void restore() throws Exception {
		saved.restore();
	}

	private static void script(int id, int kind, int rank, int next, int stage) {
		ActorState s = new ActorState();
		s.parentSlot = (short) id;
		s.kind = (byte) kind;
		s.rank = rank;
		s.backupSlot = (short) next;
		s.stage = stage;
		ScriptScheduler.addScript(s);
	}

	@Test
	public void scriptsWaitTheirTurnAndStartTheirSuccessorOnTheNextCall() {
		script(0, -17, 10, -1, 0);
		script(0, -7, 2, 5, 0); // waits 2 calls, then starts id 5 in the first free slot
		script(5, -17, 11, -1, 0);
		script(0, -17, 12, -1, 8); // gated by SlotTable entry 8 >>> 3 = 1
		script(0, -4, 0, -1, 0);
		assertTrue("a root script of kind -4 means scripted play", ScriptScheduler.runScripts());
		int[] trace = new int[6];
		for (int call = 0; call < trace.length; call++) {
			if (call == 4) {
				SlotTable.slots[1].status = 4;
			}
			ScriptScheduler.updateTimers();
			trace[call] = SlotTable.flagBytes[10] + 2 * SlotTable.flagBytes[11] + 4 * SlotTable.flagBytes[12];
		}
		assertArrayEquals(new int[] {1, 1, 1, 3, 7, 7}, trace);
	}

	@Test
	public void pollingASlotWhoseSuccessorHasNoScriptGivesNone() {
		script(3, -7, 5, 9, 0); // its successor, id 9, has no script
		ScriptScheduler.triggerScript(3);
		assertNull(ScriptScheduler.pollNextScript(0));
	}

	@Test
	public void aSlotIsReadyAtThreeWhenItsLinkedSlotIsAtFour() {
		SlotTable.slots[1].status = 3;
		assertTrue(SlotTable.isReady(1));
		SlotTable.slots[1].requiredSlot = 2;
		assertFalse(SlotTable.isReady(1));
		SlotTable.slots[2].status = 4;
		assertTrue(SlotTable.isReady(1));
		SlotTable.slots[1].status = 2;
		assertFalse(SlotTable.isReady(1));
	}
}
