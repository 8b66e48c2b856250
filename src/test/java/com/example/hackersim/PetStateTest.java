/*
 * Drives PetState through interactions, state classification, friendship levels, the action log
 * and reset. The save file is deleted before each test, and once deletes it again before every
 * action. That way each result shows the effect of a single action on the starting stats, while
 * loops of interact show values accumulating and being clamped.
 */
package com.example.hackersim;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PetStateTest {

    private final Context ctx = new Context();
    /**
     * PetState is expected to save to this file under HACKERSIM_DATA.
     */
    private final File save = new File(System.getenv("HACKERSIM_DATA"), "pet.properties");

    @BeforeEach
    void fresh() { save.delete(); }

    /**
     * Deleting the save first makes every call start from the initial stats.
     */
    private PetState.Result once(String action) {
        save.delete();
        return PetState.interact(ctx, action);
    }

    @Test
    void interactionsClampAndSave() {
        PetState.Result r = once("feed");
        assertArrayEquals(new int[]{10, 70, 68, 10}, new int[]{r.hunger, r.energy, r.mood, r.affinity});
        assertTrue(save.isFile());
        r = once("play");
        assertArrayEquals(new int[]{25, 55, 80, 10}, new int[]{r.hunger, r.energy, r.mood, r.affinity});
        r = once("sleep");
        assertArrayEquals(new int[]{20, 100, 65, 0}, new int[]{r.hunger, r.energy, r.mood, r.affinity});
        r = once("talk");
        assertArrayEquals(new int[]{20, 70, 70, 10}, new int[]{r.hunger, r.energy, r.mood, r.affinity});
        r = once(null);
        assertEquals("pat", r.action);
        assertArrayEquals(new int[]{20, 70, 72, 10}, new int[]{r.hunger, r.energy, r.mood, r.affinity});
        // An unknown action is counted under its lower-case name and leaves mood at 72, the same
        // as pat.
        r = once("Dance");
        assertEquals(72, r.mood);
        assertEquals(1, PetState.count(ctx, "dance"));
        // Five plays on top of the saved state push mood past 100, and it is clamped to 100 and
        // persisted.
        for (int i = 0; i < 5; i++) r = PetState.interact(ctx, "play");
        assertEquals(100, r.mood);
        assertEquals(r.mood, PetState.get(ctx).mood);
    }

    @Test
    void stateOrderAndFriendship() {
        // The checks run in priority order: a first argument of 70 yields HUNGRY even though the
        // second, 20, would otherwise give SLEEPY.
        assertEquals(PetState.HUNGRY, PetState.stateOf(70, 20, 90, 50));
        assertEquals(PetState.SLEEPY, PetState.stateOf(50, 30, 90, 50));
        assertEquals(PetState.HAPPY, PetState.stateOf(50, 50, 80, 50));
        assertEquals(PetState.SAD, PetState.stateOf(50, 50, 30, 50));
        assertEquals(PetState.BORED, PetState.stateOf(50, 50, 50, 40));
        // Values just inside every threshold fall through to IDLE.
        assertEquals(PetState.IDLE, PetState.stateOf(59, 31, 79, 39));
        int[] levels = new int[4];
        // Affinity 19 stays at FRIEND_NEW while 20 reaches FRIEND_NORMAL; 50 and 80 already reach
        // GOOD and BEST.
        int[] aff = {19, 20, 50, 80};
        for (int i = 0; i < 4; i++) levels[i] = new PetState.Snapshot(20, 70, 60, aff[i], "x").friendship();
        assertArrayEquals(new int[]{PetState.FRIEND_NEW, PetState.FRIEND_NORMAL,
                PetState.FRIEND_GOOD, PetState.FRIEND_BEST}, levels);
    }

    @Test
    void logCapAndReset() {
        // The name is stored trimmed and appears in log entries.
        PetState.setName(ctx, " 阿龙 ");
        for (int i = 0; i < 30; i++) PetState.interact(ctx, "pat");
        PetState.interact(ctx, "feed");
        String[] log = PetState.log(ctx).split("\n");
        // After 31 actions only 30 entries remain, newest first, so log[0] is the feed.
        assertEquals(30, log.length);
        assertTrue(log[0].contains("喂食") && log[0].contains("阿龙"), log[0]);
        assertTrue(log[29].contains("摸摸头"));

        // reset restores the initial stats and clears the log but keeps the name and the
        // per-action counts.
        PetState.reset(ctx);
        PetState.Snapshot s = PetState.get(ctx);
        assertArrayEquals(new int[]{PetState.INIT_HUNGER, PetState.INIT_ENERGY, PetState.INIT_MOOD, PetState.INIT_AFFINITY},
                new int[]{s.hunger, s.energy, s.mood, s.affinity});
        assertEquals("阿龙", s.name);
        assertEquals(30, PetState.count(ctx, "pat"));
        assertEquals("", PetState.log(ctx));
    }
}
