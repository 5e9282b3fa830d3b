package unnamed;

import trireme.Trireme;

/**
* Thread to call the screen's tick at a scheduled interval
*/
public final class TimedNotifier extends Thread
{
private Trireme runtime;
private MainCanvas engine;
private int intervalMs;
private BaseScreen target;
private float rate;

/**
 * A positive rate is ticks per second and a negative one is seconds per tick: 10 gives 100 ms, -2
 * gives 2000 ms. 0 is rejected.
 */
public TimedNotifier(Trireme owner, BaseScreen screen, float frameRate)
{
	if(frameRate == 0.0f)
	{
		throw new Error("TimedNotifier divide by zero");
	}
	
    this.runtime = owner;
    this.engine = owner.mainCanvas;
    this.target = screen;

    this.rate = frameRate;

    if (frameRate < 0)
    {
        // negative rate gives seconds per tick
        intervalMs = (int) (-frameRate * 1000);
    }
    else
    {
        intervalMs = (int) (1000f / frameRate);
    }
}

public final void run()
{
    long start = System.currentTimeMillis();
    int timeout = intervalMs;
    boolean active = true;

    while (active)
    {

        try
        {
            // Sleep for appropriate interval before invoking notification
            if (timeout > 0)
            {
                sleep(timeout);
            }
            long last = start;
            // timeout now holds the measured ms since the previous tick, including the time spent
            // in tick and repaint.
            timeout = (int) ((start = System.currentTimeMillis()) - last);

            // Invoke timer notification with the elapsed time
            target.tick(timeout);

            // paint now, to provide smooth drawing at target frame rate
            engine.requestRepaint();


            float newRate;
            // A rate of 0 ends the thread. Ticking resumes only with a new notifier.
            if ((newRate = target.getFrameRate()) == 0)
            {
                 active = false;// stop looping thread
            }
            else
            {
                if (newRate != this.rate)
                {
                    if ((this.rate = newRate) < 0)
                    {   
                        this.intervalMs = (int) (-newRate * 1000);
                    }
                    else
                    {
                        this.intervalMs = (int) (1000f / newRate);
                    }

                }
                // Every sleep is a full interval.
                timeout = intervalMs;
            }
        }
        catch (InterruptedException ie)

        {
        	// cancel interrupts the thread, which ends the loop here.
        	active = false; // stop looping thread
        }
        catch (Throwable t)
         {
            ((App) runtime).log(this, t.getMessage());
             t.printStackTrace();
            // Any other error is logged and ends the thread.
            break;
        }
    }
}

public final void cancel()
{
    interrupt();

}

public final boolean isFinished()
{
    if (!isAlive())
        return true;
    return false;
}
}
