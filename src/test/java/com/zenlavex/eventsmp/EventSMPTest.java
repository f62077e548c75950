/*
 * Runs the EventSMP plug-in end to end by feeding console lines to a StandInServer and checking
 * the exact text printed back. Each test gets a fresh server with the plug-in loaded from
 * target/classes. Every printed line lands in out, and run clears that list before each batch, so
 * an assertion sees only its own batch. The arena and register helpers set up positions and open
 * registration. Tests then advance the clock with "tick N" to reach the match starts and other
 * actions the plug-in schedules. The kill event (sidebar, kill counting, sneak and pumpkin
 * protection) and the tournament (hosting, registration, teams, start checks, matches, brackets,
 * stop) are covered.
 */
package com.zenlavex.eventsmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Each test starts the plug-in from target/classes on the stand-in server, as the server does. */
class EventSMPTest {
    /**
     * Receives every line the server prints, across all run calls, until run clears it.
     */
    private final List<String> out = new ArrayList<>();
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        // The server strips colour codes before calling out::add, so assertions compare plain
        // text.
        server = new StandInServer(out::add);
        // load reads plugin.yml from this folder, so the plug-in must be compiled before the tests
        // run.
        server.load(Path.of("target/classes"));
    }

    /** Runs console lines ("tick N" advances the clock) and returns what they printed. */
    private List<String> run(String... lines) {
        // Without this clear, lines printed by earlier setup calls, whose results arena and
        // register throw away, would leak into the next assertion.
        out.clear();
        for (String line : lines) {
            // "tick 40" gives substring(5) = "40", so 40 ticks run; tick lines never go through
            // server.run, so a bad number throws here rather than printing a server error line.
            if (line.startsWith("tick ")) server.tick(Integer.parseInt(line.substring(5)));
            else server.run(line);
        }
        // A copy, so clearing out in a later run call cannot change a list a test still holds.
        return List.copyOf(out);
    }

    /** The operator Op sets spawn 1 at 0 64 0, spawn 2 at 100 64 0 and spectator spot N at N 70 N. */
    private void arena() {
        // Op must be an operator standing somewhere before each set command, because the set
        // commands record the sender's location: after tp Op 0 64 0, spawn 1 is 0 64 0 and a
        // fighter sent there prints "[A -> 0 64 0]". Op stays online, so later tests can send "Op
        // /..." commands.
        run("join Op", "op Op", "tp Op 0 64 0", "Op /events tournament setspawn1", "tp Op 100 64 0", "Op /events tournament setspawn2");
        // For n = 3 this teleports Op to 3 70 3 and stores spectator spot 3 there, the shape
        // onSpecSpot looks for.
        for (int n = 1; n <= 4; n++) run("tp Op " + n + " 70 " + n, "Op /events tournament setspec" + n);
    }

    private void register(String mode, String... names) {
        // Hosting runs from the console, which the server treats as an operator.
        run("/events tournament host " + mode);
        // If a name is already online, join prints a server error line that run discards, and the
        // following /join still registers that player; teamIsRefusedOutsideItsRules re-registers A
        // and B this way.
        for (String name : names) run("join " + name, name + " /join");
    }

    private static boolean onSpecSpot(List<String> printed, String name) {
        // Group 1 captures the spot number and the \1 backreference requires the same value as z,
        // so "[A -> 3 70 3]" matches while "[A -> 3 70 2]" and a spawn move like "[A -> 0 64 0]"
        // do not.
        return printed.stream().anyMatch(line -> line.matches("\\[" + name + " -> ([1-4]) 70 \\1]"));
    }

    @Test
    void enableBindsCommandsAndListenerAndDisableRestoresMainScoreboard() {
        // Protection is switched on and B joins after the start, so the assertions below see
        // protection active and the final stop must still restore the main scoreboard.
        run("join A", "op A", "A /events killall start", "A /events killall bypass", "join B");
        assertTrue(run("A /events").contains("[A] Usage: /events <killall|tournament>"));
        assertTrue(run("B /join").contains("[B] There is no tournament open for registrations right now."));
        assertTrue(run("B /team").contains("[B] You can only choose teams during the registration phase!"));
        String none = "[B] There is no active tournament to display brackets for.";
        // Both labels give the same reply, so /bracket reaches the same handler as /brackets.
        assertEquals(List.of(none, none), run("B /brackets", "B /bracket"));
        assertTrue(run("sneak B").contains("[B sneak cancelled]"));
        // "stop" disables the plug-in, and A's sidebar must fall back to the main scoreboard.
        assertEquals(List.of("[A sidebar] main scoreboard"), run("stop", "sidebar A"));
    }

    @Test
    void adminCommandsAreForOperatorsAndTheConsole() {
        run("join P");
        assertEquals(List.of("[P] You must be an operator to use this command!"), run("P /events killall start"));
        // The console counts as an operator, so it gets past the operator check that refuses P.
        assertEquals(List.of("[console] Usage: /events <killall|tournament>"), run("/events"));
        assertEquals(List.of("[P] Usage: /events <killall|tournament>"), run("op P", "P /events"));
    }

    @Test
    void killEventStartShowsSidebarAndStopRestoresMainScoreboard() {
        run("join A", "join B", "op A");
        assertTrue(run("A /events killall start").contains("[broadcast] ⚔️ LOCATOR KILL EVENT STARTED! ⚔️"));
        // The sidebar lists the title, three ranking rows, a blank spacer, a label and the
        // viewer's own count, because the server prints scores from highest to lowest.
        assertEquals(List.of("[B sidebar] Kill Event", "[B sidebar] #1 ----", "[B sidebar] #2 ----", "[B sidebar] #3 ----",
                "[B sidebar]  ", "[B sidebar] Your Kills:", "[B sidebar] 0 kills"), run("sidebar B"));
        assertTrue(run("A /events killall stop").contains("[broadcast] No kills were made during the event."));
        assertEquals(List.of("[B sidebar] main scoreboard"), run("sidebar B"));
        assertEquals(List.of("[A] Usage: /events killall <start|stop|bypass>"), run("A /events killall pause"));
    }

    @Test
    void killsCountOncePerNewVictimAndNotWithoutKillerOrForSelf() {
        run("join A", "join B", "join C", "op A", "A /events killall start");
        // Trace for A: B (1), B again straight after is ignored, C (2), then B counts again after
        // C (3). "kill C" has no killer and "kill A A" is A killing themself, so neither counts;
        // "kill A C" gives C 1.
        run("kill B A", "kill B A", "kill C A", "kill B A", "kill C", "kill A A", "kill A C");
        List<String> sidebar = run("sidebar B");
        // Rows 1 to 3 of the sidebar are the rankings; row 0 is the title.
        assertEquals(List.of("[B sidebar] #1 A (3)", "[B sidebar] #2 C (1)", "[B sidebar] #3 ----"), sidebar.subList(1, 4));
        // Row 6 is the viewer's own count, and B has killed no one.
        assertEquals("[B sidebar] 0 kills", sidebar.get(6));
        assertTrue(run("sidebar A").contains("[A sidebar] 3 kills"));
        assertTrue(run("A /events killall stop").contains("[broadcast] Winner: A with 3 kills!"));
    }

    @Test
    void protectionBlocksSneakingAndPumpkinsForNonOperatorsWhileTheEventRuns() {
        run("join A", "join B", "op A", "A /events killall start");
        // Before bypass is switched on, the running event alone does not block sneaking.
        assertEquals(List.of("[B sneak allowed]"), run("sneak B"));
        assertTrue(run("A /events killall bypass").contains("[broadcast] [!] Locator Protection Enabled: Sneaking/Pumpkins are now BLOCKED!"));
        assertEquals(List.of("[B] You cannot sneak! The event locator bypass protection is currently ACTIVE.", "[B sneak cancelled]"), run("sneak B"));
        assertEquals(List.of("[B] You cannot equip pumpkins while locator protection is active!", "[B helmet PUMPKIN cancelled]"), run("helmet B PUMPKIN"));
        // CARVED_PUMPKIN is blocked too, not only PUMPKIN.
        assertTrue(run("helmet B CARVED_PUMPKIN").contains("[B helmet CARVED_PUMPKIN cancelled]"));
        assertEquals(List.of("[B helmet IRON_HELMET allowed]"), run("helmet B IRON_HELMET"));
        // A is an operator, so protection lets A sneak and wear a pumpkin.
        assertEquals(List.of("[A sneak allowed]", "[A helmet PUMPKIN allowed]"), run("sneak A", "helmet A PUMPKIN"));
        // A second bypass switches protection back off.
        run("A /events killall bypass");
        assertEquals(List.of("[B sneak allowed]"), run("sneak B"));
        // Protection is switched on again before stop, so the next check shows that stopping the
        // event also lifts it.
        run("A /events killall bypass", "A /events killall stop");
        assertEquals(List.of("[B sneak allowed]"), run("sneak B"));
    }

    @Test
    void lateJoinerGetsSidebarTwoTicksLaterAndLeaverGetsMainScoreboard() {
        run("join A", "op A", "A /events killall start", "join B");
        // B joined after the start; one tick later B still shows the main scoreboard, and only
        // after the second tick does the event sidebar appear.
        assertEquals(List.of("[B sidebar] main scoreboard"), run("tick 1", "sidebar B"));
        assertEquals("[B sidebar] Kill Event", run("tick 1", "sidebar B").get(0));
        assertEquals(List.of("[A sidebar] main scoreboard"), run("quit A", "sidebar A"));
    }

    @Test
    void arenaPositionsAreSetByPlayersOnly() {
        // Both spawn 2 and spectator spot 1 are stored at 1 2 3.
        run("join A", "op A", "tp A 1 2 3", "A /events tournament setspawn2", "A /events tournament setspec1");
        assertEquals(List.of("[A] [!] Arena Spawn Point 1 (Team 1) set to your location!"), run("A /events tournament setspawn1"));
        assertEquals(List.of("[A] [!] Spectator Arena Position 3 set!"), run("A /events tournament setspec3"));
        run("A /events tournament setspec2", "A /events tournament setspec4", "tp A 9 9 9");
        // The console has no location, so these set commands print nothing and store nothing.
        assertEquals(List.of(), run("/events tournament setspawn1", "/events tournament setspec1"));
        register("1v1", "A", "B");
        // Every position is 1 2 3, so any teleport at start, such as B going to a spectator spot,
        // prints "-> 1 2 3".
        assertTrue(run("/events tournament override", "/events tournament start").contains("[B -> 1 2 3]"));
        // A reaches a spawn, also 1 2 3, when the first match starts 40 ticks after start.
        assertTrue(run("tick 40").contains("[A -> 1 2 3]"));
    }

    @Test
    void hostOpensRegistrationAndJoinRegistersOnce() {
        arena();
        run("join A");
        // Override is refused here because no tournament is open for registration yet.
        assertEquals(List.of("[console] You can only override while players are actively joining."), run("/events tournament override"));
        assertEquals(List.of("[A] There is no tournament open for registrations right now."), run("A /join"));
        // Only the modes 1v1 and 2v2 are accepted.
        assertEquals(List.of("[console] Specify mode: /events tournament host 1v1 or /events tournament host 2v2"), run("/events tournament host 3v3"));
        assertTrue(run("/events tournament host 1v1").contains("[broadcast] 🏆 A 1v1 TOURNAMENT IS BEING HOSTED! 🏆"));
        // A second host is refused while the first tournament is open.
        assertEquals(List.of("[console] An event is already running!"), run("/events tournament host 2v2"));
        assertEquals(List.of("[broadcast] A has joined the tournament! (1 players registered)"), run("A /join"));
        assertEquals(List.of("[A] You are already inside the brackets!"), run("A /join"));
        // The console cannot register because only players can join.
        assertEquals(List.of("[console] Only players can run this command!"), run("/join"));
        assertEquals(List.of("[console] [!] Bypassed minimum limits! You can now start the matches regardless of count."), run("/events tournament override"));
        assertTrue(run("/events tournament start").contains("[broadcast] [!] Brackets are locked! Sending non-fighters to spectator spots..."));
    }

    @Test
    void teamRequestLocksWhenBothNameEachOther() {
        register("2v2", "A", "B");
        // The request goes to both sides: the sender is told, and the named player is told how to
        // confirm.
        assertEquals(List.of("[A] Sent a teammate request to B. They must type /team A to confirm!",
                "[B] A has requested to be your teammate for the 2v2! Type /team A to lock it in."), run("A /team B"));
        // The pair locks only once B names A back; the broadcast names the confirming player
        // first.
        assertEquals(List.of("[B] [!] You are now locked in with teammate A!", "[A] [!] You are now locked in with teammate B!",
                "[broadcast] ✨ B and A have formed a custom team for the 2v2!"), run("B /team A"));
    }

    @Test
    void teamIsRefusedOutsideItsRules() {
        register("1v1", "A", "B");
        assertEquals(List.of("[A] Teams are only enabled in 2v2 tournament modes."), run("A /team B"));
        // The 1v1 tournament has to be stopped first, because host is refused while an event runs.
        run("/events tournament stop");
        register("2v2", "A", "B", "C", "D");
        run("join E");
        assertEquals(List.of("[E] You must run /join before choosing a teammate!"), run("E /team A"));
        assertEquals(List.of("[A] Usage: /team <player>"), run("A /team"));
        assertEquals(List.of("[A] That player is not online!"), run("A /team Zed"));
        assertEquals(List.of("[A] You cannot team with yourself!"), run("A /team A"));
        // E is online but never ran /join, so E cannot be chosen as a teammate.
        assertEquals(List.of("[A] That player is not registered inside the tournament!"), run("A /team E"));
        run("A /team B", "B /team A");
        assertEquals(List.of("[A] You already have a locked partner: B"), run("A /team C"));
        // B is locked with A, so a request from C naming B is refused.
        assertEquals(List.of("[C] B already has a locked teammate!"), run("C /team B"));
    }

    @Test
    void startIsRefusedUntilHostedArenaSetAndSixPlayersOrOverride() {
        run("join Op", "op Op");
        assertEquals(List.of("[Op] You must host a tournament first!"), run("Op /events tournament start"));
        // Op never teleported, so every stored position is the default 0 0 0, and spectator spot 3
        // is still unset.
        run("Op /events tournament setspawn1", "Op /events tournament setspawn2");
        run("Op /events tournament setspec1", "Op /events tournament setspec2", "Op /events tournament setspec4");
        register("1v1", "A", "B", "C", "D", "E");
        // The missing spectator spot is reported before the player count is checked.
        assertEquals(List.of("[Op] Error: You must set all 4 spectator positions!"), run("Op /events tournament start"));
        run("Op /events tournament setspec3");
        // With A to E registered there are 5 players, one short of 6.
        assertEquals(List.of("[Op] Cannot start! Minimum 6 players required. Use /events tournament override to force-start."),
                run("Op /events tournament start"));
        // F makes six, so start now goes through without override.
        run("join F", "F /join");
        assertTrue(run("Op /events tournament start").contains("[broadcast] [!] Brackets are locked! Sending non-fighters to spectator spots..."));
    }

    @Test
    void oneVersusOneRunsMatchesUntilItsChampion() {
        arena();
        register("1v1", "A", "B", "C");
        run("/events tournament override");
        List<String> started = run("/events tournament start");
        // With three players in 1v1, all three are sent to spectator spots when the brackets lock.
        assertTrue(onSpecSpot(started, "A") && onSpecSpot(started, "B") && onSpecSpot(started, "C"));
        // The first match begins exactly 40 ticks after start, so nothing is printed at tick 39.
        assertEquals(List.of(), run("tick 39"));
        // The first two registered players fight: A goes to spawn 1 (0 64 0) and B to spawn 2 (100
        // 64 0).
        assertEquals(List.of("[broadcast] NEXT MATCH: A vs B", "[A -> 0 64 0]", "[B -> 100 64 0]"), run("tick 1"));
        assertEquals(List.of("[broadcast] Team 2 was eliminated! Match goes to Team 1."), run("kill B A"));
        // One tick after the elimination, the loser B and the waiting C are on spectator spots.
        List<String> moved = run("tick 1");
        assertTrue(onSpecSpot(moved, "B") && onSpecSpot(moved, "C"));
        // The next match comes 60 ticks after the elimination: 1 + 59 ticks pass silently, then
        // the tick below starts it.
        assertEquals(List.of(), run("tick 59"));
        // The waiting C takes spawn 1, and the winner A moves to spawn 2.
        assertEquals(List.of("[broadcast] NEXT MATCH: C vs A", "[C -> 0 64 0]", "[A -> 100 64 0]"), run("tick 1"));
        run("kill A C");
        // With C the last one standing, the champion is announced within 61 ticks of A's death.
        assertTrue(run("tick 61").contains("[broadcast] 🏆 TOURNAMENT CHAMPION: C 🏆"));
    }

    @Test
    void aFighterWhoLeavesLosesTheMatchAndAnOfflinePlayerIsNotPicked() {
        arena();
        register("1v1", "A", "B", "C");
        // C leaves before the first match, which starts at tick 40 with A against B.
        run("/events tournament override", "/events tournament start", "quit C", "tick 40");
        // A fighter leaving mid-match counts as that side being eliminated.
        assertEquals(List.of("[broadcast] Team 2 was eliminated! Match goes to Team 1."), run("quit B"));
        // Offline C is not picked for a next match, so A wins without fighting again.
        assertTrue(run("tick 61").contains("[broadcast] 🏆 TOURNAMENT CHAMPION: A 🏆"));
    }

    @Test
    void twoVersusTwoWithThreeLeftPitsThePairAgainstTheLastOne() {
        arena();
        register("2v2", "A", "B", "C", "D", "E", "F");
        // No teams are locked and six players meet the minimum, so start needs no override; these
        // three deaths end the first match.
        run("/events tournament start", "tick 40", "kill A C", "kill C B", "kill D B");
        // Three players remain, so the unmatched pair E and F faces B alone.
        assertTrue(run("tick 61").contains("[broadcast] NEXT MATCH: E + F vs B"));
        run("kill B E");
        // A 2v2 win names both team members.
        assertTrue(run("tick 61").contains("[broadcast] 🏆 TOURNAMENT CHAMPIONS: E & F 🏆"));
    }

    @Test
    void twoVersusTwoPairsLockedTeamsFirstAndEndsWithTwoChampions() {
        arena();
        register("2v2", "A", "B", "C", "D", "E", "F");
        // E and F lock as a team before the start.
        run("E /team F", "F /team E", "/events tournament start");
        // The locked pair fights first, against A and B.
        assertTrue(run("tick 40").contains("[broadcast] NEXT MATCH: E + F vs A + B"));
        // Killing both A and B eliminates team 2.
        assertTrue(run("kill A E", "kill B F").contains("[broadcast] Team 2 was eliminated! Match goes to Team 1."));
        assertTrue(run("tick 61").contains("[broadcast] NEXT MATCH: E + F vs C + D"));
        run("kill E C", "kill F D");
        // E and F die, so C and D win the final and both are named.
        assertTrue(run("tick 61").contains("[broadcast] 🏆 TOURNAMENT CHAMPIONS: C & D 🏆"));
    }

    @Test
    void bracketsShowStatusMatchQueueAndEliminated() {
        arena();
        register("1v1", "A", "B", "C");
        List<String> recruiting = run("A /bracket");
        // During registration the status shows the mode, and registered names appear on one
        // comma-separated line.
        assertTrue(recruiting.contains("[A] Status: RECRUITING | Mode: 1v1") && recruiting.contains("[A]    A, B, C"));
        run("/events tournament override", "/events tournament start", "tick 40");
        List<String> fighting = run("C /brackets");
        // Once the first match starts, the brackets show the current match, the waiting queue (C)
        // and that no one has been eliminated yet.
        assertTrue(fighting.containsAll(List.of("[C]    A vs B", "[C]    C", "[C]    None yet!")));
        run("kill B A");
        // The admin subcommand shows the same brackets, now with B eliminated.
        assertTrue(run("Op /events tournament brackets").contains("[Op]    B"));
    }

    @Test
    void stopEndsARunningTournament() {
        arena();
        // Stop is refused when no tournament exists.
        assertEquals(List.of("[Op] No tournament running."), run("Op /events tournament stop"));
        register("1v1", "A", "B");
        run("/events tournament override", "/events tournament start");
        assertEquals(List.of("[broadcast] 🏆 Tournament has been forcefully ended by an admin."), run("Op /events tournament stop"));
        assertEquals(List.of("[A] There is no active tournament to display brackets for."), run("A /brackets"));
        // Stopping also drops the pending first match, so 40 ticks later nothing starts.
        assertEquals(List.of(), run("tick 40"));
    }
}
