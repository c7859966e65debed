/*
 * Plays tones on a background thread that streams 16-bit mono PCM at 8000 samples per second to an
 * AudioTrack on the alarm stream. setEnabled starts or interrupts that thread. setSweep and
 * setEnabled pick what the thread writes by setting the shared climbing, sinking and silent flags,
 * which run polls without locking. When running turns false, run leaves its loop, stops and
 * releases the player, and clears thread.
 */
package app.gps;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

public class ToneGenerator implements Runnable {
    public final int mode;
    public AudioTrack player;
    public double frequency = 1;
    public double phase = -2;
    public int bufferSize;
    public boolean running;
    public Thread thread;
    public short[] sineBuffer;
    public short[] sweepBuffer;
    public boolean climbing = false;
    public boolean sinking = false;
    public boolean silent = true;

    public ToneGenerator(Context context, int modeIn){
        mode = modeIn;
    }

    public void setEnabled(boolean enabled) {
    	synchronized (this) {
    		if (running == enabled) {
    			return;
    		}
    		running = enabled;
    		
    		// Disabling when no thread exists also lands here: the new thread sees running false
    		// and returns from run at once without creating a player.
    		if (enabled || thread == null) {
    			thread = new Thread(this);
    			thread.setPriority(Thread.MAX_PRIORITY);
    			climbing = false;
    			sinking = false;
    			silent = true;
    			thread.start();
    			
    		} else {
    			// Clearing silent together with the interrupt lets run leave its sleep loop, so
    			// the loop can see running false and finish.
    			climbing = false;
    			sinking = false;
    			silent = false;
    			thread.interrupt();
    			thread = null;
    		}
    	}
    }

    public void setSweep(boolean enabled) {
		// Without a running thread the flags would have no reader, so the call is ignored.
		if (thread == null) {
			return;
		}

		climbing = false;
		if (enabled) {
			sinking = true;
			silent = false;
		} else {
			sinking = false;
			silent = true;
		}
	}

    @Override
    public void run() {
    	
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        synchronized (this) {
            if (!running) {
                return;
            }
        }
        
        final int sampleRate = 8000;
        // This is the smallest buffer the platform reports for this format; every write uses it
        // whole.
        bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT) * 1;

        int volume = 10000;
        player = new AudioTrack(AudioManager.STREAM_ALARM, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        sineBuffer = new short[bufferSize];
        sweepBuffer = new short[bufferSize];
 
        float sinePhase = 0;
        // Sine wave
        for (int i = 0; i < bufferSize; i++) {
        	sineBuffer[i] = (short) (Math.sin(sinePhase) * Short.MAX_VALUE);  // Higher amplitude increases volume
            // Each sample advances the phase by 12566.371/8000, about 1.571 radians, which is a
            // quarter cycle, so each cycle takes 4 samples.
            sinePhase += 12566.371F / sampleRate;
        }
        float sweepPhase = 0;
        // Sweep wave
        for (int i = 0; i < bufferSize; i++) {
        	sweepBuffer[i] = (short) (Math.sin(sweepPhase) * Short.MAX_VALUE);
            // The step here is 3141.5928/8000, about 0.393 radians, so each cycle takes 16 samples
            // and the pitch is a quarter of the tone above.
            sweepPhase += 3141.5928F / sampleRate;
        }
        player.play();

        while (running) {
        	// Each pass refills and writes the whole buffer, so a flag change takes effect only
        	// after the current buffer is written.
        	while(climbing) {
        		for (int i = 0; i < bufferSize; i++) {
                    sineBuffer[i] = (short) (volume * Math.sin(sweepPhase));  
                    sweepPhase += 12566.371F / sampleRate;
                }
        		player.write(sineBuffer, 0, sineBuffer.length);
        	}
            
            // Resetting to zero on each outer pass restarts the lower tone at phase zero whenever
            // sinking resumes.
            float loopPhase = 0;
        	while(sinking) {
	            for (int i = 0; i < bufferSize; i++) {
	                sweepBuffer[i] = (short) (volume * Math.sin(loopPhase));
	                loopPhase += 3141.5928F / sampleRate;
	            }
	            player.write(sweepBuffer, 0, sweepBuffer.length);
        	}
        	
        	try {
        		while(silent) {
        			// Nothing is written while waiting, so the player plays silence.
        			Thread.sleep(200);
        		}
        	} catch (InterruptedException i) {}
            
            // Resets the phase the climbing loop continues from, so the next climbing run starts
            // at zero.
            sweepPhase = 0;
        } 

        player.stop();
        player.release();
        player = null;
        thread = null;
    }
}
