// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The start: {@code java -cp ... org.bukkit.craftbukkit.Main [folder]} makes the server in the
 * folder (default run/), loads and enables the plug-in from plugin.yml, ticks 20 times a second
 * and runs one line of standard input per tick (see {@link Console}). EOF or "stop" ends it.
 */
public final class Main {
    private static final String EOF = "\u0000eof";

    public static void main(String[] args) throws Exception {
        // Netty's direct memory through sun.misc.Unsafe only prints warnings on new JDKs.
        if (System.getProperty("io.netty.noUnsafe") == null) System.setProperty("io.netty.noUnsafe", "true");
        var server = new CraftServer(new File(args.length > 0 ? args[0] : "run"));
        server.loadPlugin();
        server.enablePlugins();
        var lines = new LinkedBlockingQueue<String>();
        var reader = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // ends like EOF
            }
            lines.add(EOF);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        int waiting = 0;
        while (true) {
            server.tick();
            if (waiting > 0) waiting--;
            else {
                String line = lines.poll();
                if (line == EOF) break;
                if (line != null) {
                    String[] words = line.trim().split("\\s+");
                    // Waits in real time here; a malformed count goes to Console, which prints the mistake.
                    if (words[0].equals("wait") && words.length > 1 && words[1].matches("\\d{1,9}")) waiting = Integer.parseInt(words[1]);
                    else if (!Console.run(server, line)) break;
                }
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            else next = System.nanoTime();
        }
        server.stop();
        System.exit(0);
    }
}
