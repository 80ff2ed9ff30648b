/**
 * Queues chains of ActorState records on ScriptScheduler, where each record has a parentSlot and
 * most set a backupSlot equal to another record's parentSlot, with kind and rank as the record's
 * values. queueStageEvents picks the chain from BattleScene.nextStageId. queueStageSequence builds
 * a two-part chain, slots 0 to 10 and then 21 to 26, varied by two ranks.
 */
public final class StageEvents 
{
	/**
	 * Stages 0–6 queue a script chain only when specialMode is set. Stage 7 always queues its
	 * chain.
	 */
	public static void queueStageEvents() {
		// An id outside 0 to 7 queues nothing; only stage 5 passes a second rank, which adds the
		// slot-25 record.
		switch(BattleScene.nextStageId) {
		case 0:
			if(BattleScene.specialMode)
				queueStageSequence(10, -1);
			break;
		case 1:
			if(BattleScene.specialMode)
				queueStageSequence(11, -1);
			break;
		case 2:
			if(BattleScene.specialMode)
				queueStageSequence(4, -1);
			break;
		case 3:
			if(BattleScene.specialMode)
				queueStageSequence(5, -1);
			break;
		case 4:
			if(BattleScene.specialMode)
				queueStageSequence(6, -1);
			break;
		case 5:
			if(BattleScene.specialMode)
				queueStageSequence(7, 8);
			break;
		case 6:
			if(BattleScene.specialMode)
				queueStageSequence(9, -1);
			break;
		case 7:
			// Builds the same slot chain from 21 to 26 as the tail of queueStageSequence with
			// altRank set, but without its closing -42: the tutorial records no stage result.
			ActorState event = new ActorState();
			event.parentSlot = 21;
			event.backupSlot = 22;
			event.kind = -4;
			event.rank = 0;
			ScriptScheduler.addScript(event);
			ActorState event1 = new ActorState();
			event1.parentSlot = 22;
			event1.backupSlot = 23;
			event1.kind = -36;
			ScriptScheduler.addScript(event1);
			ActorState event2 = new ActorState();
			event2.parentSlot = 23;
			event2.backupSlot = 24;
			event2.kind = -25;
			ScriptScheduler.addScript(event2);
			ActorState event3 = new ActorState();
			event3.parentSlot = 24;
			event3.backupSlot = 25;
			event3.kind = -7;
			event3.rank = 30;
			ScriptScheduler.addScript(event3);
			ActorState event4 = new ActorState();
			event4.parentSlot = 25;
			event4.backupSlot = 26;
			event4.kind = -8;
			event4.rank = 3;
			ScriptScheduler.addScript(event4);
			ActorState event5 = new ActorState();
			event5.parentSlot = 26;
			event5.kind = -5;
			ScriptScheduler.addScript(event5);
			break;
		}
	}

	/**
	 * rank fills the kind -8 record at slot 2 and altRank the kind -8 record at slot 25; a
	 * negative value omits that record. Every caller here passes a non-negative rank.
	 */
	private static void queueStageSequence(int rank, int altRank) {
		ActorState event = new ActorState();
		event.parentSlot = 0;
		event.backupSlot = 1;
		event.kind = -4;
		event.rank = 0;
		ScriptScheduler.addScript(event);
		ActorState event1 = new ActorState();
		event1.parentSlot = 1;
		event1.kind = -41;
		// Map width in pixels minus the 320-pixel view: 40 columns of 16-pixel tiles give 640 -
		// 320 = 320.
		event1.rank = CodeBuilder.mapCols * CodeBuilder.tileWidth - 320;
		ScriptScheduler.addScript(event1);
		if (rank >= 0) {
			ActorState event2 = new ActorState();
			event2.parentSlot = 2;
			event2.backupSlot = 3;
			event2.kind = -8;
			event2.rank = rank;
			ScriptScheduler.addScript(event2);
		}

		ActorState event2 = new ActorState();
		event2.parentSlot = 3;
		event2.kind = -41;
		event2.rank = 0;
		ScriptScheduler.addScript(event2);
		ActorState event3 = new ActorState();
		event3.parentSlot = 4;
		// Slot 4 links straight to slot 10; no records are queued for slots 5 to 9.
		event3.backupSlot = 10;
		event3.kind = -7;
		event3.rank = 1;
		ScriptScheduler.addScript(event3);
		ActorState event4 = new ActorState();
		event4.parentSlot = 10;
		event4.kind = -5;
		ScriptScheduler.addScript(event4);
		ActorState event5 = new ActorState();
		event5.parentSlot = 21;
		event5.backupSlot = 22;
		event5.kind = -4;
		event5.rank = 0;
		ScriptScheduler.addScript(event5);
		ActorState event6 = new ActorState();
		event6.parentSlot = 22;
		event6.backupSlot = 23;
		event6.kind = -36;
		ScriptScheduler.addScript(event6);
		ActorState event7 = new ActorState();
		event7.parentSlot = 23;
		event7.backupSlot = 24;
		event7.kind = -25;
		ScriptScheduler.addScript(event7);
		ActorState event8 = new ActorState();
		event8.parentSlot = 24;
		// Without altRank, slot 24 links directly to 26, skipping the absent slot-25 record; stage
		// 5, with altRank 8, keeps the 24, 25, 26 order.
		if (altRank >= 0) {
			event8.backupSlot = 25;
		} else {
			event8.backupSlot = 26;
		}

		event8.kind = -7;
		event8.rank = 30;
		ScriptScheduler.addScript(event8);
		if (altRank >= 0) {
			ActorState event9 = new ActorState();
			event9.parentSlot = 25;
			event9.backupSlot = 26;
			event9.kind = -8;
			event9.rank = altRank;
			ScriptScheduler.addScript(event9);
		}

		// Slot 26 receives two records, kind -5 and then kind -42, queued in that order.
		ActorState event9 = new ActorState();
		event9.parentSlot = 26;
		event9.kind = -5;
		ScriptScheduler.addScript(event9);
		ActorState event10 = new ActorState();
		event10.parentSlot = 26;
		event10.kind = -42;
		ScriptScheduler.addScript(event10);
	}
}
