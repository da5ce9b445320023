import java.util.Hashtable;

// Characters loaded once by id and kept.
public final class CharacterCache
{
	private static Hashtable slots = new Hashtable();

	public static CharacterSlot get(String id)
	{
		CharacterSlot slot = (CharacterSlot)slots.get(id);
		if (slot == null)
		{
			// A failed load returns null and is not kept, so the next get tries again.
			slot = App.loadCharacter(id);
			if (slot != null)
				slots.put(id, slot);
		}
		return slot;
	}
}
