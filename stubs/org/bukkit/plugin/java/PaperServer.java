/** Paper server stand-in: runs the plug-in in plugin.yml and takes players' actions from stdin. */
package org.bukkit.plugin.java;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class PaperServer implements Server, BukkitScheduler, PluginManager, ItemFactory {
    private final ExecutorService mainThread = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(2);
    private final AtomicInteger lastTaskId = new AtomicInteger();
    private final Map<Integer, Future<?>> timers = new ConcurrentHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final CommandSender console = message -> System.out.println("[console] " + ChatColor.stripColor(message));

    public static void main(String[] args) throws Exception {
        PaperServer server = new PaperServer();
        Bukkit.setServer(server);
        Map<String, Object> description = new Yaml().load(PaperServer.class.getResourceAsStream("/plugin.yml"));
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(args[0], "plugins/" + name));
        Set<?> commands = ((Map<?, ?>) description.get("commands")).keySet();
        server.mainThread.submit(plugin::onEnable).get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            String command = line.trim();
            server.mainThread.execute(() -> {
                try {
                    server.handle(plugin, commands, command.split(" "));
                } catch (RuntimeException e) {
                    System.out.println("Cannot do '" + command + "': " + e);
                }
            });
        }
        server.mainThread.submit(plugin::onDisable).get();
        System.exit(0);
    }

    private void handle(JavaPlugin plugin, Set<?> commands, String[] words) {
        if (words[0].equals("join")) {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
            players.put(words[1], new StandInPlayer(words[1], id, new HashMap<>()));
        } else if (words[0].equals("quit")) {
            call(new PlayerQuitEvent(online(words[1])));
            players.remove(words[1]);
        } else if (words[0].equals("pack")) {
            call(new PlayerResourcePackStatusEvent(online(words[1]), PlayerResourcePackStatusEvent.Status.valueOf(words[2])));
        } else if (words.length > 1 && words[1].startsWith("/") && commands.contains(words[1].substring(1))) {
            String label = words[1].substring(1);
            CommandSender sender = words[0].equals("console") ? console : online(words[0]);
            plugin.onCommand(sender, new Command(label) { }, label, Arrays.copyOfRange(words, 2, words.length));
        } else {
            throw new IllegalArgumentException("try join NAME, NAME /command, pack NAME STATUS, quit NAME or stop");
        }
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void call(Object event) {
        // Handlers run in registration order with no priorities, and a handler's exception
        // surfaces as IllegalStateException, which main prints; Bukkit sorts handlers by priority
        // and logs their failures instead.
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public ItemFactory getItemFactory() {
        return this;
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.id.equals(id)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        // Case-sensitive map lookup; Bukkit's getPlayerExact ignores case.
        return players.get(name);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        mainThread.execute(task);
        int id = lastTaskId.incrementAndGet();
        return () -> id;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        int id = lastTaskId.incrementAndGet();
        // A tick is 50 ms.
        timers.put(id, async.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS));
        return () -> id;
    }

    @Override
    public void cancelTask(int taskId) {
        // Only timers are tracked, so ids from runTask cancel nothing; Bukkit can cancel a pending
        // one-shot task.
        Future<?> timer = timers.remove(taskId);
        if (timer != null) {
            timer.cancel(false);
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored; Bukkit refuses listeners from a plugin that is not
        // enabled.
        listeners.add(listener);
    }

    /** An item id with an optional namespace and optional bracketed components, as /give takes it. */
    @Override
    public ItemStack createItemStack(String input) {
        // Checks only the id's shape, so unknown items pass; Bukkit throws
        // IllegalArgumentException for items it cannot resolve.
        if (!input.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+(\\[.*])?")) {
            throw new IllegalArgumentException("Not an item: " + input);
        }
        return new ItemStack() {
            @Override
            public String toString() {
                return input;
            }
        };
    }

    /** Its own inventory and profile too: all the plug-in asks of those. */
    private record StandInPlayer(String name, UUID id, Map<String, ProfileProperty> properties)
            implements Player, PlayerInventory, PlayerProfile {

        private void print(String text) {
            System.out.println("[" + name + "] " + text);
        }

        @Override
        public void sendMessage(String message) {
            print(ChatColor.stripColor(message));
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public PlayerInventory getInventory() {
            return this;
        }

        @Override
        public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
            for (ItemStack item : items) {
                print("given " + item);
            }
            // Always reports every item as stored; Bukkit returns the items that did not fit.
            return new HashMap<>();
        }

        @Override
        public void setResourcePack(String url) {
            print("resource pack " + url);
        }

        @Override
        public PlayerProfile getPlayerProfile() {
            return this;
        }

        @Override
        public Set<ProfileProperty> getProperties() {
            return Set.copyOf(properties.values());
        }

        @Override
        public void setProperty(ProfileProperty property) {
            properties.put(property.name(), property);
        }

        @Override
        public void setPlayerProfile(PlayerProfile profile) {
            for (ProfileProperty property : profile.getProperties()) {
                if (property.name().equals("textures")) {
                    print("skin " + property.value() + " " + property.signature());
                }
            }
        }
    }
}
