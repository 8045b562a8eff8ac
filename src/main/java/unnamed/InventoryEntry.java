package unnamed;

/**
 * Inventory entry: one record (the shared instance from GameResources.findEntryById) and how many
 * of it are held; shop rows hold 0. Not read from a record stream itself: SaveData stores it as
 * short item id + unsigned byte count.
 */
public final class InventoryEntry {
	/**
	 * Both fields stay null and 0 until set, and shop rows keep count 0.
	 */
	public Skill item = null;
	public int count = 0;

	public InventoryEntry() {
	}

	public InventoryEntry(Skill item, int count) {
		this.item = item;
		this.count = count;
	}
}
