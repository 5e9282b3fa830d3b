/*
 * Records audio from the device's capture locator into a caller's OutputStream on a background
 * thread, and reports progress to the registered App listeners through onRecorderEvent. start
 * launches run, which holds this object's monitor for the whole recording and sleeps in wait()
 * between timed polls. stop and the DEVICE_UNAVAILABLE callback set stopRequested and call
 * notifyAll to wake it early. A stopped recording is discarded with reset, while one that runs out
 * its time is committed to the stream. probeContentType and the static helpers open short-lived
 * players or read system properties to find out what capture the device offers.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

/**
 * Thread for recording audio data.
 */
public final class AudioRecorder implements Runnable, PlayerListener
{
    private String locator;
    public String contentType = null;

    /**
     * Guarded by its own lock rather than the recorder's monitor, which run holds for the whole
     * recording.
     */
    private Vector listeners = new Vector();

    private Thread worker;
    private boolean stopRequested;
    private OutputStream output;

    
    public AudioRecorder(String encoding)
    {    
        setLocator(encoding);

        // A zero interval selects the 1000 ms default in setPollInterval.
        setPollInterval(0);
    }
    
    public void setLocator(String encoding)
    {
        locator = (encoding == null ? "capture://audio" : "capture://audio?" + encoding);
    }

    private Player createPlayer() throws IOException, MediaException
    {
        Player player;
        (player = Manager.createPlayer(locator)).realize();

        return player;
    }

    private RecordControl startRecording(Player player, OutputStream dst)
    {

        RecordControl rc;
            (rc = (RecordControl) player.getControl("RecordControl")).setRecordStream(dst);
            rc.startRecord();

        // contentType always reflects the last recording started, including probeContentType's
        // trial one.
        contentType = rc.getContentType();
        
        return rc;
    }

    private static void closePlayer(Player player, RecordControl rc)
    {
        // Each release step has its own try, so one that throws does not skip the later ones;
        // either argument may be null.
        if (rc != null)
        {
            try
            {
                rc.reset();
            }
            catch (Throwable t)
            {
            }
        }
        if (player != null)
        {
            try
            {
                player.stop();
            }
            catch (Throwable t)
            {
            }
            try
            {
                player.deallocate();
            }
            catch (Throwable t)
            {
            }
            try
            {
                player.close();
            }
            catch (Throwable t)
            {
            }
        }

    }

    public String probeContentType()
    {
        String format = null;
        Player player = null;
        RecordControl rc = null;

        try
        {
            player = createPlayer();
            
            // The recording goes into a throwaway buffer only so the control reports its content
            // type; finally releases the player whatever happens.
            rc = startRecording(player, new ByteArrayOutputStream());
            
            format = rc.getContentType();
        }
        catch (Throwable t)
        {
            // no capture available, report no type
        }
        finally
        {
            closePlayer(player, rc);
        }
        return format;
    }

    public AudioFormat probeFormat()
    {
        return AudioFormat.fromMimeType(probeContentType());
    }

    public synchronized void start(OutputStream dst, int maxSecs) throws IllegalStateException
    {
        // worker stays non-null until run's finally clears it, so an instance runs only one
        // recording at a time.
        if (this.worker != null)
            throw new IllegalStateException("Already recording");

        this.stopRequested = false;
        this.deviceLost = false;

        this.output = dst;
        // Multiplying by a long keeps large second counts from overflowing int; 3,000,000 seconds
        // gives 3,000,000,000 ms.
        this.maxDuration = maxSecs * 1000L;

        (this.worker = new Thread(this)).start();
    }

    /*
     * Requests record thread to stop. Will NOT wait for flush of stream...
     */
    public synchronized void stop()
    {
        this.stopRequested = true;

        // notifyAll cuts run's current wait short; this method blocks while run holds the monitor
        // outside wait().
        this.notifyAll();
    }

    private long maxDuration;
    private long pollInterval; // used to check expiry of maxDuration
    
