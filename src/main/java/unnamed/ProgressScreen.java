/*
 * Draws a progress screen with a scrolling strip, a spinning indicator and a row of dots; at the
 * last stage it shows a result view with close and proceed. init loads the images and layout
 * numbers and computes the positions paint uses. tick, at the 10 frames per second getFrameRate
 * asks for, advances the spinner frame and the strip offset. Outside callers drive it through
 * startStage1 to startStage4 and advanceDot, which change the stage, the dot counts or the title
 * and stage texts. Back closes the screen at stage 4 and aborts the download before that.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProgressScreen extends BaseScreen
{
    private Widget bgImage;
    private Widget remoteImage;
    private Widget downloadHeaderImage;
    private Widget phaseOneImage;
    private Widget phaseTwoImage;
    private Image mdDot;
    private Image mdDot2;

    private int dotWidth;
    private int dotY;
    private int dotSpacing;
    private int stripY;

    private int width;
    
    /**
     * Runs from 0 to 4; stage 4 is the finished view, with its own drawing and keys.
     */
    private int stage;

    private Image[] loadingImages;
    private Image[] spinImages;
    private int frameIndex;
    private int shiftRight;
    private int shiftUp;
    private int interval;
    private Image spinImageBuffer;
    private int shift2left;
    private int loadingOffset;
    private int shiftBase;
    
    public final void init() throws IOException
    {
        super.setTitle((short) 0);

        bgImage = BaseScreen.canvas.loadResource((short) 4609);

        remoteImage = BaseScreen.canvas.loadResourceCached((short) 4106);

        ResourceReader res = BaseScreen.app.resources;
        
        mdDot = res.getGroup((short) 20483).toImage();
        mdDot2 = res.getGroup((short) 20484).toImage();
        
        loadingImages = new Image[6];
        for (int i = 0; i < loadingImages.length; i++)
        {
            loadingImages[i] = res.getGroup((short) (20485 + i)).toImage();
        }
        spinImageBuffer = res.getGroup((short) 20491).toImage();
        interval = 10;

        // Ten frames: the six images forward, then the four inner ones back.
        spinImages = new Image[interval];
        frameIndex = 0;
        
        int i =0;
        int j =0;
        
        // frames forward, then back again without repeating the ends
        for ( i = 0; i < loadingImages.length; i++)
            spinImages[j++] = loadingImages[i];

        // After the first loop i is 6; the decrements start this loop at 4 and stop before 0, so
        // the frames run 0,1,2,3,4,5,4,3,2,1 and no end frame shows twice in a row.
        for (i--; --i > 0; )
        {
            spinImages[j++] = loadingImages[i];
        }

        Widget layout = BaseScreen.canvas.loadResource((short) 4096);

        shiftUp = layout.children[2].y + res.getInt((short) 4613);
        shift2left = res.getInt((short) 4618);
        dotSpacing = res.getInt((short) 4615);
        
        downloadHeaderImage = BaseScreen.canvas.loadResource((short) 4610);

        Widget p = downloadHeaderImage.children[0];

        // Centres the dots vertically in the header's first child.
        dotY = p.y + (p.height - mdDot.getHeight()) / 2;
        stripY = p.y - res.getInt((short) 4616);

        phaseTwoImage = BaseScreen.canvas.loadResource((short) 4612);
        phaseOneImage = BaseScreen.canvas.loadResource((short) 4611);

         Widget q = phaseOneImage.children[0];

         // The strip is clipped to a margin of shiftBase on each side, measured to the middle of
         // phaseOneImage's first child.
         shiftBase = q.x + q.width/2;
         width = res.getInt((short) 4614);

         loadingOffset = 0;

         MemoryManager.collect();

         // Example: stepCount 3 gives 5 dots; with dots 8 wide and 4 apart, the row is 56 wide, so
         // on a 240-wide screen it starts at x 92.
         int dots = BaseScreen.app.stepCount + 2;
         // consumed and stageRound start at 0, so no dots show on entry.
         stageRound = 0;
         consumed = 0;
         dotWidth = mdDot.getWidth();

         int rowWidth = dotWidth * dots + dotSpacing * (dots - 1);

         //center
         shiftRight = (BaseScreen.canvas.getWidth() - rowWidth ) / 2;

         stage = 0;
          setStage((short) 17160, (short) 16397);
    }

     public final float getFrameRate()
     {
         return 10f;
     }

     public final void tick(long dt)
     {
         // Spinner frames cycle through 0 to 9; the strip moves 2 pixels per tick and wraps at the
         // tile width, so the tiling repeats without a jump.
         frameIndex = (frameIndex + 1) % interval;
         loadingOffset = (loadingOffset + 2) % width;
     }
    public final void paint(Graphics g)
    {
        BaseScreen.backdrop.render(g, BaseScreen.canvas.cache);
        
        // Stage 4 draws only the finished view and returns.
        if (stage == 4)
        {
            bgImage.render(g, BaseScreen.canvas.cache);
            remoteImage.render(g, BaseScreen.canvas.cache);
            BaseScreen.bottomOverlay.render(g, BaseScreen.canvas.cache);
            return;
        }

        int dx = BaseScreen.canvas.getWidth();
      
        g.setClip(shiftBase, stripY - spinImageBuffer.getHeight(), dx - (2 * shiftBase), stripY + 1);
        
        // The first tile starts one tile width left of the offset, so no gap opens at the left.
        for (int j = loadingOffset - width; j < dx; j += width)
        {     
            g.drawImage(spinImageBuffer, j, stripY, Graphics.BOTTOM | Graphics.LEFT);
        }
        
        // The clip is reset to the whole screen so later drawing is not cut to the strip.
        g.setClip(0, 0, dx, BaseScreen.canvas.getHeight());

        downloadHeaderImage.render(g, BaseScreen.canvas.cache);

        int dotX;
        if (stage <= 1)
            phaseOneImage.draw(g);
        else if (stage >= 2)
            phaseTwoImage.draw(g);

        dotX = shiftRight;
        // The consumed dots are drawn first; from stage 2, stageRound second-style dots continue
        // after them at the same spacing.
        for (int i = 0; i < consumed; i++)
        {
            g.drawImage(mdDot, dotX, dotY, Graphics.TOP | Graphics.LEFT);

            dotX = dotX + dotWidth;
            dotX = dotX + dotSpacing;
        }

        if (stage >= 2)
        {
            for (int i = 0; i < stageRound; i++)
            {
                g.drawImage(mdDot2, dotX, dotY, Graphics.TOP | Graphics.LEFT);

                dotX = dotX + dotWidth;
                dotX = dotX + dotSpacing;
            }

        }

         g.drawImage(spinImages[frameIndex], (BaseScreen.canvas.getWidth() / 2) + shift2left, shiftUp, Graphics.HCENTER | Graphics.TOP);

        BaseScreen.topOverlay.render(g, BaseScreen.canvas.cache);
    }

    public final boolean onKeyPressed(int nKeyCode, int nGameKeyCode)
    {
        // Back and the right soft key work at every stage; other keys act only at stage 4.
        if (nKeyCode == BaseScreen.canvas.rightSoftKey || nKeyCode == BaseScreen.canvas.backKey )
        {
            onCommand(0, 0, (short) 16641);
            return true;
        }
        else if (stage == 4)
        {
            if (nKeyCode == BaseScreen.canvas.leftSoftKey)
            {
                onCommand(0, 0, (short) 16642);
                return true;
            }
            return super.onKeyPressed(nKeyCode, nGameKeyCode);
        }
        return false;
    }

    public final boolean onCommand(int nKeyCode, int nGameKeyCode, short nCmdId)
    {
        if (nCmdId == 16641)
        {
            if (stage == 4)
            {
                BaseScreen.canvas.dismiss(nCmdId);
                BaseScreen.app.closeCurrentScreen(); 
            }
            else
            {
                // Before stage 4, back aborts the download rather than closing the screen.
                BaseScreen.canvas.flash(nCmdId);
                BaseScreen.app.abortDownload();
            }
            return true;
        }

        if (stage == 4)
        {
            if (nCmdId == 16642)
            {
                BaseScreen.canvas.dismiss(nCmdId);
                BaseScreen.app.proceed();
                return true;
            }
            return super.onCommand(nKeyCode, nGameKeyCode, nCmdId);
        }
        return false;
    }

    public final void startStage1()
    {
        stage = 1;
        setStage((short) 17160, (short) 16386);
    }

    private int consumed;
    private int stageRound;
    
    public final void advanceDot()
    {
        // Each call adds one first-style dot and repaints.
        consumed++;
        BaseScreen.canvas.requestRepaint();
    }

    public final void startStage2()
    {
        stage = 2;
        // Stages 2 and 3 show one and two second-style dots after the consumed ones.
        stageRound = 1;
        setStage((short) 17161, (short) 16387);
    }

    public final void startStage3()
    {
        stage = 3;
        stageRound = 2;

        setStage((short) 17161, (short) 16388);
    }

    public final void startStage4()
    {
    	BaseScreen.canvas.flush();
        stage = 4;
        setStage((short) 17162, (short) 0);
    }

    public static void closeScreen()
    {
    	BaseScreen.canvas.flush();
    }
    
    private static void setStage(short labelId, short stageHintId)
    {
        // A label id of 0 keeps the current title; a hint id of 0 blanks the stage text.
        if (labelId != 0)
        {
            BaseScreen.canvas.setStringParam("{title}", BaseScreen.app.getString(labelId));
        }

        String stageText = "";
        if (stageHintId != 0)
            stageText = BaseScreen.app.getString(stageHintId);

        BaseScreen.canvas.setStringParam("{stage}", stageText);

        BaseScreen.canvas.requestRepaint();
        }
}
