// Stand-in for a Bukkit server, optionally with a plug-in named Vault and Vault's Economy; main is the start.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    public final List<String> output = new ArrayList<>();
    private final Map<String, JavaPlugin> plugins = new HashMap<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();
    private final Map<Method, Listener> handlers = new HashMap<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private Map<String, Object> commands;
    private JavaPlugin plugin;
    private long tick;

    public Server(File folder, boolean vault, boolean economy) throws ReflectiveOperationException {
        Bukkit.server = this;
        if (vault) {
            plugins.put("Vault", new JavaPlugin());
        }
        if (economy) {
            services.put(Economy.class, new RegisteredServiceProvider<>(new Economy()));
        }
        Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
        String name = (String) description.get("name");
        commands = (Map<String, Object>) description.get("commands");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        plugins.put(name, plugin);
        plugin.enable(new File(folder, "plugins/" + name));
    }

    public Server getPluginManager() {
        return this;
    }

    public Server getServicesManager() {
        return this;
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void disablePlugin(JavaPlugin plugin) {
        // Only drops the plug-in from the lookup; Bukkit's disablePlugin also calls onDisable and
        // removes its listeners and tasks, which here stay registered.
        plugins.values().remove(plugin);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.put(method, listener);
            }
        }
    }

    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    public void scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        long[] next = {tick + Math.max(delay, 1)};
        tasks.add(() -> {
            if (tick == next[0]) {
                next[0] += period;
                task.run();
            }
        });
    }

    public void tick(long ticks) {
        for (long end = tick + ticks; tick < end; ) {
            tick++;
            tasks.forEach(Runnable::run);
        }
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** "NAME: TEXT" is player NAME's chat or command, any other line a console command. */
    public void input(String line) throws ReflectiveOperationException {
        String[] typed = line.split(": ", 2);
        if (typed.length < 2) {
            command(new CommandSender(), line.replaceFirst("^/", ""));
            return;
        }
        Player player = new Player(typed[0]);
        String text = typed[1];
        if (text.startsWith("/")) {
            command(player, text.substring(1));
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
            // Handlers run on the calling thread in map order; Bukkit sorts them by priority and
            // skips cancelled events for handlers that ignore them.
            handler.getKey().invoke(handler.getValue(), event);
        }
        if (!event.isCancelled()) {
            print("<" + player.getName() + "> " + text);
        }
    }

    private void command(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        if (commands.containsKey(words[0])) {
            // The result of onCommand is ignored and unknown commands are dropped; Bukkit shows
            // the usage on false and answers unknown commands.
            plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(System.out, true, "UTF-8"));
        Server server = new Server(new File("."), true, true);
        server.tick(1);
        new Timer(true).scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                synchronized (server) {
                    server.tick(1);
                }
            }
        }, 50, 50);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            synchronized (server) {
                server.input(line);
            }
        }
    }
}
