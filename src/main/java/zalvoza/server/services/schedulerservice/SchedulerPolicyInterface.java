package zalvoza.server.services.schedulerservice;

import zalvoza.logic.CommandInfo;
import zalvoza.logic.SGASet;

import java.util.List;
import java.util.Map;

/**
 * Chooses, for the commands it can place, the server each runs on.
 */
public interface SchedulerPolicyInterface {

	/**
	 * Commands left out of the map stay unplaced; servers hold the free amounts of each SGA.
	 */
	Map<CommandInfo, SGASet> chooseServer(List<CommandInfo> commands, List<SGASet> servers);
}
