/*
 * Exercises the DRMAA job sessions of the OpenDreams facet through CORBA: creating and opening
 * sessions, single and bulk jobs with their end states, filtering jobs, waiting for termination,
 * and denying an unknown caller. It also covers a PersistentMap that is cleared and read back. The
 * last two tests do not use the shared TestServer instance; sessionAndJobsOutliveARestart starts
 * its own server process twice on one data folder, so sessions, jobs and arrays must be stored and
 * reloaded. Every test picks its own session name, because a name that is already taken is
 * rejected on the shared server.
 */
package zalvoza.server.services.opendreamsservice.opendreams.v2_0;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalvoza.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tecgraf.openbus.DRMAA.v2_0.DeniedByDrmsException;
import tecgraf.openbus.DRMAA.v2_0.InvalidArgumentException;
import tecgraf.openbus.DRMAA.v2_0.Job;
import tecgraf.openbus.DRMAA.v2_0.JobArray;
import tecgraf.openbus.DRMAA.v2_0.JobSession;
import tecgraf.openbus.DRMAA.v2_0.JobState;
import tecgraf.openbus.DRMAA.v2_0.TimeoutException;
import tecgraf.openbus.DRMAA.v2_0.UnsupportedOperationException;
import tecgraf.openbus.opendreams.v2_0.FinalizationType;
import tecgraf.openbus.opendreams.v2_0.IOpenDreams;
import tecgraf.openbus.opendreams.v2_0.OpenDreamsJobInfo;
import tecgraf.openbus.opendreams.v2_0.OpenDreamsJobInfoImpl;

class OpenDreamsJobSessionTest {

