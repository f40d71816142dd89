/*
 * Submits commands straight to SchedulerService against the two SGAs from TestServer's settings,
 * with 2 and 1 processors, and checks that capacity is respected. A command asking for 8
 * processors never runs, at most three one-processor commands run at once, and the rest start as
 * earlier ones end. A server message listener filtered to CommandNotification records which
 * commands end.
 */
package zalvoza.server.services.schedulerservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import zalvoza.TestServer;
import zalvoza.logic.CommandInfo;
import zalvoza.logic.CommandNotification;
import zalvoza.logic.SGASet;
import zalvoza.server.services.commandpersistenceservice.CommandPersistenceService;
import zalvoza.server.services.messageservice.MessageService;
import zalvoza.server.services.sgaservice.SGAService;
import zalvoza.util.messages.filters.BodyTypeFilter;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class SchedulerServiceTest {

	/**
	 * Saves the command before submitting it, with priority 0 and 100 of memory.
	 */
	static CommandInfo submit(String id, int processors, String... commandLine) {
		CommandInfo cmd = new CommandInfo(id, "bob", "bob/sched", commandLine, 0, processors, 100);
		CommandPersistenceService.getInstance().saveCommandInfo(cmd);
		SchedulerService.getInstance().submitCommand(cmd);
		return cmd;
	}

	@Test
	void commandsWaitForRoomAndNeverOverloadAnSGA() throws Exception {
		TestServer.start();
		List<Object> ended = new CopyOnWriteArrayList<Object>();
		Serializable listener = MessageService.getInstance().setServerMessageListener(
				messages -> ended.add(((CommandNotification) messages[0].getBody()).getCommandId()),
				new BodyTypeFilter(CommandNotification.class));
		try {
			// 8 processors exceed every SGA, so this command stays queued and must not hold back
			// the four small ones.
			submit("huge", 8, "true");
			for (int i = 1; i <= 4; i++) {
				submit("sched" + i, 1, "sleep", "1");
			}
			// Busy processors are each SGA's capacity (2 for sga1, 1 for sga2) minus the free
			// count getServers reports; right after submitting, three of the four sleep commands
			// must be running.
			int running = 0;
			for (SGASet sga : SGAService.getInstance().getServers()) {
				running += (sga.getName().equals("sga1") ? 2 : 1) - sga.getProcessors();
			}
			assertEquals(3, running);
			// Until all four end, for about 5 s at most, no SGA may show negative free processors
			// or memory.
			for (int i = 0; i < 50 && ended.size() < 4; i++) {
				for (SGASet sga : SGAService.getInstance().getServers()) {
					assertTrue(sga.getProcessors() >= 0 && sga.getMemory() >= 0, sga.getName() + " overloaded");
				}
				Thread.sleep(100);
			}
			assertEquals(4, ended.size());
			assertFalse(ended.contains("huge"));
		} finally {
			// Removing the listener keeps it from recording command ends from other tests.
			MessageService.getInstance().clearServerMessageListener(listener);
		}
	}
}
