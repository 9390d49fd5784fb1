import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in sound device, not part of the game: for machines with no sound device, where Java Sound
 * has no mixer and MicroEmulator's MMAPI players cannot be made. Its one mixer hands out silent
 * Clips. A clip reads its frames when opened, so its length is known, and makes no sound; it sends
 * START when started and STOP when stopped, closed, or once it has played to its end (once more
 * for each loop). Only the members that Java Sound and MicroEmulator call are answered; a machine
 * with a sound device does not need this.
 */
public class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stubs", "A stand-in sound device that makes no sound", "1.0") {
    };

    /** The clips' line events, in order on one thread, as Java Sound sends them. */
    static final ScheduledExecutorService EVENTS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "silent clip events");
        t.setDaemon(true);
        return t;
    });

    static final Mixer MIXER = (Mixer) Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(), new Class<?>[] {Mixer.class}, (mixer, m, args) -> {
        switch (m.getName()) {
            case "getMixerInfo":
                return INFO;
            case "isLineSupported":
                return ((Line.Info) args[0]).getLineClass().isAssignableFrom(Clip.class);
            case "getMaxLines":
                return AudioSystem.NOT_SPECIFIED;
            case "getLine":
                if (!((Line.Info) args[0]).getLineClass().isAssignableFrom(Clip.class)) throw new IllegalArgumentException("only clips: " + args[0]);
                return new SilentClip().clip;
            default:
                return objectMethod(mixer, m, args);
        }
    });

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) return MIXER;
        throw new IllegalArgumentException("no mixer " + info);
    }

    static Object objectMethod(Object proxy, Method m, Object[] args) {
        switch (m.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return INFO.getName() + " " + proxy.getClass().getInterfaces()[0].getSimpleName();
            default:
                throw new UnsupportedOperationException(m.getName() + " is not answered by the silent sound device");
        }
    }

    /** One clip: its length, where it stands, and while it runs, when it started. */
    static class SilentClip {
        final Clip clip = (Clip) Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(), new Class<?>[] {Clip.class}, (c, m, args) -> call(m, args));
        final List<LineListener> listeners = new ArrayList<>();
        boolean open;
        float frameRate;
        long lengthUs;
        /** The position when it last started or was set, and the loops still to play from there. */
        long positionUs;
        int loops;
        boolean running;
        long startedAt;
        /** Counts the runs, so that the end of one that was stopped or moved meanwhile is passed over. */
        int runs;

        synchronized Object call(Method m, Object[] args) throws IOException {
            switch (m.getName()) {
                // Opening sends no OPEN event here, and closing no CLOSE event, unlike a Java
                // Sound clip, which sends both to its listeners.
                case "open":
                    open((AudioInputStream) args[0]);
                    return null;
                case "addLineListener":
                    listeners.add((LineListener) args[0]);
                    return null;
                case "start":
                    start(0);
                    return null;
                case "loop":
                    start((Integer) args[0]);
                    return null;
                case "stop":
                    stop();
                    return null;
                case "close":
                    stop();
                    open = false;
                    return null;
                case "flush":
                    return null; // a silent clip holds no queued sound to discard
                case "getMicrosecondPosition":
                    return running ? now()[0] : positionUs;
                case "setMicrosecondPosition":
                    long to = Math.max(0, Math.min(lengthUs, (Long) args[0]));
                    if (running) {
                        int left = (int) now()[1];
                        positionUs = to;
                        play(left);
                    } else {
                        positionUs = to;
                    }
                    return null;
                // Any other member, such as isRunning or removeLineListener, throws here, where a
                // Java Sound clip answers it.
                default:
                    return objectMethod(clip, m, args);
            }
        }

        void open(AudioInputStream in) throws IOException {
            AudioFormat format = in.getFormat();
            long bytes = 0;
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) bytes += n;
            frameRate = format.getFrameRate();
            lengthUs = (long) (bytes / format.getFrameSize() * 1000000L / frameRate);
            positionUs = 0;
            open = true;
        }

        /** Starts from the current position, unless it is closed or already running. */
        void start(int loopCount) {
            if (!open || running) return;
            play(loopCount);
            send(LineEvent.Type.START);
        }

        /** Plays to the end, then from the start once for each loop (without end when they are continuous). */
        void play(int loopCount) {
            loops = loopCount;
            running = true;
            startedAt = System.nanoTime();
            final int run = ++runs;
            if (loops != Clip.LOOP_CONTINUOUSLY) EVENTS.schedule(() -> ended(run), lengthUs - positionUs + loops * lengthUs, TimeUnit.MICROSECONDS);
        }

        synchronized void ended(int run) {
            if (!running || run != runs) return;
            running = false;
            positionUs = lengthUs;
            send(LineEvent.Type.STOP);
        }

        /** Keeps the position reached. */
        void stop() {
            if (!running) return;
            positionUs = now()[0];
            running = false;
            send(LineEvent.Type.STOP);
        }

        /** The position now, and the loops still to play, while it runs. */
        long[] now() {
            long at = positionUs + (System.nanoTime() - startedAt) / 1000;
            long back = lengthUs == 0 ? 0 : at / lengthUs;
            if (loops != Clip.LOOP_CONTINUOUSLY) back = Math.min(back, loops);
            return new long[] {Math.min(lengthUs, at - back * lengthUs), loops == Clip.LOOP_CONTINUOUSLY ? loops : loops - back};
        }

        void send(LineEvent.Type type) {
            final LineEvent event = new LineEvent(clip, type, (long) (positionUs * frameRate / 1000000));
            final List<LineListener> to = new ArrayList<>(listeners);
            EVENTS.execute(() -> {
                for (LineListener l : to) l.update(event);
            });
        }
    }
}
