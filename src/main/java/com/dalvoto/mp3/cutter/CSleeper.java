/*
 * Runnable that initializes the given sampler, returning at once if Init throws; otherwise it
 * prints Tick about once a second and never ends by itself.
 */
package com.dalvoto.mp3.cutter;

public class CSleeper implements Runnable {

	private RecoderActivity m_ma;
	private CSampler m_sampler;
	private Boolean done = false;

	public CSleeper(RecoderActivity ma, CSampler sampler) {
		m_ma = ma;
		m_sampler = sampler;
	}

	public void run() {
        try {
        	m_sampler.Init();
	    } catch (Exception e) {
	        return;
	    }
		// An interrupt only prints the trace; ticking then resumes
		while (true) {
		    try {
		        // Sleeping comes first, so the first Tick appears about one second after Init
		        // returns.
		        while (true) {
			        Thread.sleep(1000);
				System.out.println("Tick");
		        }
		    } catch (InterruptedException e) {
		        e.printStackTrace();
		    }
		}
	}
}
