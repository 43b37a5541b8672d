/*
 * Stand-in for the phone's media API (JSR-135): the player that javax.microedition.media.Manager hands
 * out on MicroEmulator. The sound device is not rebuilt: while the player is started its media time
 * runs with the clock, and a timer thread ends it at the duration. Duration and tags are read for
 * real, MP3 by mp3spi and WAV by javax.sound.sampled.
 */
package stubs.media;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import javazoom.spi.mpeg.sampled.file.MpegAudioFileReader;

import org.microemu.MIDletBridge;

/**
 * A player for one media file held in memory. States and transitions follow JSR-135; the only
 * event is END_OF_MEDIA. Listeners hear events in order on a thread of the player's own, never
 * while it holds a lock, so a listener may close this player and start another.
 */
public final class FilePlayer implements Player {

    /** The tag keys the MetaDataControl answers. */
    private static final String[] KEYS = { "author", "album", "title" };

    private final String locator;
    /** The file content, dropped once examined. */
    private byte[] content;

    private int state = UNREALIZED;
    private long duration = TIME_UNKNOWN;
    private final Map<String, String> tags = new HashMap<>();

    /** Media time, in microseconds, when the clock last started or stopped. */
    private long baseTime;
    /** System.nanoTime() when the clock last started. */
    private long startedAt;
    /** Counts clock starts and stops, so a timer thread knows its run is over. */
    private int run;

    private final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();
    private final LinkedList<Object[]> events = new LinkedList<>();
    private boolean delivering;

    private final Volume volume = new Volume();
    private final MetaData metaData = new MetaData();

    /**
     * @param locator the file URL, for messages
     * @param content the whole file
     */
    public FilePlayer(String locator, byte[] content) {
        this.locator = locator;
        this.content = content;
    }

    public synchronized void realize() throws MediaException {
        if (state == UNREALIZED) {
            examine();
            content = null;
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        if (state == STARTED) {
            return;
        }
        prefetch();
        state = STARTED;
        startClock();
    }

    public synchronized void stop() {
        if (state == STARTED) {
            stopClock();
            state = PREFETCHED;
        }
    }

    public synchronized void deallocate() {
        stop();
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        if (state == STARTED) {
            stopClock();
        }
        state = CLOSED;
        content = null;
        MIDletBridge.removeMediaPlayer(this);
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public synchronized long getMediaTime() {
        if (state != STARTED) {
            return baseTime;
        }
        long time = baseTime + (System.nanoTime() - startedAt) / 1000;
        return duration == TIME_UNKNOWN ? time : Math.min(time, duration);
    }

    public synchronized int getState() {
        return state;
    }

    /** @return the duration in microseconds, TIME_UNKNOWN before realize */
    public synchronized long getDuration() {
        return duration;
    }

    public String getContentType() {
        return null;
    }

    public void setLoopCount(int count) {
    }

    public synchronized void addPlayerListener(PlayerListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public synchronized void removePlayerListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    public Control[] getControls() {
        return null;
    }

    /**
     * @param controlType "VolumeControl" or "MetaDataControl"
     * @return the control, null for one this player lacks
     */
    public Control getControl(String controlType) {
        if (controlType.equals("VolumeControl")) {
            return volume;
        }
        if (controlType.equals("MetaDataControl")) {
            return metaData;
        }
        return null;
    }

    //------------------------------------------------------------------ media

    /** Reads the duration and tags. */
    private void examine() throws MediaException {
        try {
            AudioFileFormat format;
            if (isWave(content)) {
                format = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(content));
            } else {
                format = readMpeg(content);
            }
            duration = durationOf(format);
            for (String key : KEYS) {
                Object value = format.properties().get(key);
                tags.put(key, value == null ? null : value.toString().trim());
            }
        } catch (UnsupportedAudioFileException | IOException e) {
            throw new MediaException("Cannot play " + locator + ": " + e.getMessage());
        }
    }

    private static boolean isWave(byte[] data) {
        return data.length >= 12 && new String(data, 0, 4).equals("RIFF") && new String(data, 8, 4).equals("WAVE");
    }

    /** mp3spi finds the duration only of a file it can seek, so the content goes to a temporary file. */
    private static AudioFileFormat readMpeg(byte[] data) throws IOException, UnsupportedAudioFileException {
        File file = File.createTempFile("media", ".mp3");
        try {
            Files.write(file.toPath(), data);
            return new MpegAudioFileReader().getAudioFileFormat(file);
        } finally {
            file.delete();
        }
    }

    /** mp3spi gives "duration" in microseconds; for WAV it is frame length over frame rate. */
    private static long durationOf(AudioFileFormat format) {
        Object value = format.properties().get("duration");
        if (value instanceof Long) {
            return ((Long) value).longValue();
        }
        float rate = format.getFormat().getFrameRate();
        if (format.getFrameLength() == AudioSystem.NOT_SPECIFIED || rate <= 0) {
            return TIME_UNKNOWN;
        }
        return (long) (format.getFrameLength() * 1000000.0 / rate);
    }

    //------------------------------------------------------------------ clock

    /** Starts the clock at baseTime; a timer thread ends the play at the duration. */
    private void startClock() {
        startedAt = System.nanoTime();
        final int myRun = ++run;
        notifyAll();
        if (duration != TIME_UNKNOWN) {
            Thread timer = new Thread(() -> awaitEnd(myRun), "Player clock " + locator);
            timer.setDaemon(true);
            timer.start();
        }
    }

    private void stopClock() {
        baseTime = getMediaTime();
        run++;
        notifyAll();
    }

    private synchronized void awaitEnd(int myRun) {
        try {
            while (state == STARTED && run == myRun) {
                long left = duration - getMediaTime();
                if (left <= 0) {
                    endOfMedia();
                    return;
                }
                wait(left / 1000 + 1);
            }
        } catch (InterruptedException e) {
            // The clock thread just ends.
        }
    }

    /** Posts END_OF_MEDIA and stops at the end. */
    private void endOfMedia() {
        post(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
        baseTime = duration;
        run++;
        state = PREFETCHED;
    }

    //------------------------------------------------------------------ events

    /** Queues an event. */
    private void post(String event, Object data) {
        synchronized (events) {
            events.addLast(new Object[] { event, data });
            if (!delivering) {
                delivering = true;
                Thread thread = new Thread(this::deliver, "Player events " + locator);
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /** Hands queued events to the listeners of the moment, holding no lock meanwhile. */
    private void deliver() {
        while (true) {
            Object[] event;
            synchronized (events) {
                if (events.isEmpty()) {
                    delivering = false;
                    return;
                }
                event = events.removeFirst();
            }
            for (PlayerListener listener : listeners) {
                try {
                    listener.playerUpdate(this, (String) event[0], event[1]);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //------------------------------------------------------------------ controls

    /** Keeps a level of 0 to 100. */
    private final class Volume implements VolumeControl {

        private int level = 100;

        public int setLevel(int value) {
            synchronized (FilePlayer.this) {
                level = Math.max(0, Math.min(100, value));
                return level;
            }
        }

        public int getLevel() {
            synchronized (FilePlayer.this) {
                return level;
            }
        }

        public void setMute(boolean mute) {
        }

        public boolean isMuted() {
            return false;
        }
    }

    /** Answers the tags read at realize; a tag the file lacks is "". */
    private final class MetaData implements MetaDataControl {

        public String getKeyValue(String key) {
            synchronized (FilePlayer.this) {
                if (key == null || !tags.containsKey(key)) {
                    throw new IllegalArgumentException("Unknown key: " + key);
                }
                return tags.get(key);
            }
        }
    }
}
