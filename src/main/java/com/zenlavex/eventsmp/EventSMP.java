/*
 * Runs two server events from one plugin class: a kill-count event with a live sidebar, and a
 * bracket tournament in 1v1 or 2v2 mode. Commands change shared public fields, such as the event
 * flags, the tournament phase string, the spawn and spectator locations and the player lists, and
 * the event listeners read and update those same fields. A tournament moves from null to
 * "recruiting" on host, then to "fighting" on start, and back to null when nextRound finds a
 * champion or an admin stops it. During fighting, each death or quit that empties a side queues
 * the other side again. It then schedules teleportToSpecArea, followed by nextRound, which picks
 * the next pairing.
 */
package com.zenlavex.eventsmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.jetbrains.annotations.NotNull;

/**
 * Acts as plugin, listener and command executor at once, so onEnable registers this one instance
 * for all four commands and every event handler, and all state lives in its fields.
 */
public final class EventSMP extends JavaPlugin implements Listener, CommandExecutor {

    // Properties for Locator Event
    public boolean eventActive = false;
    public boolean locatorBypass = false; // When true, sneaking and pumpkin helmets are blocked for non-ops
    /**
     * Kill totals per attacker for the current kill event. They are cleared on start but kept
     * after stop, so the winner can still be announced from them.
     */
    public final Map<UUID, Integer> kills = new HashMap<>();
    /**
     * Holds the last victim each attacker was credited for. A repeat kill of that same victim
     * earns nothing until the attacker kills someone else.
     */
    public final Map<UUID, UUID> lastKill = new HashMap<>();

    // Properties for Tournament System
    public String tourneyActive = null; // "recruiting" or "fighting"
    public String tourneyMode = ""; // "1v1" or "2v2"
    /**
     * Set by the override subcommand so that start skips the six-player minimum. Host resets it to
     * false.
     */
    public boolean tourneyOverride = false;
    /**
     * Team 1 and team 2 arena spawns, taken from the admin's position. Start refuses to run while
     * either one is null.
     */
    public Location spawn1;
    public Location spawn2;
    /**
     * Spectator spots at indexes 0 to 3, padded with nulls as setspecN fills them. Start needs
     * four non-null entries before any random pick is made from this list.
     */
    public final List<Location> specLocs = new ArrayList<>();

    /**
     * Everyone who ran /join, in join order. The list does not shrink during a fight, so alive
     * players are derived as this list minus tourneyEliminated.
     */
    public final List<UUID> tourneyPlayers = new ArrayList<>();
    /**
     * Waiting order for matches. Entries are polled from the front, winners are re-added at the
     * back, and nextRound refills it from survivors.
     */
    public final LinkedList<UUID> tourneyQueue = new LinkedList<>();
    /**
     * Players who are out through death, quitting mid-match, or being offline when a round is
     * picked.
     */
    public final Set<UUID> tourneyEliminated = new HashSet<>();

    // Team Formation Mapping
    public final Map<UUID, UUID> teamRequests = new HashMap<>();
    /**
     * Confirmed pairs are stored in both directions, so either member finds the other.
     * teamRequests holds one-way asks keyed by the requester.
     */
    public final Map<UUID, UUID> teamPartners = new HashMap<>();

    // Active match lists
    public final List<UUID> activeP1 = new ArrayList<>();
    /**
     * Current match sides: activeP1 is sent to spawn1 and activeP2 to spawn2. A side becoming
     * empty ends the match.
     */
    public final List<UUID> activeP2 = new ArrayList<>();

    /**
     * Binds all four command names to this class's onCommand. requireNonNull makes enabling fail
     * if any of these commands is not declared for the plugin.
     */
    @Override
    public void onEnable() {
        Objects.requireNonNull(getCommand("events")).setExecutor(this);
        Objects.requireNonNull(getCommand("join")).setExecutor(this);
        Objects.requireNonNull(getCommand("team")).setExecutor(this);
        Objects.requireNonNull(getCommand("brackets")).setExecutor(this);
        getServer().getPluginManager().registerEvents(this, this);
    }

