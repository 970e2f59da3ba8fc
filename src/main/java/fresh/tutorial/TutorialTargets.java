package fresh.tutorial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.runelite.api.Client;
import net.runelite.api.NPC;
import net.runelite.api.TileObject;
import net.runelite.api.coords.WorldPoint;

import ub.api.Players;
import ub.api.UbApi;
import ub.api.walking.LocalPathFinder;
import ub.api.walking.SceneInteract;
import ub.log.UbLog;

public final class TutorialTargets {
	private TutorialTargets() {
	}

	private static final Set<String> reportedMissing = new HashSet<>();

	public static int[] npcIds(String role) {
		switch (role) {
		case "Gielinor Guide" -> {
			return new int[] { 3308 };
		}
		case "Survival Expert" -> {
			return new int[] { 8503 };
		}
		case "Master Chef" -> {
			return new int[] { 3305 };
		}
		case "Quest Guide" -> {
			return new int[] { 3312 };
		}
		case "Mining Instructor" -> {
			return new int[] { 3311 };
		}
		case "Combat Instructor" -> {
			return new int[] { 3307 };
		}
		case "Account Guide" -> {
			return new int[] { 3310 };
		}
		case "Brother Brace" -> {
			return new int[] { 3319 };
		}
		case "Magic Instructor" -> {
			return new int[] { 3309 };
		}
		case "Giant rat" -> {
			return new int[] { 3313, 3314, 3315 };
		}
		case "Chicken" -> {
			return new int[] { 3316 };
		}
		case "Fishing spot" -> {
			return new int[] { 3317 };
		}
		default -> {
			return new int[0];
		}
		}
	}

	public static int[] objectIds(String role) {
		switch (role) {
		case "Tree" -> {
			return new int[] { 9730, 9731 };
		}
		case "Fire" -> {
			return new int[] { 9735, 26185 };
		}
		case "Range" -> {
			return new int[] { 9736 };
		}
		case "Tin" -> {
			return new int[] { 10080 };
		}
		case "Copper" -> {
			return new int[] { 10079 };
		}
		case "Furnace" -> {
			return new int[] { 10082 };
		}
		case "Anvil" -> {
			return new int[] { 2097 };
		}
		case "Bank booth" -> {
			return new int[] { 10083 };
		}
		case "Poll booth" -> {
			return new int[] { 26797, 26798, 26813, 26801, 26802, 26815 };
		}
		case "Gate" -> {
			return new int[] { 9470, 9708, 9717, 9718, 9719, 9720 };
		}
		case "Ladder down", "Ladder up" -> {
			return new int[] { 9725, 9726, 9727, 9728 };
		}
		case "Chef room exit" -> {
			return new int[] { 9710 };
		}
		case "Account room exit" -> {
			return new int[] { 9722 };
		}
		case "Chapel exit" -> {
			return new int[] { 9723 };
		}
		case "Door" -> {
			return new int[] { 9398, 9709, 9710, 9716, 9721, 9722, 9723, 9724 };
		}
		default -> {
			return new int[0];
		}
		}
	}

	public static boolean matches(NPC npc, int[] ids) {
		return npc != null && Arrays.stream(ids).anyMatch(id -> npc.getId() == id);
	}

	private static boolean eligible(NPC npc, int[] ids, WorldPoint from, int maxDistance, boolean reachable) {
		if (!matches(npc, ids) || npc.isDead() || npc.getWorldLocation() == null)
			return false;
		// Skip combat targets that are already dead or fighting someone else
		if (npc.getId() >= 3313 && npc.getId() <= 3316 && (npc.getHealthRatio() == 0
				|| npc.getInteracting() != null && npc.getInteracting() != Players.local()))
			return false;
		WorldPoint at = npc.getWorldLocation();
		return at.getPlane() == from.getPlane() && from.distanceTo(at) <= maxDistance
				&& (!reachable || LocalPathFinder.canReach(from, at));
	}

	public static NPC npc(String role, int maxDistance, boolean reachable) {
		WorldPoint from = Players.tile();
		if (from == null)
			return null;
		int[] ids = npcIds(role);
		Client client = UbApi.client();
		NPC marked = client == null ? null : client.getHintArrowNpc();
		if (client == null || client.getTopLevelWorldView() == null)
			return null;
		return select(marked, client.getTopLevelWorldView().npcs(), ids, from, maxDistance, reachable);
	}

	public static NPC alternativeRat(int exceptIndex, boolean ranged) {
		WorldPoint from = Players.tile();
		Client client = UbApi.client();
		if (from == null || client == null || client.getTopLevelWorldView() == null)
			return null;
		List<NPC> values = new ArrayList<>();
		for (NPC candidate : client.getTopLevelWorldView().npcs())
			if (candidate != null && candidate.getIndex() != exceptIndex)
				values.add(candidate);
		return select(null, values, npcIds("Giant rat"), from, ranged ? 7 : 40, !ranged);
	}

	public static NPC select(NPC preferred, Iterable<? extends NPC> candidates, int[] ids, WorldPoint from,
			int maxDistance, boolean reachable) {
		if (eligible(preferred, ids, from, maxDistance, reachable))
			return preferred;
		NPC best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (NPC candidate : candidates) {
			if (!eligible(candidate, ids, from, maxDistance, reachable))
				continue;
			int distance = from.distanceTo(candidate.getWorldLocation());
			if (distance < bestDistance) {
				best = candidate;
				bestDistance = distance;
			}
		}
		return best;
	}

	public static TileObject object(String role, String action, int radius) {
		WorldPoint from = Players.tile();
		if (from == null)
			return null;
		int[] ids = objectIds(role);
		Client client = UbApi.client();
		WorldPoint marked = client == null ? null : client.getHintArrowPoint();
		TileObject best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (TileObject value : SceneInteract.nearbyObjects(radius)) {
			if (value == null || Arrays.stream(ids).noneMatch(id -> id == value.getId()))
				continue;
			WorldPoint at = value.getWorldLocation();
			if (at == null || at.getPlane() != from.getPlane())
				continue;
			if (action != null && Arrays.stream(SceneInteract.objectActions(value)).noneMatch(action::equalsIgnoreCase))
				continue;
			int distance = from.distanceTo(at);
			// Objects next to the hint arrow win over nearer ones
			if (marked != null && marked.getPlane() == at.getPlane() && marked.distanceTo(at) <= 1)
				distance = -1;
			if (distance < bestDistance) {
				best = value;
				bestDistance = distance;
			}
		}
		if (best == null && reportedMissing.add(role))
			for (TileObject value : SceneInteract.nearbyObjects(radius)) {
				String name = SceneInteract.objectName(value);
				if (name != null && name.equalsIgnoreCase(role))
					UbLog.script("Tutorial unmapped object role=" + role + " id=" + value.getId() + " tile="
							+ value.getWorldLocation() + " actions=" + Arrays.toString(SceneInteract.objectActions(value)));
			}
		return best;
	}
}
