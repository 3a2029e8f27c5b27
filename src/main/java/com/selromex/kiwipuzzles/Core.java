/*
 * Runs a timed chat quiz on a Bukkit server and pays correct answers through a Vault economy. On
 * enable it needs an economy provider, then loads "answer/question" entries from the config. A
 * repeating task either broadcasts a new math sum or puzzle, or repeats the open one. The chat
 * handler checks each message against the open question, pays the winner and clears the question
 * so the next timer run picks a new one. The ask, kind, question and numbers fields are the state
 * that the timer, /ask and chat share.
 */
package com.selromex.kiwipuzzles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Core extends JavaPlugin implements Listener {
    /**
     * Maps the text before the first slash of each config entry (the expected answer) to the text
     * after it (the puzzle shown), so a later entry with the same answer replaces an earlier one.
     */
    private Map<String, String> questions = new HashMap<>();
    /**
     * While true the timer only repeats the open question; a correct answer or a reload sets it
     * back to false.
     */
    private boolean ask; // false = not given question... etc.
    private boolean kind; // false = math, true = puzzle
    /**
     * Holds the two addends and, at index 2, their sum; it is only set for math questions.
     */
    private int[] numbers;
    /**
     * Holds the puzzle text currently shown, which is a value taken from questions.
     */
    private String question;

    private Random rand = new Random();

    /**
     * setupEconomy sets this before anything else runs, and onChat uses it for payouts.
     */
    private Economy econ;

    @Override
    public void onEnable() {
        // Without an economy no reward can be paid, so the plugin disables itself and returns
        // before it registers the listener or the timer.
        if (!setupEconomy()) {
            Bukkit.getLogger().info("####################################################");
            Bukkit.getLogger().info(" ");
            Bukkit.getLogger().info("[KiwiPuzzles]: Vault or economy plugin not found! Disabling...");
            Bukkit.getLogger().info(" ");
            Bukkit.getLogger().info("####################################################");
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // The bundled config is only written if none exists; an entry without a slash splits into
        // one element and is skipped, and any text after a second slash is dropped.
        saveDefaultConfig();
        List<String> list = getConfig().getStringList("questions");
        for (String s : list) {
            String[] split = s.split("/");
            if (split.length > 1) questions.put(split[0], split[1]);
        }

        Bukkit.getPluginManager().registerEvents(this, this);
        // Runs on the main thread at once and then every 1800 ticks, which is 90 seconds at the
        // normal 20 ticks per second.
        Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
            @Override
            public void run() {
                if (ask) {
                    if (kind) {
                        if (question == null) return;
                        Bukkit.broadcastMessage(" ");
                        Bukkit.broadcastMessage("§ePuzzles> §7Guess this puzzle: §a" + question);
                        Bukkit.broadcastMessage(" ");
                    } else {
                        if (numbers == null) return;
                        Bukkit.broadcastMessage(" ");
                        Bukkit.broadcastMessage("§ePuzzles> §7Guess this math: §a" + numbers[0] + " + " + numbers[1]);
                        Bukkit.broadcastMessage(" ");
                    }
                } else {
                    // A puzzle is picked about half the time, and never when no puzzles were
                    // loaded, so an empty list always gives math.
                    kind = rand.nextBoolean() && !questions.isEmpty();
                    if (kind) {
                        List<String> keys = new ArrayList<>(questions.keySet());
                        // Picks a random key and shows its value, which leaves the key as the
                        // answer to match in chat.
                        question = questions.get(keys.get(rand.nextInt(keys.size())));
                        Bukkit.broadcastMessage(" ");
                        Bukkit.broadcastMessage("§ePuzzles> §7Guess this puzzle§7: §a" + question);
                        Bukkit.broadcastMessage(" ");
                        ask = true;
                    } else {
                        // Each addend is 0 to 998, so the sum is 0 to 1996; for example 412 and 87
                        // store {412, 87, 499}.
                        int num1 = rand.nextInt(999);
                        int num2 = rand.nextInt(999);
                        int sum = num1 + num2;
                        numbers = new int[]{num1, num2, sum};
                        Bukkit.broadcastMessage(" ");
                        Bukkit.broadcastMessage("§ePuzzles> §7Guess this math§7: §a" + num1 + " + " + num2);
                        Bukkit.broadcastMessage(" ");
                        ask = true;
                    }
                }
            }
        }, 0L, 1800L);
    }

    @Override
    public synchronized boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (cmd.getName().equalsIgnoreCase("ask")) {

            if (args.length == 1) {
                if (args[0].equalsIgnoreCase("reload")) {
                    if (!sender.hasPermission("KiwiPuzzles.reload")) {
                        sender.sendMessage("§cPermission error!");
                        return false;
                    }

                    // The open question is closed first so that no question or answer from the old
                    // list outlives the reload, and the next timer run picks a fresh one.
                    ask = false;
                    question = null;
                    numbers = null;

                    // If the config file was deleted, the default is restored before reloadConfig
                    // reads the file from disk again.
                    saveDefaultConfig();
                    reloadConfig();

                    questions.clear();
                    List<String> list = getConfig().getStringList("questions");
                    for (String s : list) {
                        String[] split = s.split("/");
                        if (split.length > 1) questions.put(split[0], split[1]);
                    }

                    sender.sendMessage("§aCfg reloaded!");
                    return true;
                }
            }
            if (args.length == 0) {
                if (!(sender instanceof Player)) {
                    sender.sendMessage("Console is not allowed!");
                    return false;
                }

                Player p = (Player) sender;

                if (!ask) {
                    p.sendMessage("§cThere is no puzzle or math given!");
                    return false;
                }

                if (kind) {
                    if (question == null) return false;
                    p.sendMessage("§aRepeating question:");
                    p.sendMessage("§7Guess this puzzle: §a" + question);
                } else {
                    if (numbers == null) return false;
                    p.sendMessage("§aRepeating question:");
                    p.sendMessage("§7Guess this math: §a" + numbers[0] + " + " + numbers[1]);
                }
                return true;
            }
        }

        return false;
    }

    @EventHandler
    public synchronized void onChat(AsyncPlayerChatEvent e) {
        // Chat events arrive off the main thread; the synchronized modifier only orders this
        // method against onCommand.
        if (!ask) return;

        if (kind) {
            if (question == null) return;
            String answer = "";
            // Finds the answer by scanning for the entry whose value equals the shown text; if
            // several entries share that text, the last one iterated wins.
            for (Map.Entry<String, String> entry : questions.entrySet()) {
                if (entry.getValue().equals(question)) {
                    answer = entry.getKey();
                }
            }

            // The match ignores case but is otherwise exact, so extra spaces or punctuation count
            // as a miss.
            if (e.getMessage().equalsIgnoreCase(answer)) {
                // Cancelling the message keeps the correct answer out of other players' chat.
                e.setCancelled(true);
                Bukkit.broadcastMessage("§ePuzzles> §a§l✓ §7Player §a" + e.getPlayer().getName() + " §7answered correctly!");
                e.getPlayer().sendMessage("§aYou gave correct answer!");

                // nextInt(49) gives 0 to 48, so the reward is 25 to 73.
                econ.depositPlayer(e.getPlayer(), rand.nextInt(49) + 25);

                this.question = null;
                this.ask = false;
            }
        } else {
            // Only plain digit strings are checked, so signs are rejected, while "0499" parses to
            // 499 and still counts.
            if (!e.getMessage().matches("[0-9]+")) return;
            if (numbers == null) return;

            int answer;
            try {
                answer = Integer.parseInt(e.getMessage());
            } catch (NumberFormatException ex) {
                // digits only, but too large for an int
                return;
            }
            if (answer == numbers[2]) {
                e.setCancelled(true);
                Bukkit.broadcastMessage("§ePuzzles> §a§l✓ §7Player §a" + e.getPlayer().getName() + " §7answered correctly!");
                e.getPlayer().sendMessage("§aYou gave correct answer!");

                econ.depositPlayer(e.getPlayer(), rand.nextInt(49) + 25);

                this.numbers = null;
                this.ask = false;
            }
        }
    }

    /**
     * Returns true only if the Vault plugin is loaded and a registered Economy service gives a
     * non-null provider.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }
}
