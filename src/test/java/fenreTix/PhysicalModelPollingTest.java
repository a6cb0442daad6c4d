/*
 * Drives the physical model through a scripted comms interface in place of hardware. The model
 * from PhysicalModel.create polls the interface on its own thread: RUN:INT? hands out queued
 * interrupts one per call, RUN:PROG? returns the progress text, and other commands get fixed
 * answers. The test thread changes the script while polling runs, then waits on flag listeners,
 * the progress value and the message queue. Each test shuts the model down at its end.
 */
package fenreTix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import commandBase.CmdStruct;

import ctModel.CableTesterModel;
import ctModel.EventFlags;
import ctModel.ModelMessageType;

import dalmeMex.CommsInterfaceBase;

import org.junit.jupiter.api.Test;

/** Rules of the physical model's polling: progress replies and the interrupt flags. */
class PhysicalModelPollingTest {

	/** A comms interface answering from a script: interrupts in turn, progress, XML errors. */
	static class ScriptedInterface extends CommsInterfaceBase {
		/**
		 * Queued interrupt replies, taken one per RUN:INT? poll; an empty queue answers NONE.
		 */
		final Deque<String> interrupts = new ArrayDeque<>();
		/**
		 * Volatile so a change made by the test thread is seen by the model's polling thread.
		 */
		volatile String progress = "42%";

		ScriptedInterface() {
			super("PhysicalModelPollingTest");
		}

		@Override
		public synchronized void executeCommand(CmdStruct cmd) {
			// Whichever branch answers, a ">" line is appended last, closing every scripted reply
			// the same way.
			String c = cmd.command;
			if (c.equals("RUN:INT?")) cmd.addReplyStr(interrupts.isEmpty() ? "NONE" : interrupts.poll());
			else if (c.equals("RUN:PROG?")) cmd.addReplyStr(progress);
			else if (c.equals("LINK:NAMES:XML?")) cmd.addReplyStr("<XmlResponse><LinkNames><Port><Name>A</Name><Link>A0</Link></Port>"
					+ "<Port><Name>B</Name><Link>B0</Link></Port></LinkNames></XmlResponse>");
			else if (c.endsWith("XML?")) cmd.addReplyStr("<XmlResponse><Error>none here</Error></XmlResponse>");
			else cmd.addReplyStr("0x0000");
			cmd.addReplyStr(">");
		}
	}

	@Test
	void progressAndInterruptsSetTheModel() throws Exception {
		ScriptedInterface iface = new ScriptedInterface();
		CountDownLatch fault = new CountDownLatch(1), report = new CountDownLatch(1);
		iface.interrupts.add("TEST_RUN,FAULT");
		CableTesterModel model = PhysicalModel.create(iface);
		// Listeners receive the old and new flag values; counting down only when the flag becomes
		// true keeps a clear from releasing the latch.
		model.addListener((o, was, now) -> { if (now) fault.countDown(); }, EventFlags.Fault);
		model.addListener((o, was, now) -> { if (now) report.countDown(); }, EventFlags.Report);
		assertTrue(fault.await(5, TimeUnit.SECONDS), "FAULT sets the fault flag");
		// The reply "42%" must read as exactly 0.42, compared as doubles.
		waitFor(() -> model.testProgress.get() == 0.42, "42% read as 0.42");
		iface.progress = "n/a";
		// A progress reply that cannot be read sets progress to 0.0.
		waitFor(() -> model.testProgress.get() == 0.0, "an unreadable progress reads as 0");
		iface.interrupts.add("PAT_CHANGE,COMPLETE");
		assertTrue(report.await(5, TimeUnit.SECONDS), "COMPLETE leads to a report");
		assertEquals(ModelMessageType.TEST_COMPLETE, model.msgQ.poll(5, TimeUnit.SECONDS).messageType);
		// After TEST_COMPLETE is queued, the Complete flag is no longer set.
		assertFalse(model.getFlag(EventFlags.Complete), "complete is a one-shot");
		model.shutdown();
	}

	@Test
	void unreadableTrainDelayReadsAsZero() {
		CableTesterModel model = PhysicalModel.create(new ScriptedInterface() {
			@Override
			public synchronized void executeCommand(CmdStruct cmd) {
				// Any register read starting at 0x02B fails with commsError and gets no reply
				// lines.
				if (cmd.command.startsWith("REG:READ 0x02B")) cmd.commsError = true;
				else super.executeCommand(cmd);
			}
		});
		assertEquals(0, model.getLinkTrainDelay(), "a failed register read gives 0");
		model.shutdown();
	}

	/**
	 * Polls up to 100 times, 50 ms apart, about five seconds, then asserts once more so a timeout
	 * fails with the given message.
	 */
	static void waitFor(java.util.function.BooleanSupplier c, String what) throws InterruptedException {
		for (int i = 0; i < 100 && !c.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(c.getAsBoolean(), what);
	}
}