    public void run()
    {
        // Holding the monitor for the whole recording means stop() and start() get in only while
        // this thread is inside wait().
        synchronized (this)
        {
            Player player = null;
            RecordControl rc = null;

            try
            {
                player = createPlayer();

                // Registers playerUpdate so a lost device ends the recording.
                player.addPlayerListener(this);
                
                // starts recording
                rc = startRecording(player, output);

                player.start();

                long expiryMark = System.currentTimeMillis() + maxDuration;
                notifyListeners(1, new Long(maxDuration));

                // Kept at least 1 so the first wait() has a positive timeout; wait(0) would block
                // until notified.
                long timeLeft = Math.max(1, expiryMark - System.currentTimeMillis());

                // Example: maxDuration 10000 and pollInterval 1000 give nine 1000 ms waits, each
                // preceded by event 2. Once timeLeft drops to about 1000, which is not above
                // pollInterval, the loop ends and the wait below covers the rest.
                while (true)
                {
                    notifyListeners(2, new Long(timeLeft));

                    wait(Math.min(pollInterval, timeLeft));

                    timeLeft = expiryMark - System.currentTimeMillis();
                    // keep recording while time remains and no stop was requested
                    if (timeLeft <= pollInterval || maxDuration <= 0 || stopRequested)
                        break;

                }
                // The final wait is skipped when 50 ms or less remain, or when stop was requested.
                if (maxDuration > 0)
                {
                    // wait for any remaining time
                    if (timeLeft > 50 && !stopRequested)
                    {
                        wait(timeLeft);
                    }
                }

                rc.stopRecord();
                
                // commit to underlying stream, or discard when cancelled
                if (stopRequested)
                {
                    rc.reset();
                }
                else
                {
                    rc.commit();
                }

                notifyListeners(stopRequested ? 4 : 3, null);

                // Closing here and clearing the locals keeps finally from releasing the player a
                // second time; event 5 then hands the finished stream to listeners.
                closePlayer(player, rc);
                player = null;
                rc = null;

                notifyListeners(5, this.output);
                

            }
            catch (Throwable th)
            {               
            	Throwable reported = th;
            	Logger.error("<audio> thread", reported);
        
                // When the output stream asks for it, listeners get an ErrorCodes value in place
                // of the raw exception; the log always gets the raw one.
                if (output instanceof ErrorAwareStream && ((ErrorAwareStream) output).reportErrors)
                    reported = new ErrorCodes(1201, th.getMessage());

                notifyListeners(6, reported);
            }
            finally
            {
                // Clearing worker lets start be called again; this happens under the monitor, so a
                // blocked start sees it only after run ends.
                output = null;
                worker = null;
                closePlayer(player, rc);
            }
        }
    }

    /**
     * Set when the player reports DEVICE_UNAVAILABLE and cleared by each start.
     */
    public boolean deviceLost;

    // PlayerListener
    public void playerUpdate(Player player, String event, Object eventData)
    {
        // Called on the player's event thread; stop() is synchronized, so it takes effect when run
        // next waits.
        if (event.equalsIgnoreCase(PlayerListener.DEVICE_UNAVAILABLE))
        {
            deviceLost = true;

            stop();

        }
    }

    public final void addListener(App ctl)
    {
        synchronized (listeners)
        {
            // null and an App already present are ignored.
            if (ctl != null && !listeners.contains(ctl))
            {
                listeners.addElement(ctl);
            }
        }
    }

    private void notifyListeners(int event, Object data)
    {
        // Listeners run while this lock is held and, when called from run, while the recorder's
        // monitor is held too.
        synchronized (listeners)
        {
            for (int i = 0; i < listeners.size(); i++)
            {
                ((App) listeners.elementAt(i)).onRecorderEvent(this, event, data);
            }
        }
    }

    private void setPollInterval(long millis)
    {
        // Zero or negative gives 1000 ms.
        pollInterval = millis > 0 ? millis : 1000;
    }

    public static boolean isSupported()
    {
        boolean hasAudioCapture = propertyMatches("supports.audio.capture", "true");
        boolean hasRecording = propertyMatches("supports.recording", "true");
        String[] sup_captures = Manager.getSupportedContentTypes("capture");

        String[] encodings = getAudioEncodings();
        // The result is true only when supports.audio.capture is "true" and audio.encodings lists
        // at least one entry.
        if (hasAudioCapture && encodings.length > 0)
        {
            return true;
        }
        else if ((hasAudioCapture && hasRecording) && sup_captures.length > 0 && encodings.length > 0)
        {
            return true;
        }
        return false;
    }

    public static String[] getAudioEncodings()
    {
        int spc;
        String encoding;
        String property;
        Vector encs;

        encs = new Vector();
        if ((property = System.getProperty("audio.encodings")) != null)
        {
            spc = 0;
            // Each pass trims the rest, takes the text up to the next space and prefixes
            // "encoding=" when it is missing. For "pcm encoding=amr", the first pass yields
            // "encoding=pcm" with spc 3; the second trims to "encoding=amr", finds no space, adds
            // it and stops. With no property set, the result is empty.
            do
            {
            	
                property = property.substring(spc).trim();

                encoding = (spc = property.indexOf(' ')) > 0 ? property.substring(0, spc) : property;

                encoding = encoding.startsWith("encoding=") ? encoding : "encoding=" + encoding;

                encs.addElement(encoding);
            }
            while (spc > 0);
        }

        String[] sup_encs = new String[encs.size()];
       
        for (int i = 0; i < sup_encs.length; i++)
        {
        	//fill the array from the vector
            sup_encs[i] = (String) encs.elementAt(i);
        }
        return sup_encs;
    }

    private static boolean propertyMatches(String key, String val)
    {
        // A null expected value matches only when the property is unset.
        if (val == null)
        {
            if (System.getProperty(key) == null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return val.equals(System.getProperty(key));
    }
}
