/*
 * Checked exception from Allocation.setAllocation when the chosen server does not meet the
 * command's requirements.
 */
package zalvoza.server.services.schedulerservice.heuristic;

import zalvoza.logic.CommandInfo;
import zalvoza.logic.SGASet;

class ImpossibleAllocationException extends Exception {

	ImpossibleAllocationException(CommandInfo cmd, SGASet server, Allocation alloc) {
		super("Não é possível alocar o comando "+cmd.getId()+" no SGA "+server.getName()+" com a alocação "+alloc);
	}

}
