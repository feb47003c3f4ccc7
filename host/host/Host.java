package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: hosts MainActivity under Robolectric against the backend stand-in, signs the device
 * in, then runs the commands file named by the "commands" property, one call a line.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        System.out.println("backend " + host.backendURL);
        host.launch();
        System.out.print(host.report());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("commands")))) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            System.out.print(host.run(line.replace("$BACKEND", host.backendURL)));
        }
        host.backend.stop();
    }
}
