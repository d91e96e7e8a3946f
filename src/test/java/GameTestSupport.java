import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Sets up MicroEmulator's device as its Headless launcher does, then starts the MIDlet. */
final class GameTestSupport {
    static cMidlet midlet;

    static synchronized Game start() throws Exception {
        if (midlet == null) {
            Headless headless = new Headless();
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            List<String> args = new ArrayList<String>();
            args.add("--rms");
            args.add("memory");
            ((Common) f.get(headless)).initParams(args,
                    new DeviceEntry("Large", null, "org/microemu/device/large/device.xml", true, false), J2SEDevice.class);
            midlet = new cMidlet();
            midlet.startApp();
            // The tests drive the ticks themselves: the MIDlet's own thread is stopped.
            Game.stop(true);
            Thread.sleep(300);
        }
        return cMidlet.screen;
    }
}
