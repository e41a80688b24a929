package com.belrazo.console;

import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * README's start command: the app on the phone stand-in (Device), driven by commands from standard
 * input, one a line: tap <id|text>, hold <id|text> <ms> (the finger on it that long), type <id>
 * <text>, back, home, open, link <url>, push <key=value ...>, notification <text>, clock <ms>,
 * file <path> (picks it in the files app), contact (picks the contacts app's contact), location
 * <latitude> <longitude> (the phone's fix), place <latitude> <longitude> <name> (a place its
 * geocoder knows, the name its address too), quit.
 * After each step it prints the screen and saves a PNG. Output folder: -Dconsole.out (default
 * target/console): screen-NNN.png and log.txt (the app's log).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class DeviceConsole {
    private static final String HELP =
            "commands: tap <id|text>, hold <id|text> <ms>, type <id> <text>, enter <id>, back, home, open, link <url>, "
                    + "push <key=value ...>, notification <text>, clock <ms>, file <path>, contact, "
                    + "location <latitude> <longitude>, place <latitude> <longitude> <name>, quit";

    public static void main(String[] args) {
        String os = System.getProperty("os.name", "").toLowerCase();
        String arch = System.getProperty("os.arch", "");
        boolean nativeRuntime = !os.contains("linux") || arch.equals("amd64") || arch.equals("x86_64");
        if (nativeRuntime && System.getProperty("robolectric.graphicsMode") == null) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        try {
            Device.trustConsoleCertificate();
        } catch (Exception e) {
            System.out.println("no HTTPS for the server stand-in: " + e);
        }
        Result result = new JUnitCore().run(DeviceConsole.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("console stopped: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        try (Device device = Device.boot(System.out)) {
            System.out.println("application " + device.getApplication().getClass().getName() + " created");
            device.show();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                if (line.equals("quit")) {
                    break;
                }
                try {
                    execute(device, line);
                } catch (IllegalStateException e) {
                    System.out.println(e.getMessage().split("\n")[0]);
                } catch (Throwable e) {
                    System.out.println("error: " + e);
                    e.printStackTrace(ShadowLog.stream);
                }
                device.show();
            }
            System.out.println("bye");
        }
    }

    private static void execute(Device device, String line) throws Exception {
        int space = line.indexOf(' ');
        String command = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        switch (command) {
            case "tap":
                device.tap(rest);
                break;
            case "hold": {
                // the finger held that long in all: the long-press time and the rest
                int split = rest.lastIndexOf(' ');
                long millis = Long.parseLong(rest.substring(split + 1));
                device.longPress(rest.substring(0, split), Math.max(0,
                        millis - ViewConfiguration.getLongPressTimeout()));
                break;
            }
            case "type": {
                int split = rest.indexOf(' ');
                device.type(split < 0 ? rest : rest.substring(0, split), split < 0 ? "" : rest.substring(split + 1));
                break;
            }
            case "enter":
                device.enter(rest);
                break;
            case "back":
                device.back();
                break;
            case "home":
                device.home();
                break;
            case "open":
                device.open();
                break;
            case "link":
                device.link(rest);
                break;
            case "push":
                device.push(rest);
                break;
            case "notification":
                device.notification(rest);
                break;
            case "clock":
                device.clock(Long.parseLong(rest));
                break;
            case "file":
                device.pickFile(new File(rest));
                break;
            case "contact":
                device.pickContact();
                break;
            case "location": {
                String[] words = rest.split(" +");
                device.location(Double.parseDouble(words[0]), Double.parseDouble(words[1]));
                break;
            }
            case "place": {
                String[] words = rest.split(" +", 3);
                device.place(words[2], words[2], Double.parseDouble(words[0]), Double.parseDouble(words[1]));
                break;
            }
            default:
                System.out.println(HELP);
        }
    }
}
