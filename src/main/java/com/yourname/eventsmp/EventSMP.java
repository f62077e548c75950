/*
 * Runs two kinds of server event from one plugin: a kill-count event with a per-player sidebar
 * leaderboard, and a 1v1 or 2v2 tournament. Commands handled in onCommand change the shared state
 * fields, and the event handlers read that state to count kills, block sneaking and pumpkin
 * equipping, and remove fighters who die or leave. A tournament moves from host (recruiting),
 * through /join, to start (fighting). Start copies the registered players into the queue, sends
 * them to spectator spots and schedules nextRound. Each match end goes through processMatchEnd,
 * which schedules nextRound again until a champion is left.
 */
package com.yourname.eventsmp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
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
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public class EventSMP extends JavaPlugin implements CommandExecutor, Listener {

    // === KILL EVENT SYSTEM VARIABLES ===
    private boolean eventActive = false;
    /**
     * Takes effect only while eventActive is also true, because onSneak and onInventoryClick check
     * both flags before blocking anything.
     */
    private boolean locatorBypass = false; // True = Protection Active (Sneaking/Pumpkins Blocked)
    /**
     * Kill totals keyed by attacker name. They are cleared by killall start, raised in onDeath,
     * and read by updateSidebar and by the winner message on stop.
     */
    private final Map<String, Integer> kills = new HashMap<>();
    /**
     * Maps each attacker name to the last victim name credited to them, so killing the same player
     * twice in a row scores only once. For example, A kills B (1 point), kills B again (ignored),
     * kills C (2 points), then kills B (3 points).
     */
    private final Map<String, String> lastKill = new HashMap<>();

    // === TOURNAMENT VARIABLES ===
    private String tourneyActive = null; // null, "recruiting", "fighting"
    private String tourneyMode = null;   // "1v1", "2v2"
    /**
     * Set by the override subcommand and reset on host; when true, start skips the 6-player
     * minimum.
     */
    private boolean tourneyOverride = false;
    /**
     * Every player registered through /join, kept for the whole tournament including those knocked
     * out; whether someone is still in is read from tourneyEliminated by name.
     */
    private final List<Player> tourneyPlayers = new ArrayList<>();
    /**
     * Players waiting to fight, in order. nextRound takes fighters from the front and match
     * winners are appended to the back.
     */
    private final List<Player> tourneyQueue = new ArrayList<>();
    /**
     * Holds names rather than Player objects, so every check against it compares pl.getName().
     */
    private final List<String> tourneyEliminated = new ArrayList<>();
    /**
     * The team currently fighting on each side. A death or quit removes the player, and an empty
     * list ends the match.
     */
    private final List<Player> tourneyP1 = new ArrayList<>();
    private final List<Player> tourneyP2 = new ArrayList<>();

    /**
     * Set by setspawn1 and setspawn2; start refuses to run while either is null.
     */
    private Location spawn1;
    private Location spawn2;
    /**
     * Filled by setspec1 to setspec4; teleportToSpecArea picks one of the four at random for each
     * spectator.
     */
    private final Location[] specLocs = new Location[4];

    @Override
    public void onEnable() {
        // requireNonNull throws during enable if the command is not declared for this plugin,
        // instead of failing later on first use.
        Objects.requireNonNull(getCommand("events")).setExecutor(this);
        Objects.requireNonNull(getCommand("join")).setExecutor(this);
        Objects.requireNonNull(getCommand("brackets")).setExecutor(this);
        // Registers the @EventHandler methods of this same object.
        getServer().getPluginManager().registerEvents(this, this);
    }

    /**
     * All three commands route here and are dispatched by command name. Every path returns true,
     * so Bukkit never prints its own usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // === HANDLE JOIN COMMAND ===
        if (command.getName().equalsIgnoreCase("join")) {
            // Console senders are ignored, since only an online player can be added to the
            // brackets.
            if (!(sender instanceof Player p)) return true;
            if (!"recruiting".equals(tourneyActive)) {
                p.sendMessage("§cThere is no tournament open for registrations right now.");
                return true;
            }
            if (tourneyPlayers.contains(p)) {
                p.sendMessage("§cYou are already inside the brackets!");
                return true;
            }
            tourneyPlayers.add(p);
            Bukkit.broadcastMessage("§a" + p.getName() + " §7has joined the tournament! §e(" + tourneyPlayers.size() + " players registered)");
            return true;
        }

        // === HANDLE BRACKETS VIEW COMMAND (/brackets) ===
        if (command.getName().equalsIgnoreCase("brackets") || (command.getName().equalsIgnoreCase("events") && args.length > 1 && args[1].equalsIgnoreCase("brackets"))) {
            if (sender instanceof Player p) {
                showBrackets(p);
            }
            return true;
        }

        // === HANDLE EVENTS ADMIN COMMANDS ===
        if (command.getName().equalsIgnoreCase("events")) {
            if (!sender.hasPermission("op")) {
                sender.sendMessage("§cYou must be an operator to use this command!");
                return true;
            }
            if (args.length == 0) {
                sender.sendMessage("§eUsage: /events <killall|tournament>");
                return true;
            }

            // --- LOCATOR KILL SUBCOMMANDS ---
            if (args[0].equalsIgnoreCase("killall")) {
                if (args.length < 2) {
                    sender.sendMessage("§eUsage: /events killall <start|stop|bypass>");
                    return true;
                }
                // Lowercased so START or Stop match too; an unrecognised subcommand does nothing
                // and still returns true.
                String sub = args[1].toLowerCase();

                if (sub.equals("start")) {
                    eventActive = true;
                    // Clearing both maps keeps totals and repeat-kill memory from a previous event
                    // from carrying over.
                    kills.clear();
                    lastKill.clear();
                    Bukkit.broadcastMessage("\n§a§l⚔️ LOCATOR KILL EVENT STARTED! ⚔️\n§7Your tracking markers are fully active on maps and compasses.\n");
                    Bukkit.getOnlinePlayers().forEach(this::updateSidebar);
                } else if (sub.equals("stop")) {
                    eventActive = false;
                    Bukkit.broadcastMessage("\n§c§l🛑 LOCATOR KILL EVENT ENDED! 🛑");
                    // Sorted by kills, highest first. Ties keep the HashMap's iteration order, so
                    // a tied winner is whichever entry the map yields first.
                    List<Map.Entry<String, Integer>> sorted = kills.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).toList();
                    if (!sorted.isEmpty()) {
                        Bukkit.broadcastMessage("§6Winner: §a" + sorted.get(0).getKey() + " §7with §c" + sorted.get(0).getValue() + " kills!\n");
                    } else {
                        Bukkit.broadcastMessage("§7No kills were made during the event.\n");
                    }
                    // Putting everyone back on the main scoreboard removes the per-player sidebar
                    // built by updateSidebar.
                    Bukkit.getOnlinePlayers().forEach(p -> p.setScoreboard(Objects.requireNonNull(Bukkit.getScoreboardManager()).getMainScoreboard()));
                } else if (sub.equals("bypass")) {
                    locatorBypass = !locatorBypass;
                    if (locatorBypass) Bukkit.broadcastMessage("§c§l[!] Locator Protection Enabled: Sneaking/Pumpkins are now BLOCKED!");
                    else Bukkit.broadcastMessage("§a§l[!] Locator Protection Disabled: Players can sneak normally again.");
                }
                return true;
            }

            // --- TOURNAMENT ADMIN COMMANDS ---
            if (args[0].equalsIgnoreCase("tournament")) {
                if (args.length < 2) {
                    sendTourneyHelp(sender);
                    return true;
                }
                String sub = args[1].toLowerCase();
                // For console senders p is null, so setspawn and setspec requests skip their
                // branches and end at the help message.
                Player p = sender instanceof Player ? (Player) sender : null;

                if (sub.equals("setspawn1") && p != null) {
                    spawn1 = p.getLocation();
                    p.sendMessage("§a§l[!] §7Arena Spawn Point 1 (Team 1) set to your location!");
                } else if (sub.equals("setspawn2") && p != null) {
                    spawn2 = p.getLocation();
                    p.sendMessage("§a§l[!] §7Arena Spawn Point 2 (Team 2) set to your location!");
                } else if (sub.startsWith("setspec") && p != null) {
                    try {
                        // Strips the prefix and converts to a zero-based index: setspec3 gives "3"
                        // and index 2. A bare setspec gives an empty string and a
                        // NumberFormatException, while setspec5 gives index 4, which fails the
                        // range check and is ignored without a message.
                        int index = Integer.parseInt(sub.replace("setspec", "")) - 1;
                        if (index >= 0 && index < specLocs.length) {
                            specLocs[index] = p.getLocation();
                            p.sendMessage("§d§l[!] §7Spectator Arena Position " + (index + 1) + " set!");
                        }
                    } catch (NumberFormatException e) {
                        p.sendMessage("§cUse setspec1, setspec2, setspec3, or setspec4");
                    }
                } 
                else if (sub.equals("host")) {
                    if (tourneyActive != null) {
                        sender.sendMessage("§cAn event is already running!");
                        return true;
                    }
                    // The mode is compared case-sensitively, because args[2] is not lowercased
                    // like the subcommand.
                    if (args.length < 3 || (!args[2].equals("1v1") && !args[2].equals("2v2"))) {
                        sender.sendMessage("§cSpecify mode: §e/events tournament host 1v1 §cor §e/events tournament host 2v2");
                        return true;
                    }
                    tourneyActive = "recruiting";
                    tourneyMode = args[2];
                    tourneyOverride = false;
                    tourneyPlayers.clear();
                    tourneyQueue.clear();
                    tourneyEliminated.clear();
                    Bukkit.broadcastMessage("\n§6§l🏆 A " + tourneyMode + " TOURNAMENT IS BEING HOSTED! 🏆\n§eType §a/join §eto enter the brackets!\n");
                } else if (sub.equals("override")) {
                    if (!"recruiting".equals(tourneyActive)) {
                        sender.sendMessage("§cYou can only override while players are actively joining.");
                        return true;
                    }
                    tourneyOverride = true;
                    sender.sendMessage("§a§l[!] §eBypassed minimum limits! You can now start the matches regardless of count.");
                } else if (sub.equals("start")) {
                    if (!"recruiting".equals(tourneyActive)) {
                        sender.sendMessage("§cYou must host a tournament first!");
                        return true;
                    }
                    // All four spectator positions must be set, not just one, because
                    // teleportToSpecArea may pick any of them.
                    if (spawn1 == null || spawn2 == null || Arrays.stream(specLocs).anyMatch(Objects::isNull)) {
                        sender.sendMessage("§cError: Spawns or all 4 spectator positions are not set!");
                        return true;
                    }
                    // With fewer than 6 registered, start is refused unless override was used
                    // during this recruiting phase.
                    if (!tourneyOverride && tourneyPlayers.size() < 6) {
                        sender.sendMessage("§cCannot start! Minimum 6 players required. Use §e/events tournament override §cto force-start.");
                        return true;
                    }
                    tourneyActive = "fighting";
                    Bukkit.broadcastMessage("§a§l[!] Brackets are locked! Sending non-fighters to spectator spots...");
                    // The queue starts in join order, so the first players to /join fight first.
                    tourneyQueue.addAll(tourneyPlayers);
                    teleportToSpecArea(tourneyPlayers);
                    // 40 ticks is two seconds at the normal 20 ticks per second, giving spectators
                    // time to arrive before the first match is picked.
                    Bukkit.getScheduler().runTaskLater(this, this::nextRound, 40L);
                } else if (sub.equals("stop")) {
                    if (tourneyActive == null) {
                        sender.sendMessage("§cNo tournament running.");
                        return true;
                    }
                    // Clearing tourneyActive makes any nextRound task already scheduled return at
                    // once, because it checks for "fighting".
                    tourneyActive = null;
                    tourneyMode = null;
                    tourneyPlayers.clear();
                    tourneyQueue.clear();
                    tourneyP1.clear();
                    tourneyP2.clear();
                    tourneyEliminated.clear();
                    Bukkit.broadcastMessage("§c§l🏆 Tournament has been forcefully ended by an admin.");
                } else {
                    sendTourneyHelp(sender);
                }
                return true;
            }
        }
        return true;
    }

    private void sendTourneyHelp(CommandSender sender) {
        sender.sendMessage("§e--- Tournament Admin Setup Commands ---");
        sender.sendMessage("§6/events tournament host <1v1|2v2>");
        sender.sendMessage("§6/events tournament start");
        sender.sendMessage("§6/events tournament override");
        sender.sendMessage("§6/events tournament stop");
        sender.sendMessage("§b/events tournament setspawn1 | setspawn2");
        sender.sendMessage("§d/events tournament setspec1 through setspec4");
    }

    /**
     * Readable in both the recruiting and fighting states; only the matchup section needs
     * fighting.
     */
    private void showBrackets(Player p) {
        if (tourneyActive == null) {
            p.sendMessage("§cThere is no active tournament to display brackets for.");
            return;
        }
        p.sendMessage("\n§6§m================§r §b§l🏆 LIVE TOURNAMENT BRACKETS 🏆§r §6§m================");
        p.sendMessage("§eStatus: §a§l" + tourneyActive + " §7| §eMode: §b" + tourneyMode);
        
        if ("fighting".equals(tourneyActive)) {
            p.sendMessage("\n§e⚡ §6§lCURRENT MATCHUP:");
            // The matchup line needs full teams. In a 2v2 where team 2 has a single player (3
            // players left), or a side has lost members mid-match, no matchup line is printed.
            if ("1v1".equals(tourneyMode) && !tourneyP1.isEmpty() && !tourneyP2.isEmpty()) {
                p.sendMessage("   §a" + tourneyP1.get(0).getName() + " §7vs §c" + tourneyP2.get(0).getName());
            } else if ("2v2".equals(tourneyMode) && tourneyP1.size() >= 2 && tourneyP2.size() >= 2) {
                p.sendMessage("   §a" + tourneyP1.get(0).getName() + " + " + tourneyP1.get(1).getName() + " §7vs §c" + 
                              tourneyP2.get(0).getName() + " + " + tourneyP2.get(1).getName());
            }
        }
        
        p.sendMessage("\n§e⏳ §b§lUP NEXT / IN QUEUE:");
        // Lists queued players other than the current fighters, in queue order.
        String queueString = tourneyQueue.stream()
                .filter(pl -> !tourneyP1.contains(pl) && !tourneyP2.contains(pl))
                .map(Player::getName)
                .collect(Collectors.joining(", §7"));
                
        // During recruiting the queue is still empty, so the registered players are shown instead.
        if (queueString.isEmpty()) {
            queueString = "recruiting".equals(tourneyActive) ? 
                          tourneyPlayers.stream().map(Player::getName).collect(Collectors.joining(", §7")) : 
                          "§oNo one left in queue (Final Match!)";
        }
        p.sendMessage("   §7" + queueString);
        
        p.sendMessage("\n§e💀 §c§lELIMINATED PLAYERS:");
        // The first eliminated name follows only the dark grey code; the ones after it also get
        // the strikethrough code from the separator.
        p.sendMessage("   §8" + (tourneyEliminated.isEmpty() ? "None yet!" : String.join(", §m", tourneyEliminated)));
        p.sendMessage("§6§m==========================================================");
    }

    /**
     * Skips current fighters so they stay in the arena; a null spectator slot is skipped and that
     * player is not moved.
     */
    private void teleportToSpecArea(List<Player> players) {
        Random rand = new Random();
        for (Player pl : players) {
            if (!tourneyP1.contains(pl) && !tourneyP2.contains(pl)) {
                Location loc = specLocs[rand.nextInt(specLocs.length)];
                if (loc != null) pl.teleport(loc);
            }
        }
    }

    /**
     * Runs from a scheduled task, so the state may have changed since it was queued; it returns at
     * once unless the tournament is still fighting.
     */
    private void nextRound() {
        if (!"fighting".equals(tourneyActive)) return;

        // Registered players who are offline when a round is picked forfeit, so no match waits on
        // them.
        tourneyPlayers.stream().filter(pl -> !Bukkit.getOnlinePlayers().contains(pl) && !tourneyEliminated.contains(pl.getName())).forEach(pl -> tourneyEliminated.add(pl.getName()));
        // Removes forfeited and defeated players so they cannot be drawn for a match.
        tourneyQueue.removeIf(pl -> tourneyEliminated.contains(pl.getName()));

        List<Player> alive = tourneyPlayers.stream()
                .filter(pl -> !tourneyEliminated.contains(pl.getName()))
                .toList();

        // 1v1 ends once at most one player is alive: with one alive that player is champion, and
        // with none it reports no survivors.
        if ("1v1".equals(tourneyMode) && alive.size() <= 1) {
            Bukkit.broadcastMessage("\n§6§l🏆 TOURNAMENT CHAMPION: §a" + (alive.isEmpty() ? "No survivors" : alive.get(0).getName()) + " §6§l🏆\n");
            tourneyActive = null;
            return;
        }
        // Counts individual players, not teams. With 2 alive they are named joint champions, and
        // with 1 or 0 the tournament ends with the mismatch message.
        if ("2v2".equals(tourneyMode) && alive.size() <= 2) {
            if (alive.size() == 2) {
                Bukkit.broadcastMessage("\n§6§l🏆 TOURNAMENT CHAMPIONS: §a" + alive.get(0).getName() + " §7& §a" + alive.get(1).getName() + " §6§l🏆\n");
            } else {
                Bukkit.broadcastMessage("\n§6§l🏆 TOURNAMENT ENDED: Structure Mismatch.\n");
            }
            tourneyActive = null;
            return;
        }

        // A 1v1 match takes 2 players and a 2v2 match takes 4, or 3 when only 3 are left, the last
        // one fighting the pair alone.
        int req = "1v1".equals(tourneyMode) ? 2 : Math.min(4, alive.size());
        // When the queue is short, alive players missing from it are appended. If it is still
        // short after that, the round is re-run from the top.
        if (tourneyQueue.size() < req) {
            tourneyPlayers.stream().filter(pl -> !tourneyEliminated.contains(pl.getName()) && !tourneyQueue.contains(pl)).forEach(tourneyQueue::add);
            if (tourneyQueue.size() < req) {
                nextRound();
                return;
            }
        }

        // Last match's winners were already requeued by onDeath or onQuit, so the team lists can
        // be emptied here.
        tourneyP1.clear();
        tourneyP2.clear();

        if ("1v1".equals(tourneyMode)) {
            // Takes the two front players of the queue, the first for spawn1 and the second for
            // spawn2.
            tourneyP1.add(tourneyQueue.remove(0));
            tourneyP2.add(tourneyQueue.remove(0));
            Bukkit.broadcastMessage("§e§lNEXT MATCH: §a" + tourneyP1.get(0).getName() + " §7vs §c" + tourneyP2.get(0).getName());
            tourneyP1.get(0).teleport(spawn1);
            tourneyP2.get(0).teleport(spawn2);
        } else {
            tourneyP1.add(tourneyQueue.remove(0)); tourneyP1.add(tourneyQueue.remove(0));
            // Team 2 gets a second member only if the queue still has one, so with req of 3 a lone
            // player faces the pair.
            tourneyP2.add(tourneyQueue.remove(0)); if (!tourneyQueue.isEmpty()) tourneyP2.add(tourneyQueue.remove(0));
            Bukkit.broadcastMessage("§e§lNEXT MATCH: §a" + tourneyP1.get(0).getName() + " + " + tourneyP1.get(1).getName() + " §7vs §c" + tourneyP2.stream().map(Player::getName).collect(Collectors.joining(" + ")));
            tourneyP1.forEach(pl -> pl.teleport(spawn1));
            tourneyP2.forEach(pl -> pl.teleport(spawn2));
        }
    }

    /**
     * Handles both systems on one death: kill counting for the kill event and elimination for the
     * tournament.
     */
    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        Player victim = e.getEntity();
        Player attacker = victim.getKiller();

        // Scores only during the kill event, only for a player-caused death, never for killing
        // oneself, and not for the same victim twice in a row.
        if (eventActive && attacker != null && attacker != victim && !victim.getName().equals(lastKill.get(attacker.getName()))) {
            lastKill.put(attacker.getName(), victim.getName());
            kills.put(attacker.getName(), kills.getOrDefault(attacker.getName(), 0) + 1);
            // Every online player's sidebar is rebuilt because the top-three ranking is shared by
            // all.
            Bukkit.getOnlinePlayers().forEach(this::updateSidebar);
        }

        if ("fighting".equals(tourneyActive)) {
            if (tourneyP1.contains(victim)) {
                // Elimination is by death here, and by leaving mid-match in onQuit.
                tourneyP1.remove(victim);
                tourneyEliminated.add(victim.getName());
                if (tourneyP1.isEmpty()) {
                    Bukkit.broadcastMessage("§cTeam 1 was eliminated! Match goes to Team 2.");
                    // The surviving opponents go to the back of the queue, skipping anyone already
                    // queued so no one appears twice.
                    tourneyP2.stream().filter(pl -> !tourneyQueue.contains(pl)).forEach(tourneyQueue::add);
                    processMatchEnd();
                }
            } else if (tourneyP2.contains(victim)) {
                tourneyP2.remove(victim);
                tourneyEliminated.add(victim.getName());
                if (tourneyP2.isEmpty()) {
                    Bukkit.broadcastMessage("§aTeam 2 was eliminated! Match goes to Team 1.");
                    tourneyP1.stream().filter(pl -> !tourneyQueue.contains(pl)).forEach(tourneyQueue::add);
                    processMatchEnd();
                }
            }
        }
    }

    /**
     * Called once per finished match, from onDeath or onQuit.
     */
    private void processMatchEnd() {
        // The winning side is still listed in its team, so it is skipped here and stays put until
        // nextRound clears the teams.
        teleportToSpecArea(tourneyPlayers);
        // 60 ticks is three seconds before the next pairing.
        Bukkit.getScheduler().runTaskLater(this, this::nextRound, 60L);
    }

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent e) {
        // Blocks nothing unless both the kill event and locator protection are on.
        if (!eventActive || !locatorBypass) return;
        // Only the start of sneaking is cancelled, and operators are exempt.
        if (!e.getPlayer().isOp() && e.isSneaking()) {
            e.setCancelled(true);
            e.getPlayer().sendMessage("§cYou cannot sneak! The event locator bypass protection is currently ACTIVE.");
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!eventActive || !locatorBypass) return;
        // Cancels only a click on slot 39 that has a pumpkin or carved pumpkin on the cursor, and
        // never for operators.
        if (!e.getWhoClicked().isOp() && e.getSlot() == 39 && e.getCursor() != null) {
            if (e.getCursor().getType() == Material.CARVED_PUMPKIN || e.getCursor().getType() == Material.PUMPKIN) {
                e.setCancelled(true);
                e.getWhoClicked().sendMessage("§cYou cannot equip pumpkins while locator protection is active!");
            }
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Each player has a separate scoreboard, so a player joining mid-event must get one built
        // here.
        if (eventActive) updateSidebar(e.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Every quitting player is put back on the main scoreboard, whether or not an event is
        // running.
        e.getPlayer().setScoreboard(Objects.requireNonNull(Bukkit.getScoreboardManager()).getMainScoreboard());

        // A fighter who leaves during a match is out, as a death would put them, so the match can
        // still end.
        List<Player> side = tourneyP1.contains(e.getPlayer()) ? tourneyP1 : tourneyP2;
        // remove returns false when the quitter is on neither team, so only current fighters are
        // eliminated. Both teams must still be non-empty, so a match that has already been decided
        // is not ended twice.
        if ("fighting".equals(tourneyActive) && !tourneyP1.isEmpty() && !tourneyP2.isEmpty() && side.remove(e.getPlayer())) {
            tourneyEliminated.add(e.getPlayer().getName());
            if (side.isEmpty()) {
                Bukkit.broadcastMessage(side == tourneyP1 ? "§cTeam 1 was eliminated! Match goes to Team 2." : "§aTeam 2 was eliminated! Match goes to Team 1.");
                (side == tourneyP1 ? tourneyP2 : tourneyP1).stream().filter(pl -> !tourneyQueue.contains(pl)).forEach(tourneyQueue::add);
                processMatchEnd();
            }
        }
    }

    /**
     * Builds a fresh scoreboard on each call because the "Your Kills" line differs for each
     * player, so one shared board cannot serve everyone.
     */
    private void updateSidebar(Player p) {
        if (!eventActive) return;
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        Scoreboard board = Objects.requireNonNull(manager).getNewScoreboard();
        Objective obj = board.registerNewObjective("loneteam", Criteria.DUMMY, "§6§lKill Event");
        obj.setDisplaySlot(DisplaySlot.SIDEBAR);

        List<Map.Entry<String, Integer>> sorted = kills.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).toList();
        // The three rank lines get scores 6, 5 and 4, and the sidebar orders lines by score. With
        // one player on 3 kills, line #1 shows that name at score 6, and #2 and #3 show
        // placeholders at 5 and 4.
        int currentLine = 6;
        
        for (int i = 0; i < 3; i++) {
            if (i < sorted.size()) obj.getScore("§e#" + (i + 1) + " §a" + sorted.get(i).getKey() + " §7(" + sorted.get(i).getValue() + ")").setScore(currentLine--);
            else obj.getScore("§e#" + (i + 1) + " §7§o----").setScore(currentLine--);
        }

        // Lines are keyed by their text, so the blank spacer and the distinct #n placeholders
        // never collide with the rank lines above.
        obj.getScore(" ").setScore(3);
        obj.getScore("§bYour Kills:").setScore(2);
        obj.getScore("§a" + kills.getOrDefault(p.getName(), 0) + " kills").setScore(1);

        p.setScoreboard(board);
    }
}