	static IOpenDreams openDreams;

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
		openDreams = TestServer.openDreams(TestServer.offers);
	}

	/**
	 * Polls every 100 ms, at most 100 times (about 10 s), and returns at the first state other
	 * than QUEUED; after that it returns the info as it stands, so a caller asserting DONE fails
	 * instead of hanging.
	 */
	static OpenDreamsJobInfo waitForEnd(Job job) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			OpenDreamsJobInfo info = (OpenDreamsJobInfo) job.getInfo();
			if (info.jobState != JobState.QUEUED) {
				return info;
			}
			Thread.sleep(100);
		}
		return (OpenDreamsJobInfo) job.getInfo();
	}

	@Test
	void sessionIsCreatedAndOpenedByName() throws Exception {
		JobSession created = openDreams.createJobSession("s1", "contact1");
		JobSession opened = openDreams.openJobSession("s1");
		// The session opened by name carries the name and contact given at creation, and the
		// created one has no job categories.
		assertEquals("s1", opened.sessionName());
		assertEquals("contact1", opened.contact());
		assertArrayEquals(new String[0], created.jobCategories());
		// Creating a name twice and opening an unknown name are both rejected with
		// InvalidArgumentException.
		assertThrows(InvalidArgumentException.class, () -> openDreams.createJobSession("s1", "c"));
		assertThrows(InvalidArgumentException.class, () -> openDreams.openJobSession("none"));
	}

	@Test
	void runJobEndsDoneOrFailed() throws Exception {
		JobSession session = openDreams.createJobSession("s2", "c");
		// true exits 0 and sh -c "exit 3" exits 3, giving one successful and one failing job in
		// the same session.
		Job ok = session.runJob(TestServer.template("p", "true"));
		Job ko = session.runJob(TestServer.template("p", "sh", "-c", "exit 3"));
		OpenDreamsJobInfo okInfo = waitForEnd(ok);
		OpenDreamsJobInfo koInfo = waitForEnd(ko);
		// Exit 0 must map to DONE with SUCCESS, while a nonzero exit maps to FAILED with
		// EXECUTION_ERROR and keeps its code. The owner is alice, the caller set in TestServer's
		// settings.
		assertEquals(JobState.DONE, okInfo.jobState);
		assertEquals(FinalizationType.SUCCESS, okInfo.finalizationType);
		assertEquals(0, okInfo.exitStatus);
		assertEquals("alice", okInfo.jobOwner);
		assertEquals(JobState.FAILED, koInfo.jobState);
		assertEquals(FinalizationType.EXECUTION_ERROR, koInfo.finalizationType);
		assertEquals(3, koInfo.exitStatus);
	}

	@Test
	void bulkJobsRunAndTheirArrayIsFound() throws Exception {
		JobSession session = openDreams.createJobSession("s3", "c");
		// Indices 1 to 3 with step 1 give three jobs, and the array id alone is enough to fetch
		// them again.
		JobArray array = session.runBulkJobs(TestServer.template("p", "true"), 1, 3, 1, 0);
		Job[] jobs = session.getJobArray(array.jobArrayId()).getJobs();
		assertEquals(3, jobs.length);
		for (Job job : jobs) {
			assertEquals(JobState.DONE, waitForEnd(job).jobState);
		}
		assertThrows(InvalidArgumentException.class, () -> session.getJobArray("none"));
		// A step of 0 and a start index above the end index are both rejected.
		assertThrows(InvalidArgumentException.class, () -> session.runBulkJobs(TestServer.template("p", "true"), 1, 3, 0, 0));
		assertThrows(InvalidArgumentException.class, () -> session.runBulkJobs(TestServer.template("p", "true"), 3, 1, 1, 0));
	}

	@Test
	void getJobsFiltersByState() throws Exception {
		JobSession session = openDreams.createJobSession("s4", "c");
		Job done = session.runJob(TestServer.template("p", "true"));
		waitForEnd(done);
		// sleep 2 keeps the second job unfinished while filtering, so the state filter has two
		// different states to tell apart.
		Job running = session.runJob(TestServer.template("p", "sleep", "2"));
		// The test expects this filter, with UNSET description, UNDETERMINED state and UNDEFINED
		// finalization, to match both jobs. An empty description with state DONE must then match
		// only the finished one.
		OpenDreamsJobInfo filter = new OpenDreamsJobInfoImpl();
		filter.description = "UNSET";
		filter.jobState = JobState.UNDETERMINED;
		filter.finalizationType = FinalizationType.UNDEFINED;
		assertEquals(2, session.getJobs(filter).length);
		filter.description = "";
		filter.jobState = JobState.DONE;
		Job[] finished = session.getJobs(filter);
		assertEquals(1, finished.length);
		assertEquals(done.jobId(), finished[0].jobId());
		// Waits for the sleeping job so it does not keep running into later tests.
		waitForEnd(running);
	}

	@Test
	void waitAnyTerminatedReturnsTheEndedJobOrTimesOut() throws Exception {
		JobSession session = openDreams.createJobSession("s5", "c");
		Job job = session.runJob(TestServer.template("p", "sleep", "1"));
		// TIMEOUT_WAIT_FOREVER blocks until the one-second job ends, and the job returned is that
		// job.
		Job ended = session.waitAnyTerminated(new Job[] { job }, OpenDreamsJobSession.TIMEOUT_WAIT_FOREVER);
		assertEquals(job.jobId(), ended.jobId());
		assertEquals(JobState.DONE, ended.getInfo().jobState);
		// A job that has already ended ends the wait at once.
		assertEquals(job.jobId(), session.waitAnyTerminated(new Job[] { job }, 10).jobId());
		// A timeout of 1 runs out while the three-second job is still running, so TimeoutException
		// is expected; waitAnyStarted is expected to be unsupported.
		Job slow = session.runJob(TestServer.template("p", "sleep", "3"));
		assertThrows(TimeoutException.class, () -> session.waitAnyTerminated(new Job[] { slow }, 1));
		assertThrows(UnsupportedOperationException.class, () -> session.waitAnyStarted(new Job[] { slow }, 1));
		// Waits for the slow job so it does not stay running after the test.
		waitForEnd(slow);
	}

	@Test
	void unknownCallerIsDenied() throws Exception {
		JobSession session = openDreams.createJobSession("s6", "c");
		// The server runs in this JVM, so changing this property changes the caller it sees. A
		// login outside zalvoza.users is denied both for creating a session and for submitting to
		// an existing one, and the finally block restores alice for the other tests.
		System.setProperty("openbus.caller", "mallory");
		try {
			assertThrows(DeniedByDrmsException.class, () -> openDreams.createJobSession("s7", "c"));
			assertThrows(DeniedByDrmsException.class, () -> session.runJob(TestServer.template("p", "true")));
		} finally {
			System.setProperty("openbus.caller", "alice");
		}
	}

	@Test
	void aClearedMapIsReadBackEmpty() throws Exception {
		// Clearing must reach the backing file: a second map opened on the same path finds
		// nothing.
		String path = Files.createTempDirectory("zalvoza-map").resolve("map").toString();
		PersistentMap<String, String> map = new PersistentMap<String, String>(path);
		map.put("k", "v");
		map.clear();
		assertTrue(new PersistentMap<String, String>(path).isEmpty());
	}

	/**
	 * Starts Server in a separate JVM with this test's class path, logging to server.log in dir,
	 * then waits about 20 s at most for the IOR file. The old IOR file is deleted first, so the
	 * wait after a restart can't end early on the previous run's file.
	 */
	static Process startServer(Path dir, Path settings) throws Exception {
		Files.deleteIfExists(dir.resolve("offers").resolve("opendreams_v2_0.ior"));
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		Process server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"zalvoza.server.Server", settings.toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
		for (int i = 0; i < 200 && !Files.exists(dir.resolve("offers").resolve("opendreams_v2_0.ior")); i++) {
			Thread.sleep(100);
		}
		return server;
	}

	@Test
	void sessionAndJobsOutliveARestart() throws Exception {
		// Its own folder and port keep this server's data apart from the shared TestServer
		// instance.
		Path dir = Files.createTempDirectory("zalvoza-restart");
		Path settings = TestServer.writeSettings(dir, TestServer.freePort());
		Process server = startServer(dir, settings);
		String doneId;
		String arrayId;
		try {
			JobSession session = TestServer.openDreams(dir.resolve("offers")).createJobSession("r", "c");
			Job done = session.runJob(TestServer.template("p", "true"));
			assertEquals(JobState.DONE, waitForEnd(done).jobState);
			doneId = done.jobId();
			JobArray array = session.runBulkJobs(TestServer.template("p", "true"), 1, 2, 1, 0);
			arrayId = array.jobArrayId();
			for (Job job : array.getJobs()) {
				assertEquals(JobState.DONE, waitForEnd(job).jobState);
			}
		} finally {
			// destroy followed by waitFor makes sure the first process has ended before the second
			// one starts on the same data folder.
			server.destroy();
			server.waitFor();
		}
		server = startServer(dir, settings);
		try {
			// Everything below must come back from storage: the session by name, the array by its
			// id and the single job by its id.
			JobSession session = TestServer.openDreams(dir.resolve("offers")).openJobSession("r");
			Job[] arrayJobs = session.getJobArray(arrayId).getJobs();
			assertEquals(2, arrayJobs.length);
			assertEquals(JobState.DONE, arrayJobs[0].getInfo().jobState);
			OpenDreamsJobInfo filter = new OpenDreamsJobInfoImpl();
			filter.jobState = JobState.DONE;
			filter.finalizationType = FinalizationType.UNDEFINED;
			Job[] finished = session.getJobs(filter);
			// Three DONE jobs: the single job plus the two array jobs from before the restart.
			assertEquals(3, finished.length);
			assertTrue(Arrays.stream(finished).anyMatch(job -> job.jobId().equals(doneId)));
			// A new job run after reloading must still reach DONE.
			assertEquals(JobState.DONE, waitForEnd(session.runJob(TestServer.template("p", "true"))).jobState);
		} finally {
			server.destroy();
		}
	}
}