    /**
     * Puts every online player back on the main scoreboard, so per-player kill sidebars are not
     * left behind.
     */
    @Override
    public void onDisable() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
    }

    /**
     * Dispatches on the command name and returns true on every path, so the server never prints
     * its own usage text.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, String[] args) {
        // Console senders may only use events, because the other branches use p directly.
        if (!(sender instanceof Player) && !cmd.getName().equalsIgnoreCase("events")) {
            sender.sendMessage("§cOnly players can run this command!");
            return true;
        }

        // p is null only for a console sender of events. The setspawn, setspec and bracket-view
        // cases guard against that.
        Player p = (sender instanceof Player) ? (Player) sender : null;

        // --- PLAYER TOURNAMENT COMMANDS ---
        if (cmd.getName().equalsIgnoreCase("join")) {
            // Registration is open only in the recruiting phase. A repeated /join is rejected, so
            // no player appears twice in tourneyPlayers.
            if (!"recruiting".equals(tourneyActive)) {
                p.sendMessage("§cThere is no tournament open for registrations right now.");
                return true;
            }
            if (tourneyPlayers.contains(p.getUniqueId())) {
                p.sendMessage("§cYou are already inside the brackets!");
                return true;
            }
            tourneyPlayers.add(p.getUniqueId());
            Bukkit.broadcastMessage("§a" + p.getName() + " §7has joined the tournament! §e(" + tourneyPlayers.size() + " players registered)");
            return true;
        }

        if (cmd.getName().equalsIgnoreCase("team")) {
            if (!"recruiting".equals(tourneyActive)) {
                p.sendMessage("§cYou can only choose teams during the registration phase!");
                return true;
            }
            if (!"2v2".equals(tourneyMode)) {
                p.sendMessage("§cTeams are only enabled in 2v2 tournament modes.");
                return true;
            }
            if (!tourneyPlayers.contains(p.getUniqueId())) {
                p.sendMessage("§cYou must run /join before choosing a teammate!");
                return true;
            }
            if (args.length == 0) {
                p.sendMessage("§eUsage: /team <player>");
                return true;
            }

            // Looks up an online player from the name argument, and yields null when no such
            // player is online.
            Player target = Bukkit.getPlayer(args[0]);
            if (target == null) {
                p.sendMessage("§cThat player is not online!");
                return true;
            }
            if (target.equals(p)) {
                p.sendMessage("§cYou cannot team with yourself!");
                return true;
            }
            if (!tourneyPlayers.contains(target.getUniqueId())) {
                p.sendMessage("§cThat player is not registered inside the tournament!");
                return true;
            }
            // A locked pair is final for this tournament: neither member can ask anyone else until
            // host clears teamPartners.
            if (teamPartners.containsKey(p.getUniqueId())) {
                Player partner = Bukkit.getPlayer(teamPartners.get(p.getUniqueId()));
                p.sendMessage("§cYou already have a locked partner: §a" + (partner != null ? partner.getName() : "Unknown"));
                return true;
            }
            if (teamPartners.containsKey(target.getUniqueId())) {
                p.sendMessage("§c" + target.getName() + " already has a locked teammate!");
                return true;
            }

            UUID pUUID = p.getUniqueId();
            UUID tUUID = target.getUniqueId();

            // The request is stored before the check below, so the second of two matching calls
            // finds the first one's entry. For example, A runs /team B and A→B is stored; when B
            // then runs /team A, B→A is stored, A→B is found, and both partner entries are
            // written.
            teamRequests.put(pUUID, tUUID);

            // Check if target already sent you a request
            if (pUUID.equals(teamRequests.get(tUUID))) {
                teamPartners.put(pUUID, tUUID);
                teamPartners.put(tUUID, pUUID);
                p.sendMessage("§a§l[!] §eYou are now locked in with teammate §a" + target.getName() + "§e!");
                target.sendMessage("§a§l[!] §eYou are now locked in with teammate §a" + p.getName() + "§e!");
                Bukkit.broadcastMessage("§b✨ " + p.getName() + " §7and §b" + target.getName() + " §7have formed a custom team for the 2v2!");
            } else {
                // No reverse request exists yet, so this pair stays pending. Each requester keeps
                // only one pending entry, and asking someone new overwrites it.
                p.sendMessage("§eSent a teammate request to §a" + target.getName() + "§e. They must type §b/team " + p.getName() + " §eto confirm!");
                target.sendMessage("§a" + p.getName() + " §ehas requested to be your teammate for the 2v2! Type §b/team " + p.getName() + " §eto lock it in.");
            }
            return true;
        }

        // Open to any player; displayBrackets itself reports when no tournament exists.
        if (cmd.getName().equalsIgnoreCase("brackets") || cmd.getName().equalsIgnoreCase("bracket")) {
            displayBrackets(p);
            return true;
        }

        // --- ADMIN / OP COMMANDS ---
        if (cmd.getName().equalsIgnoreCase("events")) {
            if (!sender.isOp()) {
                sender.sendMessage("§cYou must be an operator to use this command!");
                return true;
            }

            if (args.length == 0) {
                sender.sendMessage("§eUsage: /events <killall|tournament>");
                return true;
            }

            // --- LOCATOR KILL EVENT LOGIC ---
            if (args[0].equalsIgnoreCase("killall")) {
                if (args.length < 2) {
                    sender.sendMessage("§eUsage: /events killall <start|stop|bypass>");
                    return true;
                }

                // Subcommands are matched case-insensitively through toLowerCase.
                switch (args[1].toLowerCase()) {
                    case "start":
                        // Starting wipes earlier totals and the repeat-kill memory, then gives
                        // every online player a fresh sidebar.
                        eventActive = true;
                        kills.clear();
                        lastKill.clear();
                        Bukkit.broadcastMessage(" ");
                        Bukkit.broadcastMessage("§a§l⚔️ LOCATOR KILL EVENT STARTED! ⚔️");
                        Bukkit.broadcastMessage("§7Your tracking markers are fully active on maps and compasses.");
                        Bukkit.broadcastMessage(" ");
                        for (Player online : Bukkit.getOnlinePlayers()) updateSidebar(online);
                        break;
                    case "stop":
                        eventActive = false;
                        Bukkit.broadcastMessage(" ");
                        Bukkit.broadcastMessage("§c§l🛑 LOCATOR KILL EVENT ENDED! 🛑");
                        // The winner is the entry with the highest count. On a tie, which tied
                        // player is named depends on HashMap iteration order. getOfflinePlayer
                        // lets a winner who has left still be named.
                        kills.entrySet().stream()
                                .max(Map.Entry.comparingByValue())
                                .ifPresentOrElse(
                                        entry -> Bukkit.broadcastMessage("§6Winner: §a" + Bukkit.getOfflinePlayer(entry.getKey()).getName() + " §7with §c" + entry.getValue() + " kills!"),
                                        () -> Bukkit.broadcastMessage("§7No kills were made during the event.")
                                );
                        Bukkit.broadcastMessage(" ");
                        // eventActive is now false, so updateSidebar puts everyone back on the
                        // main scoreboard and the sidebar disappears.
                        for (Player online : Bukkit.getOnlinePlayers()) updateSidebar(online);
                        break;
                    case "bypass":
                        // Only toggles the flag. onSneak and onInventoryClick enforce it, and only
                        // while eventActive is also true.
                        locatorBypass = !locatorBypass;
                        if (locatorBypass) {
                            Bukkit.broadcastMessage("§c§l[!] Locator Protection Enabled: Sneaking/Pumpkins are now BLOCKED!");
                        } else {
                            Bukkit.broadcastMessage("§a§l[!] Locator Protection Disabled: Players can sneak normally again.");
                        }
                        break;
                    default:
                        sender.sendMessage("§eUsage: /events killall <start|stop|bypass>");
                        break;
                }
                return true;
            }

            // --- TOURNAMENT ADMIN COMMANDS ---
            if (args[0].equalsIgnoreCase("tournament")) {
                if (args.length < 2) {
                    sender.sendMessage("§e--- Tournament Admin Setup Commands ---");
                    sender.sendMessage("§6/events tournament host <1v1|2v2>");
                    sender.sendMessage("§6/events tournament start");
                    sender.sendMessage("§6/events tournament override");
                    sender.sendMessage("§6/events tournament stop");
                    return true;
                }

                // Unknown subcommands match no case and get no reply.
                switch (args[1].toLowerCase()) {
                    case "setspawn1":
                        if (p == null) return true;
                        spawn1 = p.getLocation();
                        p.sendMessage("§a§l[!] §7Arena Spawn Point 1 (Team 1) set to your location!");
                        break;
                    case "setspawn2":
                        if (p == null) return true;
                        spawn2 = p.getLocation();
                        p.sendMessage("§a§l[!] §7Arena Spawn Point 2 (Team 2) set to your location!");
                        break;
                    case "setspec1":
                    case "setspec2":
                    case "setspec3":
                    case "setspec4":
                        if (p == null) return true;
                        // The digit after "setspec" gives the slot: "setspec3".substring(7) is
                        // "3", so the index is 2.
                        int index = Integer.parseInt(args[1].substring(7)) - 1;
                        while (specLocs.size() <= index) specLocs.add(null);
                        // The list was padded with nulls up to index, so set stays in range.
                        // Setting spot 3 before spot 1 leaves nulls at indexes 0 and 1 until they
                        // are filled.
                        specLocs.set(index, p.getLocation());
                        p.sendMessage("§d§l[!] §7Spectator Arena Position " + (index + 1) + " set!");
                        break;
                    case "host":
                        // Any non-null phase blocks hosting, including a tournament that is still
                        // fighting.
                        if (tourneyActive != null) {
                            sender.sendMessage("§cAn event is already running!");
                            return true;
                        }
                        // The mode must match exactly, including the lowercase v.
                        if (args.length < 3 || (!args[2].equals("1v1") && !args[2].equals("2v2"))) {
                            sender.sendMessage("§cSpecify mode: §e/events tournament host 1v1 §cor §e/events tournament host 2v2");
                            return true;
                        }
                        // Hosting resets every tournament collection and the override, so nothing
                        // carries over from an earlier tournament. Spawns and spectator spots are
                        // kept.
                        tourneyActive = "recruiting";
                        tourneyMode = args[2];
                        tourneyOverride = false;
                        tourneyPlayers.clear();
                        tourneyQueue.clear();
                        tourneyEliminated.clear();
                        teamRequests.clear();
                        teamPartners.clear();

                        Bukkit.broadcastMessage(" ");
                        Bukkit.broadcastMessage("§6§l🏆 A " + tourneyMode + " TOURNAMENT IS BEING HOSTED! 🏆");
                        Bukkit.broadcastMessage("§eType §a/join §eto enter the brackets!");
                        if (tourneyMode.equals("2v2")) {
                            Bukkit.broadcastMessage("§bOnce joined, match up with a friend using: §e/team <player>");
                        }
                        Bukkit.broadcastMessage(" ");
                        break;
                    case "override":
                        // Override is only accepted while recruiting, and the next host clears it
                        // again.
                        if (!"recruiting".equals(tourneyActive)) {
                            sender.sendMessage("§cYou can only override while players are actively joining.");
                            return true;
                        }
                        tourneyOverride = true;
                        sender.sendMessage("§a§l[!] §eBypassed minimum limits! You can now start the matches regardless of count.");
                        break;
                    case "start":
                        if (!"recruiting".equals(tourneyActive)) {
                            sender.sendMessage("§cYou must host a tournament first!");
                            return true;
                        }
                        // Start checks the phase, both spawns, the four spectator spots and then
                        // the player minimum unless overridden. Any failure leaves the phase at
                        // recruiting.
                        if (spawn1 == null || spawn2 == null) {
                            sender.sendMessage("§cError: Spawns not completely configured!");
                            return true;
                        }
                        // Counts non-null entries. Since only setspec1 to setspec4 exist, a count
                        // of four means every spot is set.
                        long configuredSpecs = specLocs.stream().filter(Objects::nonNull).count();
                        if (configuredSpecs < 4) {
                            sender.sendMessage("§cError: You must set all 4 spectator positions!");
                            return true;
                        }
                        if (!tourneyOverride && tourneyPlayers.size() < 6) {
                            sender.sendMessage("§cCannot start! Minimum 6 players required. Use §e/events tournament override §cto force-start.");
                            return true;
                        }

                        // The phase changes before scheduling, because nextRound returns at once
                        // unless the phase is fighting.
                        tourneyActive = "fighting";
                        Bukkit.broadcastMessage("§a§l[!] Brackets are locked! Sending non-fighters to spectator spots...");

                        // Queue every registered player
                        tourneyQueue.addAll(tourneyPlayers);

                        // Teleport everyone not currently fighting to a spectator spot
                        teleportToSpecArea();

                        // Start battle loop after a 2 second delay
                        Bukkit.getScheduler().runTaskLater(this, this::nextRound, 40L);
                        break;
                    case "brackets":
                    case "bracket":
                        if (p != null) displayBrackets(p);
                        break;
                    case "stop":
                        if (tourneyActive == null) {
                            sender.sendMessage("§cNo tournament running.");
                            return true;
                        }
                        // Nulling the phase makes any pending nextRound return immediately, and
                        // the death and quit handlers ignore later events. Eliminated players and
                        // team pairs stay until the next host.
                        tourneyActive = null;
                        activeP1.clear();
                        activeP2.clear();
                        tourneyPlayers.clear();
                        tourneyQueue.clear();
                        Bukkit.broadcastMessage("§c§l🏆 Tournament has been forcefully ended by an admin.");
                        break;
                }
                return true;
            }
        }
        return true;
    }

    // --- HELPERS ---

    public void updateSidebar(Player player) {
        // With the event off, the player gets the main scoreboard instead; this is how stop, join
        // and kill updates remove the sidebar.
        if (!eventActive) {
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
            return;
        }
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        // Each player gets a separate new scoreboard, so the personal kill line can differ between
        // viewers.
        Scoreboard board = manager.getNewScoreboard();
        Objective obj = board.registerNewObjective("killevent", Criteria.DUMMY, "§6§lKill Event");
        obj.setDisplaySlot(DisplaySlot.SIDEBAR);

        // Takes the top three by kills, highest first. The sort is stable, so ties keep HashMap
        // iteration order.
        List<Map.Entry<UUID, Integer>> sortedKills = kills.entrySet().stream()
                .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
                .limit(3)
                .collect(Collectors.toList());

        // The sidebar lists higher scores above lower ones. Ranks use scores 6, 5 and 4, and the
        // blank line, label and personal count use 3, 2 and 1. Every line text is distinct thanks
        // to the rank prefix, since two equal texts would share one score entry.
        int scoreSlot = 6;
        for (int i = 0; i < 3; i++) {
            String line;
            if (i < sortedKills.size()) {
                Map.Entry<UUID, Integer> entry = sortedKills.get(i);
                // Leaders who are offline show as Unknown, because only online players are looked
                // up here.
                Player topPlayer = Bukkit.getPlayer(entry.getKey());
                String name = (topPlayer != null) ? topPlayer.getName() : "Unknown";
                line = "§e#" + (i + 1) + " §a" + name + " §7(" + entry.getValue() + ")";
            } else {
                line = "§e#" + (i + 1) + " §7§o----";
            }
            obj.getScore(line).setScore(scoreSlot--);
        }
        obj.getScore(" ").setScore(3);
        obj.getScore("§bYour Kills:").setScore(2);
        // Players with no kills yet have no map entry, so the count defaults to 0.
        int personalKills = kills.getOrDefault(player.getUniqueId(), 0);
        obj.getScore("§a" + personalKills + " kills").setScore(1);
        player.setScoreboard(board);
    }

    /**
     * Sends every registered player who is not in the current match to a random spectator spot.
     * Eliminated players are included because they stay in tourneyPlayers, and offline players are
     * skipped.
     */
    public void teleportToSpecArea() {
        // The empty check avoids calling nextInt(0), which throws.
        if (specLocs.isEmpty()) return;
        Random rand = new Random();
        for (UUID uuid : tourneyPlayers) {
            if (!activeP1.contains(uuid) && !activeP2.contains(uuid)) {
                Player player = Bukkit.getPlayer(uuid);
                if (player != null) {
                    // A spot is chosen independently for each player, so several players can land
                    // on the same spot.
                    Location targetSpec = specLocs.get(rand.nextInt(specLocs.size()));
                    player.teleport(targetSpec);
                }
            }
        }
    }

    /**
     * Called two seconds after start and three seconds after each match ends. It drops offline
     * players and ends the tournament if a winner is decided; otherwise it picks the next pairing
     * and teleports it. It schedules nothing itself, because the next call comes from
     * processMatchTransition once a side empties.
     */
    public void nextRound() {
        // Makes scheduled calls that fire after a stop or after a champion was declared do
        // nothing.
        if (!"fighting".equals(tourneyActive)) return;

        // Registered players who are offline when a round is picked forfeit, so no match waits on
        // them.
        for (UUID uuid : tourneyPlayers) if (Bukkit.getPlayer(uuid) == null) tourneyEliminated.add(uuid);
        // Removing eliminated ids here keeps anyone who died or left from being polled into a
        // match.
        tourneyQueue.removeAll(tourneyEliminated);

        // 1. Evaluate Win Conditions
        List<UUID> alive = new ArrayList<>();
        // Alive means registered and not eliminated, recomputed each round from those two
        // collections.
        for (UUID uuid : tourneyPlayers) {
            if (!tourneyEliminated.contains(uuid)) alive.add(uuid);
        }

        if ("1v1".equals(tourneyMode)) {
            // One or zero survivors ends it. Zero happens when every remaining player is
            // eliminated or offline.
            if (alive.size() <= 1) {
                Bukkit.broadcastMessage(" ");
                if (!alive.isEmpty()) {
                    Player win = Bukkit.getPlayer(alive.get(0));
                    Bukkit.broadcastMessage("§6§l🏆 TOURNAMENT CHAMPION: §a" + (win != null ? win.getName() : "Unknown") + " §6§l🏆");
                } else {
                    Bukkit.broadcastMessage("§c§l🏆 TOURNAMENT ENDED: No survivors remaining.");
                }
                Bukkit.broadcastMessage(" ");
                tourneyActive = null;
                return;
            }
        } else if ("2v2".equals(tourneyMode)) {
            // Two or fewer alive ends a 2v2, whether or not those two are partners.
            if (alive.size() <= 2) {
                Bukkit.broadcastMessage(" ");
                if (alive.size() == 2) {
                    Player w1 = Bukkit.getPlayer(alive.get(0));
                    Player w2 = Bukkit.getPlayer(alive.get(1));
                    String n1 = (w1 != null) ? w1.getName() : "Unknown";
                    String n2 = (w2 != null) ? w2.getName() : "Unknown";
                    Bukkit.broadcastMessage("§6§l🏆 TOURNAMENT CHAMPIONS: §a" + n1 + " §7& §a" + n2 + " §6§l🏆");
                } else if (alive.size() == 1) {
                    Player w1 = Bukkit.getPlayer(alive.get(0));
                    Bukkit.broadcastMessage("§6§l🏆 TOURNAMENT CHAMPION (Solo Survivor): §a" + (w1 != null ? w1.getName() : "Unknown") + " §6§l🏆");
                } else {
                    Bukkit.broadcastMessage("§c§l🏆 TOURNAMENT ENDED: No teams remaining.");
                }
                Bukkit.broadcastMessage(" ");
                tourneyActive = null;
                return;
            }
        }

        // 2. Pick the next match
        activeP1.clear();
        // Both sides are emptied before picking, so fighters from the finished match are not
        // carried over.
        activeP2.clear();

        if ("1v1".equals(tourneyMode)) {
            // Refill the queue with surviving players when it runs low
            if (tourneyQueue.size() < 2) {
                // The refill appends survivors in join order and skips those already queued. For
                // example, queue [C] with A, B and C alive becomes [C, A, B].
                for (UUID uuid : tourneyPlayers) {
                    if (!tourneyEliminated.contains(uuid) && !tourneyQueue.contains(uuid)) {
                        tourneyQueue.add(uuid);
                    }
                }
            }

            UUID p1UUID = tourneyQueue.poll();
            UUID p2UUID = tourneyQueue.poll();
            if (p1UUID == null || p2UUID == null) return;

            // Each loser is eliminated in onPlayerDeath, and the winner is appended to the back of
            // the queue there, so a winner waits behind everyone else.
            activeP1.add(p1UUID);
            activeP2.add(p2UUID);

            Player p1 = Bukkit.getPlayer(p1UUID);
            Player p2 = Bukkit.getPlayer(p2UUID);

            Bukkit.broadcastMessage("§e§lNEXT MATCH: §a" + (p1 != null ? p1.getName() : "Unknown") + " §7vs §c" + (p2 != null ? p2.getName() : "Unknown"));
            if (p1 != null && spawn1 != null) p1.teleport(spawn1);
            if (p2 != null && spawn2 != null) p2.teleport(spawn2);

        } else if ("2v2".equals(tourneyMode)) {
            // Refill the queue with surviving players when it runs low
            if (tourneyQueue.size() < 4) {
                // The refill threshold is four, enough for one full match of two pairs.
                for (UUID uuid : tourneyPlayers) {
                    if (!tourneyEliminated.contains(uuid) && !tourneyQueue.contains(uuid)) {
                        tourneyQueue.add(uuid);
                    }
                }
            }

            // Prefer a formed team whose both members are queued
            boolean foundT1 = false;
            // Scans from the head of the queue for the first player whose locked partner is also
            // queued.
            for (UUID uuid : tourneyQueue) {
                UUID mate = teamPartners.get(uuid);
                if (mate != null && tourneyQueue.contains(mate) && !tourneyEliminated.contains(mate)) {
                    activeP1.add(uuid);
                    activeP1.add(mate);
                    foundT1 = true;
                    break;
                }
            }

            // Otherwise take the first two queued players
            if (!foundT1 && tourneyQueue.size() >= 2) {
                // The fallback pairs the two players at the head of the queue, who may be
                // strangers or halves of different teams.
                activeP1.add(tourneyQueue.get(0));
                activeP1.add(tourneyQueue.get(1));
            }
            // Removing the chosen side first keeps the second scan from picking the same players.
            tourneyQueue.removeAll(activeP1);

            boolean foundT2 = false;
            // Runs the same partner search on the remaining players to form the opposing side.
            for (UUID uuid : tourneyQueue) {
                UUID mate = teamPartners.get(uuid);
                if (mate != null && tourneyQueue.contains(mate) && !tourneyEliminated.contains(mate)) {
                    activeP2.add(uuid);
                    activeP2.add(mate);
                    foundT2 = true;
                    break;
                }
            }

            // With three survivors left, the last one fights the pair alone.
            if (!foundT2 && !tourneyQueue.isEmpty()) {
                // Takes one or two players from the head; with a single player left, team 2 is a
                // solo fighter.
                activeP2.add(tourneyQueue.get(0));
                if (tourneyQueue.size() >= 2) activeP2.add(tourneyQueue.get(1));
            }
            // Fighters leave the queue here, and onPlayerDeath re-adds the winning side when the
            // match ends.
            tourneyQueue.removeAll(activeP2);

            // If either side is left without players, no match is announced and no further round
            // is scheduled from here.
            if (activeP1.size() < 2 || activeP2.isEmpty()) return;

            // Announce the match and send both teams to their spawns
            Player t1p1 = Bukkit.getPlayer(activeP1.get(0));
            Player t1p2 = Bukkit.getPlayer(activeP1.get(1));
            Player t2p1 = Bukkit.getPlayer(activeP2.get(0));
            // Team 2 may have only one member, so its second slot is only read when present.
            Player t2p2 = activeP2.size() > 1 ? Bukkit.getPlayer(activeP2.get(1)) : null;

            String t1 = (t1p1 != null ? t1p1.getName() : "Unknown") + " §7+ §a" + (t1p2 != null ? t1p2.getName() : "Unknown");
            // Team 2's label only gets a second name when that side has two members.
            String t2 = (t2p1 != null ? t2p1.getName() : "Unknown") + (activeP2.size() > 1 ? " §7+ §c" + (t2p2 != null ? t2p2.getName() : "Unknown") : "");

            Bukkit.broadcastMessage("§e§lNEXT MATCH: §a" + t1 + " §7vs §c" + t2);
            // Offline fighters and unset spawns are skipped rather than stopping the announcement.
            if (t1p1 != null && spawn1 != null) t1p1.teleport(spawn1);
            if (t1p2 != null && spawn1 != null) t1p2.teleport(spawn1);
            if (t2p1 != null && spawn2 != null) t2p1.teleport(spawn2);
            if (t2p2 != null && spawn2 != null) t2p2.teleport(spawn2);
        }
    }

    /**
     * Shows one player a chat view of the phase, the current match, the waiting players and the
     * eliminated players. It reads the lists without changing them.
     */
    public void displayBrackets(Player p) {
        if (tourneyActive == null) {
            p.sendMessage("§cThere is no active tournament to display brackets for.");
            return;
        }

        p.sendMessage(" ");
        p.sendMessage("§6§m================§r §b§l🏆 LIVE TOURNAMENT BRACKETS 🏆§r §6§m================");
        // The phase string is shown uppercased, for example FIGHTING.
        p.sendMessage("§eStatus: §a§l" + tourneyActive.toUpperCase() + " §7| §eMode: §b" + tourneyMode);
        p.sendMessage(" ");

        if ("fighting".equals(tourneyActive)) {
            p.sendMessage("§e⚡ §6§lCURRENT MATCHUP:");
            // The matchup line prints only when each side has its full count. After a death, or
            // with a one-player team 2, only the heading appears.
            if ("1v1".equals(tourneyMode) && !activeP1.isEmpty() && !activeP2.isEmpty()) {
                Player m1 = Bukkit.getPlayer(activeP1.get(0));
                Player m2 = Bukkit.getPlayer(activeP2.get(0));
                p.sendMessage("   §a" + (m1 != null ? m1.getName() : "Unknown") + " §7vs §c" + (m2 != null ? m2.getName() : "Unknown"));
            } else if ("2v2".equals(tourneyMode) && activeP1.size() >= 2 && activeP2.size() >= 2) {
                Player t1p1 = Bukkit.getPlayer(activeP1.get(0));
                Player t1p2 = Bukkit.getPlayer(activeP1.get(1));
                Player t2p1 = Bukkit.getPlayer(activeP2.get(0));
                Player t2p2 = Bukkit.getPlayer(activeP2.get(1));
                p.sendMessage("   §a" + (t1p1 != null ? t1p1.getName() : "Unknown") + " §7+ §a" + (t1p2 != null ? t1p2.getName() : "Unknown") +
                        " §7vs §c" + (t2p1 != null ? t2p1.getName() : "Unknown") + " §7+ §c" + (t2p2 != null ? t2p2.getName() : "Unknown"));
            }
            p.sendMessage(" ");
        }

        p.sendMessage("§e⏳ §b§lUP NEXT / IN QUEUE:");
        StringBuilder queueLine = new StringBuilder();

        // While recruiting, the queue is still empty, so the registration list is shown instead,
        // leaving out offline registrants.
        if ("recruiting".equals(tourneyActive)) {
            // Show all registered players inside the brackets during lobby phase
            for (UUID id : tourneyPlayers) {
                Player pl = Bukkit.getPlayer(id);
                if (pl != null) {
                    queueLine.append(queueLine.isEmpty() ? "" : ", ").append("§7").append(pl.getName());
                }
            }
        } else {
            // Show specific non-active fighters waiting during battles
            for (UUID id : tourneyQueue) {
                // Winners re-added to the queue after a death are still in their active side until
                // nextRound clears it; this filter hides them from the waiting list.
                if (!activeP1.contains(id) && !activeP2.contains(id)) {
                    Player pl = Bukkit.getPlayer(id);
                    if (pl != null) {
                        queueLine.append(queueLine.isEmpty() ? "" : ", ").append("§7").append(pl.getName());
                    }
                }
            }
        }
        // An empty waiting list is labelled as the final match.
        p.sendMessage("   " + (queueLine.isEmpty() ? "§oNo one left in queue (Final Match!)" : queueLine.toString()));
        p.sendMessage(" ");

        p.sendMessage("§e💀 §c§lELIMINATED PLAYERS:");
        StringBuilder elimLine = new StringBuilder();
        for (UUID id : tourneyEliminated) {
            // getOfflinePlayer resolves names for players who have left, so quitters are still
            // listed.
            String name = Bukkit.getOfflinePlayer(id).getName();
            elimLine.append(elimLine.isEmpty() ? "" : ", ").append("§8§m").append(name);
        }
        p.sendMessage("   " + (elimLine.isEmpty() ? "§7None yet!" : elimLine.toString()));
        p.sendMessage("§6§m==========================================================");
    }

    // --- LISTENERS ---

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent e) {
        Player victim = e.getEntity();
        // getKiller gives the player credited with the kill, or null when no player caused the
        // death.
        Player attacker = victim.getKiller();

        // 1. Locator Event Death Accounting
        if (eventActive && attacker != null && !attacker.equals(victim)) {
            UUID aUUID = attacker.getUniqueId();
            // A kill counts only if the victim differs from this attacker's last credited victim.
            // For example, A kills B (counted), B again (not counted), then C (counted), then B
            // (counted).
            if (!victim.getUniqueId().equals(lastKill.get(aUUID))) {
                lastKill.put(aUUID, victim.getUniqueId());
                kills.put(aUUID, kills.getOrDefault(aUUID, 0) + 1);
                // Every sidebar is rebuilt after each counted kill, since ranks and totals change
                // for all viewers.
                for (Player online : Bukkit.getOnlinePlayers()) updateSidebar(online);
            }
        }

        // 2. Tournament Death Accounting & Queue Rotation
        if ("fighting".equals(tourneyActive)) {
            UUID vUUID = victim.getUniqueId();

            // Only the deaths of current fighters matter here, so spectators and queued players
            // can die with no effect. The victim leaves their side and is eliminated.
            if (activeP1.contains(vUUID)) {
                activeP1.remove(vUUID);
                tourneyEliminated.add(vUUID);

                // A side is out only when its last member dies. In 2v2 the first death leaves a
                // one-player side still fighting.
                if (activeP1.isEmpty()) {
                    Bukkit.broadcastMessage("§cTeam 1 was eliminated! Match goes to Team 2.");
                    // Surviving winners rejoin the back of the queue, and the contains check
                    // prevents duplicates.
                    for (UUID u : activeP2) if (!tourneyQueue.contains(u)) tourneyQueue.add(u);
                    processMatchTransition();
                }
            } else if (activeP2.contains(vUUID)) {
                activeP2.remove(vUUID);
                tourneyEliminated.add(vUUID);

                if (activeP2.isEmpty()) {
                    Bukkit.broadcastMessage("§aTeam 2 was eliminated! Match goes to Team 1.");
                    // Mirror of the team 1 case with the sides swapped.
                    for (UUID u : activeP1) if (!tourneyQueue.contains(u)) tourneyQueue.add(u);
                    processMatchTransition();
                }
            }
        }
    }

    /**
     * Runs once a side has emptied and schedules the teleport to the spectator spots, then
     * nextRound. The winners are still in their active side when the teleport runs, so
     * teleportToSpecArea leaves them where they are, and nextRound then clears the sides.
     */
    private void processMatchTransition() {
        // 1-tick delay before moving players to the spectator area
        Bukkit.getScheduler().runTaskLater(this, () -> {
            teleportToSpecArea();
            Bukkit.getScheduler().runTaskLater(this, this::nextRound, 60L); // 3 seconds spawn delay
        }, 1L);
    }

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent e) {
        // Blocks only starting to sneak, for non-op players, and only while both the event flag
        // and the protection flag are on. Releasing sneak is not cancelled.
        if (eventActive && locatorBypass && !e.getPlayer().isOp()) {
            if (e.isSneaking()) {
                e.setCancelled(true);
                e.getPlayer().sendMessage("§cYou cannot sneak! The event locator bypass protection is currently ACTIVE.");
            }
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // Blocks a click on the helmet armor slot while a pumpkin or carved pumpkin is held on the
        // cursor.
        if (eventActive && locatorBypass && !e.getWhoClicked().isOp()) {
            if (e.getSlotType() == InventoryType.SlotType.ARMOR && e.getSlot() == 39) { // Helmet slot of the player inventory
                Material cursor = e.getCursor().getType();
                if (cursor == Material.CARVED_PUMPKIN || cursor == Material.PUMPKIN) {
                    e.setCancelled(true);
                    e.getWhoClicked().sendMessage("§cYou cannot equip pumpkins while locator protection is active!");
                }
            }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // A joining player gets the sidebar two ticks after the join event rather than inside it.
        // When the event is off, nothing is set here.
        if (eventActive) Bukkit.getScheduler().runTaskLater(this, () -> updateSidebar(e.getPlayer()), 2L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Resetting to the main scoreboard on every quit drops the per-player kill board.
        e.getPlayer().setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());

        // A fighter who leaves during a match is out, as a death would put them, so the match can
        // still end.
        UUID qUUID = e.getPlayer().getUniqueId();
        // side defaults to activeP2 when the player is not on team 1. remove then returns false
        // unless they really are fighting, which gates the block below.
        List<UUID> side = activeP1.contains(qUUID) ? activeP1 : activeP2;
        // Requiring both sides to be non-empty means a quit after one side has already emptied,
        // while the transition is pending, is not counted.
        if ("fighting".equals(tourneyActive) && !activeP1.isEmpty() && !activeP2.isEmpty() && side.remove(qUUID)) {
            tourneyEliminated.add(qUUID);
            if (side.isEmpty()) {
                // A reference comparison tells which side emptied, which picks both the message
                // and the side to re-queue, matching onPlayerDeath.
                Bukkit.broadcastMessage(side == activeP1 ? "§cTeam 1 was eliminated! Match goes to Team 2." : "§aTeam 2 was eliminated! Match goes to Team 1.");
                for (UUID u : side == activeP1 ? activeP2 : activeP1) if (!tourneyQueue.contains(u)) tourneyQueue.add(u);
                processMatchTransition();
            }
        }
    }
}
