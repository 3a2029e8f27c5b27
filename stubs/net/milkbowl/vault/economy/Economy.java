// Stand-in for Vault's Economy and an economy plug-in: balances in memory, from 0.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

public class Economy {
    private final Map<String, Double> balances = new HashMap<>();

    public double getBalance(String name) {
        return balances.getOrDefault(name, 0.0);
    }

    public void depositPlayer(Player player, double amount) {
        double balance = balances.merge(player.getName(), amount, Double::sum);
        System.out.println(player.getName() + " +" + amount + " = " + balance);
    }
}
