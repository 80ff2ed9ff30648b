/*
 * Keeps named high-score tables of ten entries each in a MIDP record store and mirrors them in
 * three parallel arrays. The constructor loads them at once. If no header record is found,
 * initStore can create tables from given names, and addEntry inserts a score in memory and then
 * rewrites that table's record. Within a table, scores run from the lowest in slot 0 to the
 * highest in slot 9, so a score enters only by beating slot 0. Store failures are caught and
 * ignored.
 */
import javax.microedition.midlet.MIDlet;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HighScoreStore {
	private RecordStore store;
	private MIDlet midlet;
	/**
	 * Built once in load and reused by initStore and addEntry to reopen the same store.
	 */
	private String storeName;
	private byte[] record;
	/**
	 * Stays null until tables are loaded or created; every public method checks it before touching
	 * the arrays.
	 */
	private String[] tableNames;
	/**
	 * Indexed [table][slot], parallel to scores; slot 9 holds the best entry.
	 */
	private String[][] playerNames;
	private int[][] scores;

	/**
	 * Loading here swallows every store error; if nothing is read, tableNames stays null, which
	 * lets initStore build fresh tables later.
	 */
	public HighScoreStore(MIDlet midlet) {
		this.midlet = midlet;
		this.load();
	}

	// Record 1 holds the table count; each following record is
	// "table|name|score|name|score..." with ten entries per table.
	private void load() {
		try {
			StringBuffer buffer = new StringBuffer("!");
			this.storeName = buffer.append(this.midlet.getAppProperty("MIDlet-Name")).toString();
		} catch (Exception e) {
		}

		// A '!' plus a nine-character name makes 10 characters, which are cut to the first seven
		// plus '~', so the name is 8 characters long.
		if (this.storeName.length() > 8) {
			this.storeName = (new StringBuffer(String.valueOf(this.storeName.substring(0, 7)))).append(
					"~").toString();
		}

		try {
			this.store = null;
			this.store = RecordStore.openRecordStore(this.storeName, true);
		} catch (RecordStoreException e) {
		}

		if (this.store != null) {
			try {
				this.record = null;
				this.record = this.store.getRecord(1);
			} catch (RecordStoreException e) {
			}

			if (this.record != null) {
				// The count is one signed byte, so up to 127 tables read back correctly.
				byte tableCount = this.record[0];
				this.tableNames = new String[tableCount];
				this.playerNames = new String[tableCount][10];
				this.scores = new int[tableCount][10];
				this.record = null;
				String text = null;

				// Table t lives in record t + 2, since record 1 is the header.
				for (int table = tableCount - 1; table >= 0; --table) {
					try {
						this.record = this.store.getRecord(table + 2);
						text = new String(this.record,
								"UTF-8");
					} catch (Exception e) {
						text = null;
					}

					this.record = null;
					// A table whose record cannot be read stays empty.
					if (text == null) {
						continue;
					}
					// position marks the bar that ends the table name; each step below moves past
					// one bar.
					int position = text.indexOf("|");
					this.tableNames[table] = text.substring(0, position);

					// Slots are read from 9 down to 0, the order in which initStore and addEntry
					// write them. An empty name leaves that name null, and an empty or non-numeric
					// score leaves 0; the last score has no closing bar, so the end of the text
					// ends it.
					for (int slot = 9; slot >= 0; --slot) {
						++position;
						int next = text.indexOf("|", position);
						if (position < next) {
							this.playerNames[table][slot] = text.substring(position, next);
						}

						++next;
						position = text.indexOf("|", next);
						if (position == -1) {
							position = text.length();
						}

						if (next < position) {
							try {
								this.scores[table][slot] = Integer.parseInt(text
										.substring(next, position));
							} catch (NumberFormatException e) {
							}
						}
					}
				}

				try {
					this.record = new byte[1];
					this.store.addRecord(this.record, 0, this.record.length);
				} catch (RecordStoreException e) {
				}
			}

			try {
				if (this.store != null) {
					this.store.closeRecordStore();
				}
			} catch (RecordStoreException e) {
			}
		}
	}

	/**
	 * Runs only when no tables exist. The header and table records are added in order, so on an
	 * empty store they get ids 1, 2, 3 and on, which is where load looks. The names array itself
	 * becomes tableNames.
	 */
	public final void initStore(String[] names, int reserved, int extra) {
		if (this.tableNames == null) {
			this.tableNames = names;
			this.playerNames = new String[this.tableNames.length][10];
			this.scores = new int[this.tableNames.length][10];

			try {
				this.store = null;
				this.store = RecordStore.openRecordStore(this.storeName, true);
			} catch (RecordStoreException e) {
			}

			if (this.store != null) {
				try {
					byte[] header = new byte[] { (byte) this.tableNames.length };
					this.store.addRecord(header, 0, 1);
				} catch (RecordStoreException e) {
				}

				for (int table = 0; table < this.tableNames.length; ++table) {
					String line = names[table];

					// Each new table reads as its name followed by ten '|---|0' entries.
					for (int slot = 9; slot >= 0; --slot) {
						this.scores[table][slot] = 0;
						line = new StringBuffer(String.valueOf(line))
								.append("|").append("---").append("|")
								.append(this.scores[table][slot]).toString();
					}

					try {
						byte[] bytes = line.getBytes("UTF-8");
						this.store.addRecord(bytes, 0, bytes.length);
					} catch (Exception e) {
					}
				}

				try {
					if (this.store != null) {
						this.store.closeRecordStore();
					}
				} catch (RecordStoreException e) {
				}
			}
		}
	}

	/**
	 * Returns the new entry's place from the top, 0 for the best, or -1 when no tables exist, the
	 * table index is too large or the score does not beat slot 0. A score above all ten ends at
	 * target 9 and returns 10 - 9 - 2 + 1 = 0; one beating only slot 0 returns 9. The old slot 0
	 * entry is the one dropped.
	 */
	public final byte addEntry(int table, String name, int score) {
		if (this.tableNames != null && table < this.tableNames.length
				&& this.scores[table][0] < score) {
			byte slot = 1;

			// Shift lower scores down to make room for the new entry
			while (slot < 10 && this.scores[table][slot] < score) {
				this.playerNames[table][slot - 1] = this.playerNames[table][slot];
				this.scores[table][slot - 1] = this.scores[table][slot];
				slot = (byte) (slot + 1);
			}

			byte target;
			this.playerNames[table][target = (byte) (slot - 1)] = name;
			this.scores[table][target] = score;
			byte rank = (byte) (10 - target - 2);
			String line = this.tableNames[table];

			for (int i = 9; i >= 0; --i) {
				// A null name is written as an empty field, which load reads back as null.
				if (this.playerNames[table][i] == null) {
					line = new StringBuffer(String.valueOf(line)).append("|")
							.append("|").append(this.scores[table][i])
							.toString();
				} else {
					line = new StringBuffer(String.valueOf(line)).append("|")
							.append(this.playerNames[table][i]).append("|").append(
									this.scores[table][i]).toString();
				}
			}

			try {
				byte[] bytes = line.getBytes("UTF-8");
				this.store = null;
				this.store = RecordStore.openRecordStore(this.storeName, true);
				// The in-memory table is already updated, so it keeps the new entry even if this
				// write fails.
				this.store.setRecord(table + 2, bytes, 0, bytes.length);
				this.store.closeRecordStore();
			} catch (Exception e) {
			}

			return (byte) (rank + 1);
		} else {
			return -1;
		}
	}

    public final String getName(int table) {
        String name = null;
        if(this.tableNames != null && table >= 0 && table < this.tableNames.length) {
            name = this.tableNames[table];
        }

        return name;
    }

	/**
	 * Uses the same test as addEntry, so it tells beforehand whether a score would be stored.
	 */
	public final boolean qualifies(int table, int score) {
		return this.tableNames != null && table < this.tableNames.length && this.scores[table][0] < score;
	}

	/**
	 * Returns 20 strings, a score and then a name for each slot, so slot 9's score is at 18 and
	 * its name at 19; a score of 0 or below leaves its string null.
	 */
	public final String[] getEntry(int table) {
		String[] entry = null;
		if (this.tableNames != null && table >= 0 && table < this.tableNames.length) {
			entry = new String[20];

			for (int slot = 9; slot >= 0; --slot) {
				if (this.scores[table][slot] > 0) {
					entry[slot << 1] = (new StringBuffer(String
							.valueOf(this.scores[table][slot]))).toString();
				}

				entry[(slot << 1) + 1] = this.playerNames[table][slot];
			}
		}

		return entry;
	}

	public final int getCount() {
		return this.tableNames == null ? 0 : this.tableNames.length;
	}
}
