/*
 * Keeps one static registry of running work, namely threads, handler threads, timers and external
 * processes, so that destroyAllThreadings can stop all of it at once. Each wrapper adds itself
 * when its work begins: threads in start, timers in their constructor, processes in exec. Threads
 * leave the registry on any interrupt and processes when waitFor returns; timers stay until
 * destroyAllThreadings clears the list.
 */
package fr.evtetra.android.tools;

import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;

public class DVThreading {
	private static ArrayList<DVITerminatable> allTerminables = new ArrayList<DVITerminatable>();
	protected static interface DVITerminatable{
		public void terminate();
	}
	
	public synchronized static void addTerminatable(DVITerminatable terminatable){
		allTerminables.add(terminatable);
	}
	public synchronized static void removeTerminatable(DVITerminatable terminatable){
		allTerminables.remove(terminatable);
	}
	/**
	 * Ends all classes that implements DVITerminatable and added theirself with addTerminatable(DVITerminatable)
	 */
	public synchronized static void destroyAllThreadings(){
		// Iterates over a copy because terminate on a thread calls interrupt, which removes that
		// entry from allTerminables under the same reentrant lock; looping over the live list
		// would throw ConcurrentModificationException.
		for (DVITerminatable terminatable : (ArrayList<DVITerminatable>)allTerminables.clone()) {
			terminatable.terminate();
			Log.v("DVTerminator", "Terminated instance of "+terminatable.getClass());
		}
		// Clears the entries that remain, such as timers and processes, whose terminate does not
		// unregister them.
		allTerminables.clear();
	}
	
	public static class DVThread extends Thread implements DVITerminatable{
		@Override
		public synchronized void start() {
			addTerminatable(this);
			super.start();
		}
		
		@Override
		public final void terminate() { 
			interrupt();
		}
		
		@Override
		public void interrupt() {
			// Any interrupt, whether from terminate or from elsewhere, unregisters the thread, so
			// an interrupted thread is no longer reached by destroyAllThreadings.
			removeTerminatable(this);
			super.interrupt();
		}		
	}
	public static class DVHandlerThread extends HandlerThread implements DVITerminatable{
		public DVHandlerThread(String name, int priority) {
			super(name, priority);
		}

		public DVHandlerThread(String name) {
			super(name);
		}
		
		@Override
		public synchronized void start() {
			addTerminatable(this);
			super.start();
		}

		@Override
		public final void terminate() { 
			// An interrupt does not end a looper waiting for messages; quit does.
			quit();
			interrupt();
		}
		
		@Override
		public void interrupt() {
			removeTerminatable(this);
			super.interrupt();
		}		
	}
	public static class DVTimer extends Timer implements DVITerminatable{		
		public DVTimer() {
			// Registration happens at construction, so a timer that never schedules a task is
			// still held by the registry and cancelled by destroyAllThreadings.
			addTerminatable(this);
		}
		public DVTimer(boolean isDaemon) {
			super(isDaemon);
			addTerminatable(this);
		}
		public DVTimer(String name, boolean isDaemon) {
			super(name, isDaemon);
			addTerminatable(this);
		}
		public DVTimer(String name) {
			super(name);
			addTerminatable(this);
		}

		@Override
		public final void terminate() { 
			cancel();
		}
	}
	public static class DVProcess implements DVITerminatable{
		private Process mProcess = null;
		
		public synchronized DVProcess exec(String command) throws IOException{
			// Replaces any earlier process reference; the accessors below throw
			// NullPointerException if they are called before any exec.
			mProcess = Runtime.getRuntime().exec(command);
			addTerminatable(this);
			return this;
		}
		
		public synchronized DVProcess exec(String... commands) throws IOException{
			mProcess  = new ProcessBuilder(commands).start();
			addTerminatable(this);
			return this;
		}

		/**
		 * Kills the process but leaves the instance registered, unlike waitFor.
		 */
		public synchronized void destroy() {
			if(mProcess!=null){
				mProcess.destroy();
			}
		}
		public synchronized int exitValue() {
			return mProcess.exitValue();
		}
		public synchronized InputStream getErrorStream() {
			return mProcess.getErrorStream();
		}
		public synchronized InputStream getInputStream() {
			return mProcess.getInputStream();
		}
		public synchronized OutputStream getOutputStream() {
			return mProcess.getOutputStream();
		}
		
		/**
		 * Not synchronized: the streams' getters stay free while this waits, so another thread can
		 * drain the output the process needs room for.
		 */
		public int waitFor() throws InterruptedException {
			try {
				int result = getJProcess().waitFor();
				DVThreading.removeTerminatable(this);			
				return result;
			} catch (InterruptedException exc) {
				// On interruption the instance stays registered, so a later destroyAllThreadings
				// still destroys the process.
				throw exc;
			}
		}

		public synchronized Process getJProcess() {
			return mProcess;
		}

		@Override
		public void terminate() {
			try {
				mProcess.destroy();
			} catch (Exception e) {
			}			
		}	 
		
	}
}
