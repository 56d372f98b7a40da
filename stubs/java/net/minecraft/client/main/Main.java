// Stand-in for the game's client main class, LaunchWrapper's launch target.
package net.minecraft.client.main;

import java.io.File;
import net.minecraft.client.Minecraft;

public class Main {
    public static void main(String[] args) {
        String dir = ".";
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--gameDir")) dir = args[i + 1];
        new Minecraft(new File(dir), 854, 480).run();
        System.exit(0);
    }
}
