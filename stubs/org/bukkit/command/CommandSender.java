// Stand-in for Bukkit's CommandSender; one that is not a Player is the console.
package org.bukkit.command;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class CommandSender {
    public void sendMessage(String message) {
        Bukkit.getServer().print(this instanceof Player player ? "[" + player.getName() + "] " + message : message);
    }

    public boolean hasPermission(String name) {
        return !(this instanceof Player);
    }
}
