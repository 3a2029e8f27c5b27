package com.selromex.kiwipuzzles;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ForkJoinPool;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Server server;

    private void start(boolean vault, boolean economy) throws Exception {
        // A new server replaces the old one, and Bukkit's static reference to it, but reuses the
        // folder, so files left by an earlier start stay.
        server = new Server(folder.getRoot(), vault, economy);
    }

    private Path config() {
        return folder.getRoot().toPath().resolve("plugins/KiwiPuzzles/config.yml");
    }

    /** The last line printed that holds text, without colour codes. */
    private String last(String text) {
        // Every line contains the empty string, so last("") is simply the latest printed line;
        // with no match, get throws and the test fails.
        return server.output.stream().map(line -> line.replaceAll("§.", "")).filter(line -> line.contains(text))
                .reduce((first, second) -> second).get();
    }

    private void reply(String input, String expected) throws Exception {
        server.input(input);
        assertEquals(expected, last(""));
    }

    /** Reloads until a question of the kind given is drawn; returns its answer. */
    private String draw(String kind) throws Exception {
        do {
            server.input("ask reload");
            // Each round reloads from the console and lets 1800 ticks pass so a new question can
            // be drawn; the loop ends only when the latest Guess line names the wanted kind.
            server.tick(1800);
        } while (!last("Guess").contains(kind));
        // The greedy .* drops everything up to the last ": ", leaving only the question text, e.g.
        // "12 + 30".
        String shown = last("Guess").replaceAll(".*: ", "");
        if (kind.equals("math")) {
            String[] numbers = shown.split(" \\+ ");
            // Math questions are two numbers joined by " + ", so "12 + 30" gives "42".
            return String.valueOf(Integer.parseInt(numbers[0]) + Integer.parseInt(numbers[1]));
        }
        // A puzzle's answer comes from the config line ending in "/" plus the question: "-
        // moon/What lights the night?" becomes "moon" once "- " and the "/..." tail are cut.
        return Files.readAllLines(config()).stream().filter(line -> line.endsWith("/" + shown)).findFirst().get()
                .replaceAll(".*- |/.*", "");
    }

    @Test
    public void enableNeedsVaultAndEconomyThenAsksTheDefaultQuestions() throws Exception {
        start(false, false);
        // Without Vault, or with Vault but no Economy service, the plug-in is expected to be gone
        // after start.
        assertNull(server.getPlugin("KiwiPuzzles"));
        start(true, false);
        assertNull(server.getPlugin("KiwiPuzzles"));
        start(true, true);
        draw("puzzle");
    }

    @Test
    public void questionIsRepeatedWhileOpen() throws Exception {
        start(true, true);
        draw("math");
        String question = last("Guess");
        int size = server.output.size();
        server.tick(1800);
        // Another 1800 ticks must add exactly three lines and leave the latest Guess line
        // unchanged, so an open question is shown again.
        assertEquals(size + 3, server.output.size());
        assertEquals(question, last("Guess"));
    }

    @Test
    public void rightAnswerIsHiddenAndPaidOthersPassAsChat() throws Exception {
        start(true, true);
        Economy economy = server.getServicesManager().getRegistration(Economy.class).getProvider();
        for (String kind : new String[] {"puzzle", "math"}) {
            // Upper case checks that answers match regardless of case; naming the player after the
            // kind gives each its own balance.
            String answer = draw(kind).toUpperCase();
            server.input(kind + ": " + answer);
            assertFalse(server.output.contains("<" + kind + "> " + answer));
            assertEquals("Puzzles> ✓ Player " + kind + " answered correctly!", last("Player"));
            assertTrue(economy.getBalance(kind) >= 25 && economy.getBalance(kind) <= 73);
            reply(kind + ": /ask", "[" + kind + "] There is no puzzle or math given!");
        }
        String sum = draw("math");
        // Near misses, an extra digit or an extra leading space, pass through as plain chat and
        // earn nothing.
        reply("bob: " + sum + "1", "<bob> " + sum + "1");
        reply("bob:  " + sum, "<bob>  " + sum);
        assertEquals(0, economy.getBalance("bob"), 0);

        ForkJoinPool chat = new ForkJoinPool(2);
        for (int round = 0; round < 20; round++) {
            String answer = draw("math");
            Callable<Object> carol = () -> {
                server.input("carol: " + answer);
                return null;
            };
            // Two threads send the right answer at once; the last line must be carol's answer
            // passed on as chat, so only one of them counts.
            chat.invokeAll(List.of(carol, carol));
            assertEquals("<carol> " + answer, last(""));
        }
    }

    @Test
    public void askRepeatsTheOpenQuestionToPlayersOnly() throws Exception {
        start(true, true);
        reply("alice: /ask", "[alice] There is no puzzle or math given!");
        server.tick(1);
        // A player's /ask gets the open question with the broadcast's "Puzzles>" prefix replaced
        // by the player's "[alice]" tag.
        reply("alice: /ask", last("Guess").replace("Puzzles>", "[alice]"));
        reply("/ask", "Console is not allowed!");
    }

    @Test
    public void reloadFromConsoleOnlyReadsConfigAgain() throws Exception {
        start(true, true);
        server.tick(1);
        Files.delete(config());
        reply("bob: /ask reload", "[bob] Permission error!");
        server.input("bob: /ask");
        assertTrue(last("").startsWith("[bob] Guess"));
        // The console reload writes config.yml again and clears the open question.
        reply("ask reload", "Cfg reloaded!");
        assertTrue(Files.exists(config()));
        reply("bob: /ask", "[bob] There is no puzzle or math given!");

        Files.write(config(), List.of("questions:", "- moon/What lights the night?"));
        for (int i = 0; i < 10; i++) {
            // With one puzzle in the file, every puzzle drawn must be moon.
            assertEquals("moon", draw("puzzle"));
        }
    }
}
